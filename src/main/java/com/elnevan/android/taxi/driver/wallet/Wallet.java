/*
 * Shows the driver's wallet: balance, total income, total withdrawn and pending withdrawal amounts
 * fetched from the server, plus buttons that open detail, statistics and withdrawal screens
 * through the host activity. onCreate caches the host activity, and onCreateView builds the views
 * and starts TaskGetData. That task fetches in the background and fills the four text views on the
 * UI thread. The fetched balance is also written to the preference driver_balance, which
 * WithdrawToAlipay reads as its available balance.
 */
package com.elnevan.android.taxi.driver.wallet;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewLoading;
import com.elnevan.android.taxi.driver.user_center.AlipayManagement;
import com.elnevan.android.taxi.driver.user_center.CardManagement;

import org.json.JSONException;
import org.json.JSONObject;

public class Wallet extends Fragment {
	private ActivityMain activity;
	private TaskGetData mTaskGetData;
	private ViewLoading viewLoading;
	private TextView tvBalance, tvTotalIncome, tvTotalWithdrawal, tvNodoneTixian;
	private ProgressDialog mProgressDialog;

	/**
	 * Two alternative panels: the withdraw button hides layoutWallet1 and shows layoutWallet2.
	 */
	public LinearLayout layoutWallet1, layoutWallet2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached here because onCreateView, the click handlers and the background task all reach
		// prefs and navigation through it; onCreate runs before onCreateView, so it is set by
		// then.
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.wallet, container, false);

		viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);
		viewLoading.setVisibility(View.VISIBLE);

		tvBalance = (TextView) layout.findViewById(R.id.tv_balance);
		tvTotalIncome = (TextView) layout.findViewById(R.id.tv_total_income);
		tvTotalWithdrawal = (TextView) layout
				.findViewById(R.id.tv_total_withdrawal);
		tvNodoneTixian = (TextView) layout.findViewById(R.id.tv_nodone_tixian);

		layout.findViewById(R.id.tv_income_details).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.addFragment(new IncomeDetails());
					}
				});
		layout.findViewById(R.id.tv_withdrawal_details).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.addFragment(new WithdrawalDetails());
					}
				});

		layoutWallet1 = (LinearLayout) layout.findViewById(R.id.layout_wallet1);
		layoutWallet2 = (LinearLayout) layout.findViewById(R.id.layout_wallet2);
		
		// 点击「提现」按钮
		layout.findViewById(R.id.tv_withdraw).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						layoutWallet1.setVisibility(View.GONE);
						layoutWallet2.setVisibility(View.VISIBLE);
					}
				});
		// 收入统计
		layout.findViewById(R.id.tv_income_statics).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.addFragment(new IncomeStatics());
					}
				});
		// 提现到银行卡
		layout.findViewById(R.id.tv_withdraw_to_bank).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An empty or missing bound bank number sends the driver to card
						// management with a toast instead of opening the withdrawal form.
						String bank = activity.prefs.getString(
								"wallet_bank_number", "");
						if (TextUtils.isEmpty(bank)) {
							Utils.toast(activity, "请绑定银行账号", Toast.LENGTH_SHORT);
							activity.addFragment(new CardManagement()); // 银行账号管理
						} else {
							activity.addFragment(new WithdrawToBank());
						}
					}
				});
		// 提现到支付宝
		layout.findViewById(R.id.tv_withdraw_to_alipay).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String alipay = activity.prefs.getString(
								"wallet_alipay", "");
						if (TextUtils.isEmpty(alipay)) {
							Utils.toast(activity, "请绑定支付宝账号",
									Toast.LENGTH_SHORT);
							activity.addFragment(new AlipayManagement()); // 支付宝账号管理
						} else {
							activity.addFragment(new WithdrawToAlipay());
						}
					}
				});

		// Drops any fetch left from an earlier view, so a stale result does not land in the
		// freshly inflated views that the fields now point to.
		if (mTaskGetData != null) {
			mTaskGetData.cancel(true);
			mTaskGetData = null;
		}
		refreshBalance();
		return layout;
	}

	/**
	 * Each AsyncTask instance can execute only once, so every call builds a fresh task.
	 */
	public void refreshBalance() {
		mTaskGetData = new TaskGetData();
		mTaskGetData.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
		if (mTaskGetData != null) {
			mTaskGetData.cancel(true);
			mTaskGetData = null;
		}
	}

	private class TaskGetData extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Hops to the UI thread through onProgressUpdate to show the loading view before the
			// blocking request starts.
			publishProgress(1);

			String driverId = activity.prefs.getString("driver_unique_code", "");
			// 获取账户余额
			String url = "https://203.0.113.10:8065/BKingAPI.ashx?"
					+ "__from=android&module=Driver&action=GetDriverPochetInfo_All&driverID="
					+ driverId;
			return Utils.doHttpsGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			viewLoading.showLoading();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A missing Result field leaves resultCode null, which the next check treats like a
			// server error.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Dispatches on Result: empty or server_error, then network_error, then OK; any other
			// text is shown to the driver as it stands.
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity); // 服务器错误
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity); // 网络错误
			} else if (TextUtils.equals(resultCode, "OK")) {
				try {
					JSONObject msg = result.getJSONObject("Msg");
					String balance = msg.getString("RMBMoney");
					String income = msg.getString("Income");
					String withdraw = msg.getString("TradeFair");
					String nodoneTixian = msg.getString("NodoneTixian");
					// Each empty amount shows as 0.00; any other amount goes through
					// Utils.formatMoney.
					tvBalance
							.setText(TextUtils.isEmpty(balance) ? "0.00" : Utils
									.formatMoney(balance));
					tvTotalIncome
							.setText(TextUtils.isEmpty(income) ? "0.00" : Utils
									.formatMoney(income));
					tvTotalWithdrawal
							.setText(TextUtils.isEmpty(withdraw) ? "0.00"
									: Utils.formatMoney(withdraw));
					tvNodoneTixian
							.setText(TextUtils.isEmpty(nodoneTixian) ? "0.00"
									: Utils.formatMoney(nodoneTixian));

					// Stores the raw, unformatted balance, which WithdrawToAlipay parses as a
					// double to check requested amounts; commit writes synchronously.
					activity.prefs.edit()
							.putString("driver_balance", balance).commit(); // 保存用户账户余额
				} catch (Exception e) {
					// A missing Msg field or any other failure lands here and is reported as a
					// server error, leaving fields already set unchanged.
					e.printStackTrace();
					Utils.toastServerError(activity); // 服务器错误
				}
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
			// Runs after every branch, so the loading view is hidden whatever the outcome.
			viewLoading.hide();
		}

	}

}
