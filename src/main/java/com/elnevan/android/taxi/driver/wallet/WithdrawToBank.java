/*
 * Lets the driver withdraw wallet balance to the saved bank account. onCreateView fills the name,
 * account, bank hint and balance from act.prefs, and the enter button checks the typed amount
 * before showDialogConfirm asks for confirmation. Confirming starts TaskWithdraw, which sends one
 * HTTPS GET and turns the reply's "Result" field into a toast; on "OK" it also removes this
 * fragment and asks the activity for a fresh balance. The click handlers, the task and onDestroy
 * share mTaskWithdraw, dialog and mProgressDialog, and onDestroy cancels or dismisses whichever of
 * them still exists. mTextWatcher limits what can be typed into the amount field.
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

/**
 * @Description: 提现到银行账号
 */

public class WithdrawToBank extends Fragment {

    /**
     * Host activity, cast in onCreate, which runs before onCreateView reads act.prefs; a host that
     * is not ActivityMain throws ClassCastException there.
     */
    private ActivityMain act;

    private ViewEditText etName,etAccount,etValue;

    private TextView tvHintBank;

    /**
     * Confirmation dialog built anew by each showDialogConfirm call; onDestroy dismisses whichever
     * one is current.
     */
    private AlertDialog dialog;

    /**
     * Created in onProgressUpdate and dismissed either in onPostExecute or in onDestroy.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Holds at most one request; starting a new one cancels the previous one first.
     */
    private TaskWithdraw mTaskWithdraw;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.wallet_withdraw_to_bank,container,false);

        etName = (ViewEditText) view.findViewById(R.id.et_name);
        etAccount = (ViewEditText) view.findViewById(R.id.et_account);
        etValue = (ViewEditText) view.findViewById(R.id.et_value);

        // Trims the amount as it is typed (see mTextWatcher).
        etValue.addTextChangedListener(mTextWatcher);

        tvHintBank = (TextView) view.findViewById(R.id.tv_hint_bank);

        // Each value defaults to an empty string, so the fields stay blank when nothing has been
        // saved yet.
        String name = act.prefs.getString("register_name","");
        String bank = act.prefs.getString("wallet_bank_type","");
        String account = act.prefs.getString("wallet_bank_number","");



        etName.setText(name);
        etAccount.setText(account);

        // The bank name is only displayed; TaskWithdraw does not send it.
        tvHintBank.setVisibility(View.VISIBLE);
        tvHintBank.setText(bank);

        // Read once when the view is built and captured by the click listener, so a balance saved
        // to prefs later is not seen until the view is recreated.
        final String balance = act.prefs.getString("driver_balance","");
        TextView tvBalance = (TextView) view.findViewById(R.id.tv_balance);
        // An empty balance shows "0.00"; anything else goes through Utils.formatMoney.
        tvBalance.setText(TextUtils.isEmpty(balance) ? "0.00" : Utils.formatMoney(balance));

        view.findViewById(R.id.btn_enter)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Checks run in order: empty, non-positive, over balance, over the 1000
                        // limit, then parse failure; the first failing one shows its toast and
                        // stops.
                        String value = etValue.getText().toString();

                        if (value.length() == 0)
                        {

                            Utils.toast(act,"请输入提现金额！",Toast.LENGTH_SHORT);
                            return;

                        }
                        else
                        {
                            try
                            {
                                double priceTemp = Double.parseDouble(value);
                                // An empty or unparsable balance also throws
                                // NumberFormatException, which lands in the same catch and toast
                                // as a bad amount.
                                double balanceDouble = Double.parseDouble(balance);

                                if (priceTemp <= 0)
                                {
                                    Utils.toast(act,"请输入大于0的金额！",Toast.LENGTH_SHORT);
                                    return;
                                }

                                // Example: a balance of "50.00" and an amount of "60" fails here
                                // with the insufficient-balance toast.
                                if (balanceDouble <= 0 || priceTemp > balanceDouble)
                                {
                                    Utils.toast(act,"余额不足！",Toast.LENGTH_SHORT);
                                    return;
                                }

                                // Example: a balance of 2000 and an amount of "1500" passes the
                                // balance check but stops here at the 1000 limit.
                                if (priceTemp > 1000)
                                {
                                    Utils.toast(act,"金额不得高于每日限额！",Toast.LENGTH_SHORT);
                                    return;
                                }

                            }catch(NumberFormatException e)
                            {
                                e.printStackTrace();
                                Utils.toast(act,"金额有误！",Toast.LENGTH_SHORT);
                                return;
                            }

                            // The raw typed text, not the parsed double, goes on to the dialog and
                            // the task.
                            act.hideSoftKeyboard();
                            showDialogConfirm(value);
                        }

                    }
                });



        return view;
    }

    /**
     * Logs at error level under the class's simple name.
     */
    private void log(String msg)
    {
        Log.e(getClass().getSimpleName(),msg);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = (ActivityMain) getActivity();
    }

    /**
     * cancel(true) on the AsyncTask means onPostExecute is not called for it, so it no longer
     * touches this fragment once it is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mTaskWithdraw != null)
        {
            mTaskWithdraw.cancel(true);
            mTaskWithdraw = null;
        }

        if(dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }

        if(mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @SuppressLint("NewApi")
    private void showDialogConfirm(final String value)
    {

        // Uses the dark device-default theme on API 14 and above, and the plain builder below
        // that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            dialog = new AlertDialog.Builder(act,AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        }else
        {
            dialog = new AlertDialog.Builder(act).create();
        }

        View layout = act.getLayoutInflater().inflate(R.layout.dialog_layout,null);

        ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
        // The amount sits after a four-character prefix, so colorString colors indexes 4 to 4 +
        // length; for "12.5" that is 4 to 8.
        String str = "您将提现"+ value +"元到银行卡";
        tvQuestion.setText(Utils.colorString(4,4 + value.length(),
                str, getResources().getColor(R.color.money_orange)));

        Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
        btnDialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An AsyncTask instance runs only once, so each confirmation cancels any older
                // task and starts a new one with the typed value.
                dialog.dismiss();

                if(mTaskWithdraw != null)
                {
                    mTaskWithdraw.cancel(true);
                    mTaskWithdraw = null;
                }

                mTaskWithdraw = new TaskWithdraw();
                mTaskWithdraw.execute(value);

            }
        });
        dialog.setView(layout);
        dialog.show();
        // The size is set after show(), at 60% of the screen width; for example, 1080 px gives 648
        // px.
        dialog.getWindow().setLayout((int) (act.mDisplayMetrics.widthPixels * 0.6f),
                ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Sends the withdrawal request off the UI thread; params[0] is the amount string from the
     * dialog.
     */
    private class TaskWithdraw extends AsyncTask<String,Integer,JSONObject>
    {

        @Override
        protected JSONObject doInBackground(String... params) {
            // Triggers onProgressUpdate on the UI thread so the progress dialog appears; the value
            // 1 is not used.
            publishProgress(1);
            String driverId = act.prefs.getString("driver_unique_code","");
            String driverAccount = act.prefs.getString("wallet_bank_number","");

            // The amount goes through Utils.desEncrypt and is then URL-encoded so that it can be
            // placed in the query string.
            String value = Utils.desEncrypt(act, params[0]);

            try {
                // If encoding throws, the unencoded strings are used as they are; UTF-8 is always
                // supported on Java.
                driverAccount = URLEncoder.encode(driverAccount,"utf-8");
                value = URLEncoder.encode(value,"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // driverId is inserted without encoding; tradeType=4 has the same value as
            // AccountType.TYPE_BANK in WithdrawalDetails.
            String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&" +
                    "module=Pocket&action=UpdateRechareMent&" +
                    "driverID=" + driverId + "&tradeType=4&tradeAccount=" + driverAccount +
                    "&wallet=" + value;

            // The reply's "Result" field is read in onPostExecute.
            return Utils.doHttpsGet(act,url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The dialog is cancelable; backing out of it cancels the task, which then skips
            // onPostExecute.
            mProgressDialog = ProgressDialog.show(act,null,"正在提交，请稍候…",false,true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(mTaskWithdraw != null){
                                mTaskWithdraw.cancel(true);
                            }
                        }
                    });
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if(mProgressDialog != null)
            {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            String resultCode = null;

            try {
                // A missing "Result" key throws JSONException, leaving resultCode null, which
                // falls into the server-error branch.
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An empty code or "server_error" gives the server-error toast, and "network_error"
            // gives the network toast.
            if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode,"server_error"))
            {
                Utils.toastServerError(act);
            }else if(TextUtils.equals(resultCode,"network_error"))
            {
                Utils.toastNetworkError(act);

            }else if(TextUtils.equals(resultCode,"OK"))
            {
                Utils.toast(act,"提现成功",Toast.LENGTH_LONG);
                // On success the fragment removes itself and asks the activity to fetch the
                // balance again.
                act.removeFragment(WithdrawToBank.this);
                act.getBalance();
            }else
            {
                // Any other code is shown to the driver verbatim.
                Utils.toast(act,resultCode,Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Limits the amount to at most two characters after a dot, or at most four characters when
     * there is no dot; text keeps the sequence last passed to onTextChanged.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        private CharSequence text;
        private int editStart;
        private int editEnd;


        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            text = s;
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void afterTextChanged(Editable s) {
            // The cursor is read before any edit so the character just typed can be removed.
            editStart = etValue.getSelectionStart();
            editEnd = etValue.getSelectionEnd();

            String currenValue = etValue.getText().toString();
            log("currenValue==" + currenValue);

            // IntNo > 0 needs at least one character before the dot; a leading dot (index 0) takes
            // the no-dot branch.
            int IntNo = currenValue.indexOf(".");
            if (IntNo > 0) {
                log("包含小");
                log("IntNo==" + IntNo);
                // The substring runs from the dot up to one character before the end. For "12.34"
                // it is ".3" (length 2) and the text is kept; for "12.345" it is ".34" (length 3),
                // so the new character is removed.
                String decimalStr = currenValue.substring(IntNo, currenValue.length() - 1);
                log("decimalStr==" + decimalStr);

                int tempSelection;

                if (decimalStr.length() > 2) {
                    // Deletes from one before the cursor to the selection end, removing the
                    // character just typed.
                    s.delete(editStart - 1, editEnd);
                    tempSelection = editStart;
                    // setText runs this watcher again, and the shorter text then passes the check.
                    etValue.setText(s);
                    etValue.setSelection(tempSelection);
                }

            } else {
                log("不包含");

                // Example: typing a fifth character into "1234" gives length 5 > 4, so it is
                // deleted.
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
