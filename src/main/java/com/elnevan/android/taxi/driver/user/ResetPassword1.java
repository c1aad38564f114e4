/*
 * Runs the first step of a password reset: the user enters a phone number and asks for an SMS
 * code, then submits the code. The get-code button runs TaskChkPhoneNum. When the server reports
 * the number as already registered, its result chains into TaskGetVercode. A successful send
 * starts a CountDownTimer whose callbacks post WHAT_COUNT_DOWN messages to mHandler, which
 * relabels the button until the wait ends. The next button runs TaskChkVercode, and on "OK" this
 * fragment is swapped for ResetPassword2 with the phone number passed under "phone_num". The check
 * tasks share mProgressDialog, and every task reads the Result field of the JSON that
 * Utils.doHttpsGet returns.
 */
package com.elnevan.android.taxi.driver.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword1 extends Fragment {
	/**
	 * Message code used both by the timer callbacks that send countdown messages and by mHandler,
	 * which matches on it.
	 */
	private static final int WHAT_COUNT_DOWN = 101;
	
	private ActivityMain activity;
	private ProgressDialog mProgressDialog;
	
	private TaskGetVercode mTaskGetVercode;
	private TaskChkVercode mTaskChkVercode;
	private TaskChkPhoneNum mTaskChkPhoneNum;
	
	private ViewEditText etPhoneNum, etVercode;
	private Button btnGetVercode;
	
	private CountDownTimer mCountDownTimer;
	
	/**
	 * arg1 carries the seconds left. Any positive value keeps the button disabled and shows the
	 * count, so 37 gives "37 秒". Zero re-enables the button and restores its normal label.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_COUNT_DOWN:
				int countDown = msg.arg1;
				if (countDown > 0) {
					btnGetVercode.setEnabled(false);
					btnGetVercode.setText(countDown + " 秒");
				}
				else {
					btnGetVercode.setEnabled(true);
					btnGetVercode.setText("获取验证码");
				}
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}
	
	/**
	 * Performs the same swap to ResetPassword2 as the "OK" branch of TaskChkVercode, but without
	 * asking the server to check the code.
	 */
	public void test() {
		activity.removeFragment(this);
		
		ResetPassword2 fragment = new ResetPassword2();
		Bundle args = new Bundle();
		args.putString("phone_num", etPhoneNum.getText().toString());
		fragment.setArguments(args);
		
		activity.addFragment(fragment);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.reset_password_1, container, false);
		
		etPhoneNum = (ViewEditText) layout.findViewById(R.id.et_phone_num);
		// A number saved earlier under "register_phone_num" takes priority over the device's own
		// number.
		String phoneNum = activity.prefs.getString("register_phone_num", "");
		// 首先尝试填入之前注册过的手机号
		if (TextUtils.isEmpty(phoneNum)) {
			// 无法从SharedPreferences中获取上次注册时的手机号，尝试获取本机手机号并“填入”
			phoneNum = Utils.getPhoneNum(activity);
		}
		etPhoneNum.setText(phoneNum); // 填入获取到的手机号（如果获取到的话）
		
		etVercode = (ViewEditText) layout.findViewById(R.id.et_vercode);
		
		btnGetVercode = (Button) layout.findViewById(R.id.btn_get_vercode);
		btnGetVercode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the length is checked: anything of 11 or more characters goes on to the
				// server.
				if (etPhoneNum.getText().toString().length() < 11) {
					Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
				}
				else {
					// 手机号码依次格式正确，开始检测手机号是否已注册
					btnGetVercode.setEnabled(false);
					// The button stays disabled until TaskChkPhoneNum finishes. It is re-enabled
					// in every branch except the one that goes on to send the code, where
					// TaskGetVercode takes over the button.
					new TaskChkPhoneNum().execute();
				}
			}
		});
		
		layout.findViewById(R.id.btn_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (etPhoneNum.getText().toString().length() < 11) {
					Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
				}
				else if (etVercode.getText().toString().length() < 4) {
					Utils.toast(activity, "请输入正确的短信验证码！", Toast.LENGTH_SHORT);
				}
				else {
					// 手机号码和验证码填写依次格式正确，开始校验
					mTaskChkVercode = new TaskChkVercode();
					mTaskChkVercode.execute();
				}
			}
		});
		
		return layout;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
	}
	
	private class TaskChkPhoneNum extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// The value 1 is ignored; the call only moves work onto the UI thread so
			// onProgressUpdate can show the dialog.
			publishProgress(1);
			String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Public&action=IsUniquePhone&userType=1&PhoneNo=" + etPhoneNum.getText().toString() + "&companyID=";
			return Utils.doHttpsGet(activity, url);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog can be cancelled, and cancelling it calls cancel on whatever task
			// mTaskChkPhoneNum holds.
			mProgressDialog = ProgressDialog.show(activity, null, "正在检查手机号是否已注册，请稍候…", false, true, new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskChkPhoneNum != null) {
						mTaskChkPhoneNum.cancel(true);
					}
				}
			});
			
			btnGetVercode.setEnabled(false);
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// If "Result" is missing, resultCode stays null and the first branch reports a server
			// error.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			}
			else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			}
			else if (TextUtils.equals(resultCode, "OK")) { // 该手机号还没注册
				Utils.toast(activity, "手机号未注册", Toast.LENGTH_LONG);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			}
			else { // 该手机号已经注册过
				// 通过以上的手机号校验，开始获取验证码
				if (mTaskGetVercode != null) {
					mTaskGetVercode.cancel(true);
					mTaskGetVercode = null;
				}
				mTaskGetVercode = new TaskGetVercode();
				mTaskGetVercode.execute();
			}
		}
	}
	
	private class TaskChkVercode extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Shows the progress dialog before the request starts.
			publishProgress(1);
			String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Public&action=AuthenticatePhoneByCode&key=" + etVercode.getText().toString()+ "&type=0&PhoneNo=" + etPhoneNum.getText().toString();
			return Utils.doHttpsGet(activity, url);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在校验验证码，请稍候…", false, true, new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskChkVercode != null) {
						mTaskChkVercode.cancel(true);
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
			// An empty or missing Result, as well as "server_error", is treated as a server
			// failure.
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) { // 服务器出错
				Utils.toastServerError(activity);
			}
			else if (TextUtils.equals(resultCode, "network_error")) { // 网络异常
				Utils.toastNetworkError(activity);
			}
			else if (TextUtils.equals(resultCode, "OK")) { // 验证码通过
				// The phone number is passed on as an argument because ResetPassword2 builds its
				// reset request from it.
				activity.removeFragment(ResetPassword1.this);
				
				ResetPassword2 fragment = new ResetPassword2();
				Bundle args = new Bundle();
				args.putString("phone_num", etPhoneNum.getText().toString());
				fragment.setArguments(args);
				
				activity.addFragment(fragment);
			}
			else { // 验证码有误
				// The server's Result text is shown as the error message. The code field is then
				// cleared and focused so the user can retype it.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				etVercode.setText("");
				etVercode.requestFocus();
			}
		}
	}
	
	/**
	 * 获取验证码
	 */
	private class TaskGetVercode extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... arg0) {
			publishProgress(1);
			String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Public&action=SendAuthCode&type=0&PhoneNo=" + etPhoneNum.getText().toString();
			return Utils.doHttpsGet(activity, url);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// No dialog is shown for this request; the button label alone shows that it is in
			// progress.
			btnGetVercode.setText("正在获取…");
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				// 服务器出错
				Utils.toastServerError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			}
			else if (TextUtils.equals(resultCode, "network_error")) {
				// 网络异常
				Utils.toastNetworkError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			}
			else if (TextUtils.equals(resultCode, "OK")) {
				// 成功获取验证码，120秒倒计时
				btnGetVercode.setEnabled(false);
				btnGetVercode.setText("120 秒");
				
				// Stops any earlier timer so that two timers never post countdowns to the same
				// button.
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					mCountDownTimer = null;
				}
				
				// The extra 100 ms makes the first tick report 120 rather than 119: 120100 / 1000
				// gives 120, while 119999 / 1000 would give 119.
				mCountDownTimer = new CountDownTimer(1000 * 120 + 100, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
						// Integer division truncates toward zero, so 5999 ms remaining shows as 5.
						msg.arg1 = (int) (millisUntilFinished / 1000); // 剩余多少秒
						mHandler.sendMessage(msg);
					}
					
					@Override
					public void onFinish() {
						// Sends 0 so that mHandler re-enables the button once the wait is over.
						Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
						msg.arg1 = 0;
						mHandler.sendMessage(msg);
					}
				};
				mCountDownTimer.start();
			}
			else {
				// Any other Result is shown to the user as it stands, and the button is made
				// available again.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			}
		}
	}
}
