/*
 * Lets a verified driver change the login password: the Next button checks three text fields, then
 * TaskUpdatePwd posts the old and new password to the server. Only a stored verify status of 3
 * allows editing; any other status gets disabled fields and a status toast. The task shows a
 * cancelable progress dialog and puts driver and company in the query string. It sends both
 * passwords, after Utils.desEncrypt, as POST form fields, and on success the fragment removes
 * itself. A Handler turns count-down messages into the verification-code button's label, and
 * onDestroy stops the timer, dialog and task if they are set.
 */
package com.elnevan.android.taxi.driver.user_center;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePassword extends Fragment {
	/**
	 * Message code recognized by mHandler; arg1 carries the seconds left.
	 */
	private static final int WHAT_COUNT_DOWN = 101;

	private ActivityMain activity;
	private ProgressDialog mProgressDialog;

	private ViewEditText etOldPwd;
	private ViewEditText etNewPwd;
	private ViewEditText etChkNewPwd;

	private Button btnGetVercode;

	private TaskUpdatePwd mTaskUpdatePwd;

	private CountDownTimer mCountDownTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.update_password, container, false);

		etOldPwd = (ViewEditText) view.findViewById(R.id.et_old_pwd);
		etNewPwd = (ViewEditText) view.findViewById(R.id.et_new_pwd);
		etChkNewPwd = (ViewEditText) view.findViewById(R.id.et_chk_new_pwd);

		// Status 3 is the only one that may edit; the default 0 applies when no status has been
		// stored.
		int driverVerifyStatus = activity.prefs.getInt("driver_verify_status",
				0);
		if (driverVerifyStatus != 3) {
			etOldPwd.setEnabled(false);
			etNewPwd.setEnabled(false);
			etChkNewPwd.setEnabled(false);
			activity.toastDriverVerifyStatus(driverVerifyStatus);
		}

		view.findViewById(R.id.btn_next).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Read again on each click, so a status stored after the view was built is
						// respected.
						int driverVerifyStatus = activity.prefs.getInt(
								"driver_verify_status", 0);
						if (driverVerifyStatus != 3) {
							activity.toastDriverVerifyStatus(driverVerifyStatus);
							return;
						}

						// Checks run in this order and stop at the first failure: old password at
						// least 6 characters, new at least 6, new differs from old, confirmation
						// at least 6, confirmation equals new.
						if (etOldPwd.getText().toString().length() < 6) {
							Utils.toast(activity, "请输入长度大于6位的原密码！",
									Toast.LENGTH_SHORT);
							return;
						}

						if (etNewPwd.getText().toString().length() < 6) {
							Utils.toast(activity, "请输入长度大于6位的新密码！",
									Toast.LENGTH_SHORT);
							return;
						}

						if (TextUtils.equals(etOldPwd.getText().toString(),
								etNewPwd.getText().toString())) {
							Utils.toast(activity, "密码未修改！",
									Toast.LENGTH_SHORT);
							return;
						}

						if (etChkNewPwd.getText().toString().length() < 6) {
							Utils.toast(activity, "请再次输入新密码！",
									Toast.LENGTH_SHORT);
							return;
						}

						if (TextUtils.equals(etChkNewPwd.getText().toString(),
								etNewPwd.getText().toString())) {
							mTaskUpdatePwd = new TaskUpdatePwd();
							mTaskUpdatePwd.execute();
						} else {
							Utils.toast(activity, "新密码输入不一致！！",
									Toast.LENGTH_SHORT);
							etChkNewPwd.setText("");
						}
					}
				});

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		if (mTaskUpdatePwd != null) {
			mTaskUpdatePwd.cancel(true);
			mTaskUpdatePwd = null;
		}
	}

	private class TaskUpdatePwd extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Shows the progress dialog on the UI thread before the request is made.
			publishProgress(1);

			String driverID = activity.prefs.getString("driver_unique_code", "");
			String opwd = etOldPwd.getText().toString();
			String npwd = etNewPwd.getText().toString();
			// The value sent as companyid is the stored company name, URL-encoded because it goes
			// into the query string. If encoding throws, the raw value is sent.
			String companyID = activity.prefs.getString(
					"register_company_name", "");
			try {
				companyID = URLEncoder.encode(companyID, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Both passwords are sent only in the form returned by Utils.desEncrypt.
			opwd = Utils.desEncrypt(activity, opwd);
			npwd = Utils.desEncrypt(activity, npwd);

			String url = new StringBuilder("https://203.0.113.10:8065/BKingAPI.ashx")
					.append("?__from=android").append("&module=Driver")
					.append("&action=ChangePwd").append("&driverID=")
					.append(driverID).append("&companyid=")
					.append(companyID).toString();

			// Passwords travel in the POST body as opwd and npwd rather than in the URL.
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("opwd", opwd));
			pairs.add(new BasicNameValuePair("npwd", npwd));
			return Utils.doHttpsPost(activity, url, pairs);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Cancelable: dismissing the dialog cancels the task, so onPostExecute and the
			// fragment removal never run.
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在修改密码，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (mTaskUpdatePwd != null) {
								mTaskUpdatePwd.cancel(true);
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

			String strResult = null;
			try {
				// A missing Result key leaves strResult null, which is reported as a server error.
				strResult = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(strResult)
					|| TextUtils.equals(strResult, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(strResult, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(strResult, "OK")) {
				Utils.toast(activity, "修改成功！", Toast.LENGTH_LONG);
				// On success the fragment asks the activity to remove it.
				activity.removeFragment(UpdatePassword.this);
			} else {
				Utils.toast(activity, strResult, Toast.LENGTH_LONG);
			}
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// For WHAT_COUNT_DOWN with arg1 = 5, the button is disabled and reads "5 秒后重新获取". At 0
			// or below it is enabled again with its default label. Other message codes are
			// ignored.
			switch (msg.what) {
			case WHAT_COUNT_DOWN:
				int seconds = msg.arg1;
				if (seconds > 0) {
					btnGetVercode.setEnabled(false);
					btnGetVercode.setText(new StringBuilder(String
							.valueOf(seconds)).append(" 秒后重新获取").toString());
				} else {
					btnGetVercode.setEnabled(true);
					btnGetVercode.setText("获取验证码");
				}
				break;
			default:
				break;
			}
		}
	};
}
