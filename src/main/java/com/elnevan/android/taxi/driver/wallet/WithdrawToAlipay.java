/*
 * Form for withdrawing money from the driver's wallet to the bound Alipay account. onCreateView
 * prefills the name and account from prefs and shows the balance saved by Wallet. It checks the
 * typed amount against that balance and a 1000 cap before showing a confirmation dialog.
 * Confirming runs TaskWithdraw, which encrypts the amount and sends it with the account over
 * HTTPS; on success it closes this fragment and asks the activity to reload the balance. A
 * TextWatcher limits the amount field while typing, and onDestroy cancels the task and dismisses
 * both dialogs.
 */
package com.elnevan.android.taxi.driver.wallet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawToAlipay extends Fragment {

	private ActivityMain activity;
	private TaskWithdraw mTaskWithdraw;
	private ViewEditText etName, etAccount, etValue;
	private ProgressDialog mProgressDialog;
	private AlertDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.wallet_withdraw_to_alipay,
				container, false);

		etName = (ViewEditText) layout.findViewById(R.id.et_name);
		etAccount = (ViewEditText) layout.findViewById(R.id.et_account);
		etValue = (ViewEditText) layout.findViewById(R.id.et_value);
		// The watcher reads etValue, so it is attached only after etValue has been found.
		etValue.addTextChangedListener(mTextWatcher);

		String name = activity.prefs.getString("register_name", "");
		String account = activity.prefs.getString("wallet_alipay", "");
		etName.setText(name);
		etAccount.setText(account);

		// Raw string stored by Wallet after its last successful fetch; the default 0 makes every
		// positive amount fail the balance check.
		final String balance = activity.prefs.getString("driver_balance", "0");
		TextView tvBalance = (TextView) layout.findViewById(R.id.tv_balance);
		tvBalance.setText(TextUtils.isEmpty(balance) ? "0.00" : Utils
				.formatMoney(balance));

		layout.findViewById(R.id.btn_enter).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String value = etValue.getText().toString();
						if (value.length() == 0) {
							Utils.toast(activity, "请输入提现金额！", Toast.LENGTH_SHORT);
						} else {
							// Checks run in order: non-positive amount, empty or insufficient
							// balance, then above 1000, the daily limit named in the toast. With
							// balance 800 and input 900 it stops at the balance check; with
							// balance 1500 and input 1200 it stops at the limit. If either string
							// fails to parse, it lands in the catch below.
							try {
								double priceTemp = Double.parseDouble(value); // 元
								double balanceDouble = Double
										.parseDouble(balance);
								if (priceTemp <= 0) {
									Utils.toast(activity, "请输入大于0的金额！",
											Toast.LENGTH_SHORT);
								} else if (balanceDouble <= 0
										|| priceTemp > balanceDouble) {
									Utils.toast(activity, "余额不足！",
											Toast.LENGTH_SHORT);
								} else if (priceTemp > 1000) {
									Utils.toast(activity, "金额不得高于每日限额！",
											Toast.LENGTH_SHORT);
								} else {
									activity.hideSoftKeyboard();
									showDialogConfirm(value);
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
								Utils.toast(activity, "金额有误！",
										Toast.LENGTH_SHORT);
							}
						}
					}
				});

		return layout;
	}

	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onCreateView, which reads prefs through activity.
		activity = (ActivityMain) getActivity();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mTaskWithdraw != null) {
			mTaskWithdraw.cancel(true);
			mTaskWithdraw = null;
		}

		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@SuppressLint("NewApi")
	private void showDialogConfirm(final String value) {
		// The themed builder constructor exists only from API 14, hence the version check and the
		// NewApi suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(
				R.layout.dialog_layout, null);
		// 关闭按钮
		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 提示
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		String str = "您将提现" + value + "元到支付宝";
		// The prefix before the amount is four characters, so indices 4 to value.length()+4 cover
		// exactly the amount; for 12.5 that is 4 to 8.
		tvQuestion.setText(Utils.colorString(4, value.length() + 4, str,
				getResources().getColor(R.color.money_orange)));
		// 取消按钮
		final Button btnDialogCancel = (Button) layout
				.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 确定按钮
		final Button btnDialogEnter = (Button) layout
				.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Any withdrawal still running is cancelled, so only the most recently confirmed
				// amount is submitted.
				if (mTaskWithdraw != null) {
					mTaskWithdraw.cancel(true);
					mTaskWithdraw = null;
				}
				mTaskWithdraw = new TaskWithdraw();
				mTaskWithdraw.execute(value);
			}
		});

		dialog.setView(layout);
		dialog.show();
		// The dialog takes 60 percent of the screen width, e.g. 648 px on a 1080 px screen.
		dialog.getWindow().setLayout(
				(int) (activity.mDisplayMetrics.widthPixels * 0.6f),
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Submits one withdrawal; params[0] is the amount in yuan as typed and already validated.
	 */
	private class TaskWithdraw extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			publishProgress(1);

			String driverId = activity.prefs.getString("driver_unique_code", "");
			String driverAccount = activity.prefs.getString("wallet_alipay", ""); // 支付宝账号
			// 以下为用户提交的参数
			String value = Utils.desEncrypt(activity, params[0]); // 提现金额

			try {
				driverAccount = URLEncoder.encode(driverAccount, "utf-8");
				value = URLEncoder.encode(value, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// 提现参数说明：
			// driverID 司机的编号
			// tradeType 1 为支付宝
			// tradeAccount 用户的支付宝账号
			// wallet 提现 加密的金额

			String url = "https://203.0.113.10:8065/BKingAPI.ashx?"
					+ "__from=android&module=Pocket&action=UpdateRechareMent&driverID="
					+ driverId + "&tradeType=1&tradeAccount=" + driverAccount
					+ "&wallet=" + value;
			return Utils.doHttpsGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Cancelable dialog: backing out cancels the task, and a cancelled AsyncTask gets
			// onCancelled instead of onPostExecute, so no result toast follows.
			mProgressDialog = ProgressDialog.show(activity, null, "正在提交，请稍候…",
					false, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mTaskWithdraw != null) {
								mTaskWithdraw.cancel(true);
							}
						}
					});
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Dismissed before any result handling, so it never stays over the toast or the
			// removed fragment.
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

			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity); // 服务器错误
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity); // 网络错误
			} else if (TextUtils.equals(resultCode, "OK")) {
				Utils.toast(activity, "提现成功", Toast.LENGTH_LONG);

				// On success the form closes and the activity is asked to reload the balance.
				activity.removeFragment(WithdrawToAlipay.this);
				activity.getBalance(); // 刷新余额
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Limits the amount while typing: text keeps the latest content from onTextChanged, which runs
	 * before afterTextChanged, and the character before the cursor is deleted when the input grows
	 * too long.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence text;
		private int editStart;
		private int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			text = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart = etValue.getSelectionStart();
			editEnd = etValue.getSelectionEnd();

			// 获取当前金额
			String currenValue = etValue.getText().toString();
			log("currenValue==" + currenValue);
			// 查看是否含有小数点
			int IntNo = currenValue.indexOf(".");
			// Only a point after at least one digit takes this branch; a leading point at index 0
			// falls to the integer branch.
			if (IntNo > 0) {
				log("包含小");
				log("IntNo==" + IntNo);
				// 截出小数点之后还有多少位小数
				String decimalStr = currenValue.substring(IntNo,
						currenValue.length() - 1);
				log("decimalStr==" + decimalStr);
				if (decimalStr.length() > 2) {
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;
					// Writing s back runs this watcher again on the shortened text.
					etValue.setText(s);
					etValue.setSelection(tempSelection);
				}
			} else {
				log("不包含");
				// 整数部分最多 4 位
				if (text.length() > 4) {
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;
					etValue.setText(s);
					etValue.setSelection(tempSelection);
				}
			}
		}
	};

}
