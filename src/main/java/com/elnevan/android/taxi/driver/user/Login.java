/*
 * Provides the driver login screen as a fragment. It prefills the phone field from stored
 * preferences, shows a dropdown of phone numbers that logged in before, checks both inputs locally
 * and sends them to the server on a background task. The activity reference set in onCreate is
 * used throughout for preferences, navigation and toasts. A successful login stores the driver
 * code, phone and optional token, appends the phone to the comma-separated history the dropdown
 * reads, and replaces the screen with MyOffDuty. A delayed handler message pins the inputs at
 * their laid-out position, and onDestroy cancels a pending login and closes its dialog.
 */
package com.elnevan.android.taxi.driver.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Fragment {
	/**
	 * Set in onCreate, which runs before onCreateView, so every use in the view setup and the
	 * tasks can rely on it.
	 */
	private ActivityMain activity;
	/**
	 * Shared by both tasks. A task creates it when it publishes progress, and either onPostExecute
	 * or onDestroy dismisses it.
	 */
	private ProgressDialog mProgressDialog;
	private LinearLayout layoutInput;
	private ListView listView;
	private PhoneAdapter adapter = new PhoneAdapter();
	private ViewEditText etPhoneNum;
	private ViewEditText etPwd;
	/**
	 * Filled from the "logined_phone_num" preference. The adapter reads this list directly, so any
	 * change must be followed by notifyDataSetChanged.
	 */
	private List<String> listPhoneNum = new ArrayList<String>();
	/**
	 * Kept so the dialog's cancel listener and onDestroy can cancel the running login.
	 */
	private TaskLogin mTaskLogin;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View viewLayout = inflater.inflate(R.layout.login, container, false);

		layoutInput = (LinearLayout) viewLayout.findViewById(R.id.layout_input);

		listView = (ListView) viewLayout.findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes listPhoneNum because the adapter serves its rows from that
				// list, so the chosen number fills the field and the list hides.
				etPhoneNum.setText(listPhoneNum.get(position));

				listView.setVisibility(View.GONE);
			}
		});
		listView.setAdapter(adapter);

		etPhoneNum = (ViewEditText) viewLayout.findViewById(R.id.et_phone_num);
		etPhoneNum.setDropDown();
		etPhoneNum.setOnDropDownListener(new ViewEditText.OnDropDownListener() {

			@Override
			public void onDropDown() {
				listView.setVisibility(View.VISIBLE);
			}
		});
		etPhoneNum.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text hides the dropdown. Clearing the field leaves the list's
				// visibility as it was.
				if (s.toString().length() > 0) {
					listView.setVisibility(View.GONE);
				}
			}
		});

		// Prefill order is the last logged-in phone, then the registered phone, then the number
		// returned by Utils.getPhoneNum.
		String phoneNum = activity.prefs.getString(
				"login_last_phone_num", "");

		if (TextUtils.isEmpty(phoneNum)) {
			phoneNum = activity.prefs.getString(
					"register_phone_num", "");
			if (TextUtils.isEmpty(phoneNum)) {
				phoneNum = Utils.getPhoneNum(activity);
			}
		}

		etPhoneNum.setText(phoneNum);

		etPwd = (ViewEditText) viewLayout.findViewById(R.id.et_pwd);

		viewLayout.findViewById(R.id.btn_login).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						boolean debug = false;
						if (debug) {
							int crash = 5 / 0;
							return;
						}

						boolean debugDel = false;
						if (debugDel) {
							new TaskDelUser().execute();
							return;
						}

						// The local check is on length only. "1380000" has 7 characters and is
						// rejected, while any 11 or more characters go on to the server.
						if (Login.this.etPhoneNum.getText().toString().length() < 11) {
							Utils.toast(activity, "请输入正确的手机号码！",
									Toast.LENGTH_SHORT);
							return;
						}

						// Passwords shorter than 6 characters stop here, and exactly 6 passes.
						if (Login.this.etPwd.getText().toString().length() < 6) {
							Utils.toast(activity, "请输入长度大于6位的密码！",
									Toast.LENGTH_SHORT);
							return;
						}

						// A new task is built on each click because an AsyncTask instance can
						// execute only once.
						mTaskLogin = new TaskLogin();
						mTaskLogin.execute();
					}
				});

		viewLayout.findViewById(R.id.btn_register).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.addFragment(new Register1());
					}
				});

		viewLayout.findViewById(R.id.tv_forgot_password).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Hidden rather than removed, so this fragment keeps its state beneath the
						// reset screen.
						activity.hiddenFragment(Login.this);
						activity.addFragment(new ResetPassword1());
					}
				});

		// Cleared first so that recreating the view does not duplicate entries. The isEmpty check
		// drops the empty fields from split, such as the one made by the leading comma
		// onPostExecute writes: ",13800000000,13900000000" gives two numbers.
		listPhoneNum.clear();
		String[] arr = activity.prefs.getString(
				"logined_phone_num", "").split(",");
		for (int i = 0; arr.length > 0 && i < arr.length; i++) {
			String str = arr[i];
			if (!TextUtils.isEmpty(str)) {
				listPhoneNum.add(str);
			}
		}
		adapter.notifyDataSetChanged();

		// Delayed so that layout has run and getTop() returns real positions.
		mHandler.sendEmptyMessageDelayed(WHAT_SET_MARGIN, 500);

		return viewLayout;
	}

	private final int WHAT_SET_MARGIN = 101;

	/**
	 * Built without a Looper argument, so it handles messages on the thread that constructs the
	 * fragment.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_SET_MARGIN:
				// Fix the inputs at their current position, then align the parent to the top
				LayoutParams lpPhoneNum = (LayoutParams) etPhoneNum
						.getLayoutParams();
				log("etPhoneNum.getTop():" + etPhoneNum.getTop());
				// Turns the current top offset into a fixed top margin. When the parent's gravity
				// switches to TOP below, the views stay where they were drawn instead of jumping
				// up.
				lpPhoneNum.setMargins(lpPhoneNum.leftMargin,
						etPhoneNum.getTop(), lpPhoneNum.rightMargin,
						lpPhoneNum.bottomMargin);
				etPhoneNum.setLayoutParams(lpPhoneNum);

				LayoutParams lpLayoutInput = (LayoutParams) layoutInput
						.getLayoutParams();
				lpLayoutInput.setMargins(lpLayoutInput.leftMargin,
						layoutInput.getTop(), lpLayoutInput.rightMargin,
						lpLayoutInput.bottomMargin);
				layoutInput.setLayoutParams(lpLayoutInput);

				((RelativeLayout) etPhoneNum.getParent())
						.setGravity(Gravity.TOP);

				break;

			default:
				break;
			}
		}
	};

	class PhoneAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listPhoneNum.size();
		}

		@Override
		public Object getItem(int position) {
			return listPhoneNum.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0. The click listener uses position, not id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Inflates a row and caches its TextView in a tag once, then reuses both when the list
			// recycles the view.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.layout_login_phone_num_drop, null);
				viewHolder = new ViewHolder();
				viewHolder.tvPhoneNum = (TextView) convertView
						.findViewById(R.id.textView1);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.tvPhoneNum.setText(listPhoneNum.get(position));

			return convertView;
		}
	}

	static class ViewHolder {
		TextView tvPhoneNum;
	}

	private class TaskLogin extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Progress is published only to show the dialog on the UI thread, because
			// doInBackground cannot touch views.
			publishProgress(1);
			// The value stored under register_company_name is sent as the companyid parameter.
			String companyId = activity.prefs.getString(
					"register_company_name", "");
			try {
				companyId = URLEncoder.encode(companyId, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String pwd = Login.this.etPwd.getText().toString();
			// The password is encrypted first and URL-encoded afterwards, so reserved characters
			// in the encrypted text cannot break the query string.
			pwd = Utils.desEncrypt(activity, pwd);
			try {
				pwd = URLEncoder.encode(pwd, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String phoneNo = Login.this.etPhoneNum.getText().toString();
			try {
				phoneNo = URLEncoder.encode(phoneNo, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// If an encoding above throws, that value is sent unencoded.
			String url = "https://203.0.113.10:8065/BKingAPI.ashx"
					+ "?__from=android"
					+ "&module=Driver&action=DriverLoginCheck"
					+ "&phoneNo="
					+ phoneNo
					+ "&pwd="
					+ pwd
					+ "&companyid="
					+ companyId;

			// onPostExecute interprets the returned object through its "Result" field.
			JSONObject result = Utils.doHttpsGet(activity, url);

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog is cancelable, and cancelling it cancels the login task. AsyncTask then
			// calls onCancelled instead of onPostExecute, so the dismissal there is skipped.
			mProgressDialog = ProgressDialog.show(
					activity,
					null,
					"正在登录，请稍候…",
					false,
					true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (mTaskLogin != null) {
								mTaskLogin.cancel(true);
							}
						}
					});
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			String resultCode = null;
			try {
				// A missing Result key leaves resultCode null, which the next check reports as a
				// server error.
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The empty check comes first, so equals is never called on null.
			if (TextUtils.isEmpty(resultCode) || resultCode.equals("server_error")) {
				Utils.toastServerError(activity);
			} else {
				if (resultCode.equals("network_error")) {
					Utils.toastNetworkError(activity);
				} else if (resultCode.equals("OK")) {
					String msg = null;
					try {
						msg = result.getString("Msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Msg is comma separated: unique code, phone number, ..., token (when four fields)
					String[] arr = msg.split(",");
					// For example, Msg "D01,13800000000,x,tok" gives code D01, phone 13800000000
					// and, because there are exactly four fields, token tok. Any other field count
					// leaves the stored token unchanged.
					String driverUniqueCode = arr[0];
					String driverPhoneNumber = arr[1];

					String loginedPhoneNum = activity
							.prefs
							.getString(
									"logined_phone_num", "");
					// contains matches substrings, so a number already found inside the stored
					// history string is not appended again.
					if (!loginedPhoneNum.contains(driverPhoneNumber)) {
						loginedPhoneNum = loginedPhoneNum + ","
								+ driverPhoneNumber;
					}

					SharedPreferences.Editor edit = activity.prefs.edit();
					edit.putString("register_phone_num",
							driverPhoneNumber);
					edit.putString("login_last_phone_num",
							driverPhoneNumber);
					edit.putString("driver_unique_code",
							driverUniqueCode);
					edit.putString("logined_phone_num", loginedPhoneNum);
					if (arr.length == 4) {
						String token = arr[3];
						edit.putString("register_token", token);
					}
					edit.putString("register_car_type", "B");
					// commit writes synchronously, so the values are saved before
					// queryDriverDetails and the fragment switch run.
					edit.commit();

					activity.queryDriverDetails();

					MyOffDuty myOffDuty = new MyOffDuty();
					myOffDuty.setLoadLastNoFinish(true);

					activity.replaceFragment(myOffDuty);
					activity.bindService();
				} else {
					// Any other Result is shown to the user as the message text, and the password
					// is cleared for another try.
					Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
					Login.this.etPwd.setText("");
				}
			}
		}

	}

	/**
	 * Sends a delete request for the account with the typed phone number, with userType set to 1.
	 * Its result handling matches TaskLogin's error branches.
	 */
	private class TaskDelUser extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			String url = "https://203.0.113.10:8065/BKingAPI.ashx"
					+ "?__from=android"
					+ "&module=User&action=DeleteUser&PhoneNo="
					+ Login.this.etPhoneNum.getText().toString() + "&userType"
					+ "=1";
			JSONObject result = Utils.doHttpsGet(activity, url);

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在删除，请稍候…",
					false, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mTaskLogin != null) {
								mTaskLogin.cancel(true);
							}
						}
					});
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(resultCode) || resultCode.equals("server_error")) {
				Utils.toastServerError(activity);
			} else {
				if (resultCode.equals("network_error")) {
					Utils.toastNetworkError(activity);
				} else if (resultCode.equals("OK")) {
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (ActivityMain) getActivity();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelling keeps a login that finishes after destruction from running onPostExecute
		// against this fragment. The dialog is therefore dismissed here too.
		if (mTaskLogin != null) {
			mTaskLogin.cancel(true);
			mTaskLogin = null;
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void log(String msg) {
		// Logs at error level under the class's simple name.
		Log.e(getClass().getSimpleName(), msg);
	}
}
