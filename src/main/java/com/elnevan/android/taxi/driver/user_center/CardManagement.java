/*
 * Lets a driver view and bind a bank card: the account name comes from prefs and is read-only, the
 * bank comes from a spinner, and the card number is typed in. When the stored verify status is 3,
 * opening the view starts TaskGetBank, which loads the current binding into prefs and the form.
 * The Enter button first unlocks the form, then validates it, writes bank and number to prefs and
 * starts TaskBindBank, which sends those prefs values to the server. Both tasks share one progress
 * dialog field, and onDestroy cancels both.
 */
package com.elnevan.android.taxi.driver.user_center;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CardManagement extends Fragment{
	/**
	 * Set in onCreate, which runs before onCreateView, so it is ready when the view reads prefs.
	 */
	private ActivityMain activity;
	/**
	 * Shared by both tasks; each creates it in onProgressUpdate and clears it in onPostExecute.
	 */
	private ProgressDialog mProgressDialog;
	private ViewEditText etName;
	private Spinner spinner;
	private Button btnEnter;
	private ViewEditText etCardNumber;
	private TaskGetBank mTaskGetBank;
	private TaskBindBank mTaskBindBank;
	/**
	 * Card number returned by the last successful fetch; null or empty means no card was bound,
	 * and the bind result message uses it to choose its wording.
	 */
	private String bankCardNumber;
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout= inflater.inflate(R.layout.user_center_card_management, container, false);
		etName=(ViewEditText) layout.findViewById(R.id.et_name);
		String name = activity.prefs.getString("register_name", "");
		etName.setText(name);
		etName.setEnabled(false);
		spinner=(Spinner) layout.findViewById(R.id.spinner1);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
				R.array.bank_type, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		etCardNumber=(ViewEditText) layout.findViewById(R.id.et_card_number);
		btnEnter=(Button) layout.findViewById(R.id.btn_enter);
		btnEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int status=activity.prefs.getInt("driver_verify_status", 0);
				// Verified drivers only. Any other status, including an unset key that reads as 0,
				// just shows the status toast.
				if (status!=3) {
					activity.toastDriverVerifyStatus(status);
				}else {
					// A two-step button: when the card field is locked, a click only unlocks it;
					// when the field is editable, a click validates and saves.
					if (!etCardNumber.isEnabled()) {
						setEditable(true);
					}else {
						String cardNumber = etCardNumber.getText().toString();
						// Only length is checked, and anything shorter than 16 characters is
						// rejected; for example a 15-digit entry shows the error toast.
						if (cardNumber.length()<16) {
							Utils.toast(activity, "请输入正确的银行卡号！", Toast.LENGTH_SHORT);
						}else {
							String bank = spinner.getSelectedItem().toString();
							
							//save data
							Editor edit=activity.prefs.edit();
							edit.putString("wallet_bank_type", bank);
							edit.putString("wallet_bank_number", cardNumber);
							// Committed before the task starts because TaskBindBank reads bank
							// type and number back from prefs in the background, not from the
							// form.
							edit.commit();
							
							// Cancels any earlier bind still running, so only the latest
							// submission reports a result.
							if (mTaskBindBank!=null) {
								mTaskBindBank.cancel(true);
								mTaskBindBank=null;
							}
							mTaskBindBank=new TaskBindBank();
							mTaskBindBank.execute();
						}
					}
				}
			}
		});
		// Unverified drivers get a fully locked form and no fetch; verified drivers start loading
		// their current binding.
		int status=activity.prefs.getInt("driver_verify_status", 0);
		if (status!=3) {
			activity.toastDriverVerifyStatus(status);
			etName.setEnabled(false);
			spinner.setEnabled(false);
			etCardNumber.setEnabled(false);
		}else {
			if (mTaskGetBank!=null) {
				mTaskGetBank.cancel(true);
				mTaskGetBank=null;
			}
			mTaskGetBank=new TaskGetBank();
			mTaskGetBank.execute();
		}
		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity=(ActivityMain) getActivity();
	}

	/**
	 * The name field is never re-enabled here; it stays locked as set in onCreateView. The button
	 * label follows the mode: save while editing, modify while locked.
	 */
	private void setEditable(boolean isEditable){
		spinner.setEnabled(isEditable);
		etCardNumber.setEnabled(isEditable);
		btnEnter.setText(isEditable?"保存":"修改");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTaskBindBank!=null) {
			mTaskBindBank.cancel(true);
			mTaskBindBank=null;
		}
		if (mProgressDialog!=null) {
			mProgressDialog.dismiss();
			mProgressDialog=null;
		}
		if (mTaskGetBank!=null) {
			mTaskGetBank.cancel(true);
			mTaskGetBank=null;
		}
	}
	
	private class TaskBindBank extends AsyncTask<Void,Integer,JSONObject>{

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Triggers onProgressUpdate on the UI thread to show the progress dialog.
			publishProgress(1);
			String driverID = activity.prefs.getString("driver_unique_code", "");
			String name = activity.prefs.getString("register_name", "");
			String bankCode = activity.prefs.getString("wallet_bank_type", "");
			String account = activity.prefs.getString("wallet_bank_number", "");
			
			// Name and bank code are URL-encoded before being placed in the query; the driver ID
			// and account are appended as read from prefs.
			try {
				name=URLEncoder.encode(name, "utf-8");
				bankCode=URLEncoder.encode(bankCode, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String url_str="https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=SetBankBindingData&driverID="+driverID
					+"&type=0&accountName="+name+"&account="+account
					+"&bankCode="+bankCode;
			return Utils.doHttpsGet(activity, url_str);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在绑定，请稍候…", false, true, new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskBindBank!=null) {
						mTaskBindBank.cancel(true);
					}
				}
			});
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog!=null) {
				mProgressDialog.dismiss();
				mProgressDialog=null;
			}
			String res = null;
			try {
				res = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(res)||TextUtils.equals(res, "server_error")) {
				Utils.toastServerError(activity);
			}else if (TextUtils.equals(res, "network_error")) {
				Utils.toastNetworkError(activity);
			}else if (TextUtils.equals(res, "OK")) {
				// The wording depends on bankCardNumber from the last fetch: an empty value gives
				// the "bind" message, any stored number gives the "modify" message.
				Utils.toast(activity, (TextUtils.isEmpty(bankCardNumber)?"绑定":"修改")+"成功", Toast.LENGTH_LONG);
				// Removes this fragment through the activity; the form is then relocked with
				// setEditable(false).
				activity.removeFragment(CardManagement.this);
				setEditable(false);
			}else {
				Utils.toast(activity, res, Toast.LENGTH_LONG);
			}
		}
	}
	
	private class TaskGetBank extends AsyncTask<Void,Integer,JSONObject>{

		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			String driverID = activity.prefs.getString("driver_unique_code", "");
			// Reads register_company_id, a different prefs key from the one the car-info password
			// check sends as its company id.
			String companyId = activity.prefs.getString("register_company_id", "");
			String url_str = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=GetBankBindingData&driverID="+driverID
					+"&type=0&companyId="+companyId;
			return Utils.doHttpsGet(activity, url_str);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog=ProgressDialog.show(activity, null, "正在获取，请稍候…", false, true, new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskGetBank!=null) {
						mTaskGetBank.cancel(true);
					}
				}
			});
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog!=null) {
				mProgressDialog.dismiss();
				mProgressDialog=null;
			}
			String res = null;
			try {
				res = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(res)||TextUtils.equals(res, "server_error")) {
				Utils.toastServerError(activity);
			}else if (TextUtils.equals(res, "network_error")) {
				Utils.toastNetworkError(activity);
			}else if (TextUtils.equals(res, "OK")) {
				try {
					// A missing "Msg", "Account" or "BankCode" key throws JSONException, which is
					// reported as a server error below.
					JSONObject msg = result.getJSONObject("Msg");
					String cardNumber = msg.getString("Account");
					String bankCode = msg.getString("BankCode");
					
					bankCardNumber=cardNumber;
					
					Editor edit=activity.prefs.edit();
					// The fetched binding overwrites the locally stored bank type and number, even
					// when the number is empty.
					edit.putString("wallet_bank_type", bankCode);
					edit.putString("wallet_bank_number", cardNumber);
					edit.commit();
					
					if (!TextUtils.isEmpty(cardNumber)) {
						activity.setTitle("修改银行卡");
						etCardNumber.setText(cardNumber);
						btnEnter.setText("修改");
						// Selects the spinner entry whose text equals the returned bank code, and
						// falls back to the first entry when none matches. For example, a code
						// equal to array entry 2 selects index 2.
						int position = 0;
						String[] bank = activity.getResources().getStringArray(R.array.bank_type);
						for (int i = 0; i < bank.length; i++) {
							if (TextUtils.equals(bankCode, bank[i])) {
								position=i;
								break;
							}
						}
						spinner.setSelection(position);
						setEditable(false);
					}else {
						activity.setTitle("绑定银行卡");
						btnEnter.setText("绑定");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.toastServerError(activity);
				}
			}else {
				Utils.toast(activity, res, Toast.LENGTH_LONG);
			}
		}
	}
	
	/**
	 * Logs at error level under the class name.
	 */
	private void log(String msg){
		Log.e(getClass().getSimpleName(), msg);
	}
}
