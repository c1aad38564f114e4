/*
 * Runs the second step of a password reset: it takes the phone number from the "phone_num"
 * argument and asks for a new password twice. When the two entries pass the checks, TaskUpdatePwd
 * sends the phone number, the password after Utils.desEncrypt and the URL-encoded
 * "register_company_name" preference in one HTTPS GET. On "OK" a success message is shown and the
 * fragment removes itself. Other Result values are shown to the user as messages, and the fragment
 * stays open.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword2 extends Fragment {
	private static final int WHAT_COUNT_DOWN = 101;
	
	private ActivityMain activity;
	private ProgressDialog mProgressDialog;
	
	private TaskUpdatePwd mTaskUpdatePwd;
	
	private ViewEditText etNewPwd, etChkNewPwd;
	private Button btnGetVercode;
	
	private CountDownTimer mCountDownTimer;
	
	private String phoneNum;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_COUNT_DOWN:
				int countDown = msg.arg1;
				if (countDown > 0) {
					btnGetVercode.setEnabled(false);
					btnGetVercode.setText(countDown + " 秒后重新获取");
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
		// If the fragment was created without arguments, phoneNum stays null.
		if (getArguments() != null) {
			phoneNum = getArguments().getString("phone_num");
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.reset_password_2, container, false);
		
		etNewPwd = (ViewEditText) layout.findViewById(R.id.et_new_pwd);
		etChkNewPwd = (ViewEditText) layout.findViewById(R.id.et_chk_new_pwd);
		
		layout.findViewById(R.id.btn_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passwords of six characters or more are accepted, so "abcdef" passes this check.
				if (etNewPwd.getText().toString().length() < 6) {
					Utils.toast(activity, "请输入长度大于6位的新密码！", Toast.LENGTH_SHORT);
				}
				else if (etChkNewPwd.getText().toString().length() < 6) {
					Utils.toast(activity, "请再次输入新密码！", Toast.LENGTH_SHORT);
				}
				else if (!TextUtils.equals(etChkNewPwd.getText().toString(), etNewPwd.getText().toString())) {
					Utils.toast(activity, "新密码输入不一致！！", Toast.LENGTH_SHORT);
					etChkNewPwd.setText("");
				}
				else {
					mTaskUpdatePwd = new TaskUpdatePwd();
					mTaskUpdatePwd.execute();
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
		// Dismisses a dialog that may still be open so it does not outlive the fragment.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	private class TaskUpdatePwd extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			String newPwd = etNewPwd.getText().toString();
			// The company value comes from preferences and is empty if none was saved. It is
			// URL-encoded so that spaces and non-ASCII characters stay intact in the query string.
			String companyId = activity.prefs.getString("register_company_name", "");
			try {
				companyId = URLEncoder.encode(companyId, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The password goes into the URL only in the form returned by Utils.desEncrypt.
			newPwd = Utils.desEncrypt(activity, newPwd);
			String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=ResetPassword&PhoneNo=" + phoneNum + "&newpwd=" + newPwd + "&companyid=" + companyId;
			return Utils.doHttpsGet(activity, url);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Cancelling the dialog cancels the running TaskUpdatePwd through the mTaskUpdatePwd
			// field.
			mProgressDialog = ProgressDialog.show(activity, null, "正在重置密码，请稍候…", false, true, new OnCancelListener() {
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
			// If "Result" is missing, resultCode stays null and is reported as a server error.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			}
			else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			}
			else if (TextUtils.equals(resultCode, "OK")) { // 修改密码成功
				Utils.toast(activity, "修改成功！", Toast.LENGTH_LONG);
				// Success only removes this fragment; no other fragment is added here.
				activity.removeFragment(ResetPassword2.this);
			}
			else {
				// Any other Result is shown as the error, and the entered passwords are kept.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}
}
