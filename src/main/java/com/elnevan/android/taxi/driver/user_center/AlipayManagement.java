/*
 * Lets a driver view, bind or change an Alipay account through two background HTTPS requests. When
 * the view is created and the driver's verify status is 3, TaskGetBank fetches the bound account.
 * It keeps that account in alipayAccount and in shared prefs, then puts the screen into bind or
 * modify mode. The button first unlocks the account field; the next press writes the entered
 * account to prefs and starts TaskBindBank, which reads the account back from prefs to build its
 * request. Both tasks share one progress dialog, and onDestroy cancels both tasks and dismisses
 * the dialog.
 */
package com.elnevan.android.taxi.driver.user_center;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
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

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayManagement extends Fragment {

    /**
     * Host activity, set in onCreate; the view code and both tasks use its prefs and toast
     * helpers, which relies on onCreate running before onCreateView.
     */
    private ActivityMain activity;

    /**
     * Shared by both tasks: each shows it from onProgressUpdate and dismisses it in onPostExecute,
     * and onDestroy dismisses whatever is still showing.
     */
    private ProgressDialog mProgressDialog;
    private TaskBindBank mTaskBindBank;
    private TaskGetBank mTaskGetBank;

    private ViewEditText etName;
    private ViewEditText etAlipay;
    private Button btnEnter;

    /**
     * Account last returned by TaskGetBank; null or empty means nothing is bound yet, so a
     * successful save reports a first binding rather than a change.
     */
    private String alipayAccount;

    public AlipayManagement() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_center_alipay, container, false);

        etName = (ViewEditText) view.findViewById(R.id.et_name);
        String name = activity.prefs.getString("register_name", "");
        etName.setText(name);
        etAlipay = (ViewEditText) view.findViewById(R.id.et_alipay);

        btnEnter = (Button) view.findViewById(R.id.btn_enter);
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status is re-read on every press; only status 3 may edit, and any other value (0
                // when unset) just shows the activity's status toast.
                int driverVerifyStatus = activity.prefs.getInt("driver_verify_status", 0);
                if (driverVerifyStatus != 3) {
                    activity.toastDriverVerifyStatus(driverVerifyStatus);
                    return;
                }

                // A disabled field means the screen is in view mode: the first press only unlocks
                // editing and relabels the button, and the second press saves.
                if (!etAlipay.isEnabled()) {
                    setEditable(true);
                } else {
                    String account = etAlipay.getText().toString();
                    if (account.length() == 0) {
                        Utils.toast(activity, "请输入正确的支付宝账号！", Toast.LENGTH_SHORT);
                        return;
                    }
                    // commit writes synchronously, which matters because TaskBindBank reads the
                    // account back from prefs under wallet_alipay rather than from the field.
                    SharedPreferences.Editor edit = activity.prefs.edit();
                    edit.putString("wallet_alipay", account);
                    edit.commit();

                    // Cancelling the previous bind first keeps one bind request in flight, so
                    // mTaskBindBank and the dialog belong to the newest task.
                    if (mTaskBindBank != null) {
                        mTaskBindBank.cancel(true);
                        mTaskBindBank = null;
                    }
                    mTaskBindBank = new TaskBindBank();
                    mTaskBindBank.execute();
                }
            }
        });

        // Unverified drivers get both fields locked and no fetch is started.
        int driverVerifyStatus = activity.prefs.getInt("driver_verify_status", 0);
        if (driverVerifyStatus != 3) {
            activity.toastDriverVerifyStatus(driverVerifyStatus);
            etName.setEnabled(false);
            etAlipay.setEnabled(false);
            return view;
        }

        if (mTaskGetBank != null) {
            mTaskGetBank.cancel(true);
            mTaskGetBank = null;
        }
        mTaskGetBank = new TaskGetBank();
        mTaskGetBank.execute();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
    }

    /**
     * In edit mode the button reads save, otherwise modify; only the account field is toggled, and
     * the name field is left as is.
     */
    private void setEditable(boolean editable) {
        etAlipay.setEnabled(editable);
        btnEnter.setText(editable ? "保存" : "修改");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTaskBindBank != null) {
            mTaskBindBank.cancel(true);
            mTaskBindBank = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mTaskGetBank != null) {
            mTaskGetBank.cancel(true);
            mTaskGetBank = null;
        }
    }


    /**
     * Sends the name from register_name and the account from wallet_alipay for driver_unique_code
     * as a type 1 binding with an empty bank code.
     */
    private class TaskBindBank extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            // publishProgress hands control to onProgressUpdate on the main thread, where the
            // progress dialog can be shown.
            publishProgress(1);
            String driverId = activity.prefs.getString("driver_unique_code", "");
            String accountName = activity.prefs.getString("register_name", "");
            String accountNumber = activity.prefs.getString("wallet_alipay", "");
            // Name and account are URL-encoded as UTF-8 so Chinese names and characters such as @
            // survive in the query string; if the encoding were unsupported, the raw values would
            // be sent.
            try {
                accountName = URLEncoder.encode(accountName, "utf-8");
                accountNumber = URLEncoder.encode(accountNumber, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=SetBankBindingData" +
                    "&driverID=" + driverId +
                    "&type=1" +
                    "&accountName=" + accountName +
                    "&account=" + accountNumber +
                    "&bankCode=";
            return Utils.doHttpsGet(activity, url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The dialog is cancelable, and cancelling it cancels this task through the field, so
            // AsyncTask skips onPostExecute.
            mProgressDialog = ProgressDialog.show(activity, null, "正在绑定，请稍候…", false, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mTaskBindBank != null)
                        mTaskBindBank.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // If Result is missing, getString throws and code stays null, which the first branch
            // below treats as a server error.
            String code = null;
            try {
                code = jsonObject.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(code) || TextUtils.equals(code, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(code, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(code, "OK")) {
                // alipayAccount was filled by TaskGetBank; for example, an empty stored account
                // gives the bind-success text and a non-empty one the modify-success text.
                boolean isFirstBind = TextUtils.isEmpty(alipayAccount);
                Utils.toast(activity, (isFirstBind ? "绑定" : "修改") + "成功", Toast.LENGTH_LONG);
                activity.removeFragment(AlipayManagement.this);
                setEditable(false);
            } else {
                // Any other Result is shown to the driver as the server's own message.
                Utils.toast(activity, code, Toast.LENGTH_LONG);
            }
        }

    }

    /**
     * Fetches this driver's Alipay binding for the company; on OK, Msg must hold both Account and
     * BankCode, or the lookup ends as a server error.
     */
    private class TaskGetBank extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            publishProgress(1);
            String driverId = activity.prefs.getString("driver_unique_code", "");
            String compId = activity.prefs.getString("register_company_id", "");
            String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=GetBankBindingData" +
                    "&driverID=" + driverId +
                    "&type=1" +
                    "&companyId=" + compId;
            return Utils.doHttpsGet(activity, url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog = ProgressDialog.show(activity, null, "正在获取，请稍候…", false, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mTaskGetBank != null)
                        mTaskGetBank.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            String code = null;
            try {
                code = jsonObject.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(code) || TextUtils.equals(code, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(code, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(code, "OK")) {
                try {
                    JSONObject json = jsonObject.getJSONObject("Msg");
                    String account = json.getString("Account");
                    String bank = json.getString("BankCode");

                    // Keeping the account in the field lets TaskBindBank tell a first bind from a
                    // change, and writing it to prefs keeps wallet_alipay in step with the server.
                    alipayAccount = account;
                    // 记录已绑定的支付宝账号
                    SharedPreferences.Editor edit = activity.prefs.edit();
                    edit.putString("wallet_alipay", account);
                    edit.commit();
                    // With an empty account the field keeps its enabled state, so one press of the
                    // bind button saves at once; otherwise the account is shown locked until the
                    // driver presses modify.
                    if (TextUtils.isEmpty(account)) {
                        activity.setTitle("绑定支付宝");
                        btnEnter.setText("绑定");
                    } else {
                        activity.setTitle("修改支付宝");
                        etAlipay.setText(account);
                        btnEnter.setText("修改");
                        setEditable(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.toastServerError(activity);
                }
            } else {
                Utils.toast(activity, code, Toast.LENGTH_LONG);
            }
        }

    }


    /**
     * Debug logging helper tagged with the class's simple name.
     */
    private void log(String message) {
        Log.d(this.getClass().getSimpleName(), message);
    }

}
