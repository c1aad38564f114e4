/*
 * Runs the first registration screen: it checks the phone number, requests and verifies an SMS
 * code, and stores the phone number and encrypted password before adding the Register2 fragment.
 * The flow is chained: the code button starts a uniqueness check, and a passing check starts the
 * send-code task, which on success starts a 120-second countdown that drives the button label
 * through a Handler. The next button verifies the entered code and then calls goNext, unless the
 * number already equals the one saved by a previous goNext. All tasks share this fragment's
 * fields, and onDestroy cancels whatever is still running.
 */
package com.elnevan.android.taxi.driver.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.CheckBox;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewEditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects to be hosted by ActivityMain, whose prefs and addFragment it uses directly.
 */
public class Register1 extends Fragment {
    private ActivityMain activity;

    private ViewEditText etPhoneNum;
    private ViewEditText etVercode;
    private ViewEditText etPwd;
    private CheckBox checkBox;
    private Button btnGetVercode;
    private Button btnNext;

    /**
     * Only message type the countdown Handler reacts to; its arg1 carries whole seconds left.
     */
    private static final int WHAT_COUNT_DOWN = 101;
    private CountDownTimer mCountDownTimer;
    private ProgressDialog mProgressDialog;
    private TaskChkPhoneNum mTaskChkPhoneNum;
    private TaskGetVercode mTaskGetVercode;
    private TaskChkVercode mTaskChkVercode;
    /**
     * Recomputed on each next-button click rather than kept between clicks.
     */
    private boolean phoneNumberChecked;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity=(ActivityMain)getActivity();
        // Publishes this instance on the activity so activity code can reach the fragment.
        activity.register1=this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout=inflater.inflate(R.layout.register_1,container,false);
        etPhoneNum=(ViewEditText)layout.findViewById(R.id.et_phone_num);

        // A number saved by an earlier goNext wins over the one read from the device by
        // Utils.getPhoneNum, so returning to this screen restores the user's own entry.
        String phoneNum=activity.prefs.getString("register_phone_num","");
        if(TextUtils.isEmpty(phoneNum)){
            phoneNum= Utils.getPhoneNum(activity);
        }
        etPhoneNum.setText(phoneNum);

        etVercode=(ViewEditText)layout.findViewById(R.id.et_vercode);
        etPwd=(ViewEditText)layout.findViewById(R.id.et_pwd);
        checkBox=(CheckBox)layout.findViewById(R.id.checkBox1);

        btnGetVercode=(Button)layout.findViewById(R.id.btn_get_vercode);
        btnGetVercode.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Only a minimum length is enforced; a number of 11 or more characters passes, and
                // content is not checked.
                if(etPhoneNum.getText().toString().length()<11){
                    Utils.toast(activity,"请输入正确的手机号码！",Toast.LENGTH_SHORT);
                }else{
                    // Disabled at once so repeated taps cannot start parallel checks; every
                    // failing path of the two chained tasks turns it back on.
                    btnGetVercode.setEnabled(false);
                    // Cancels any earlier check so only the newest task updates the button.
                    if(mTaskChkPhoneNum!=null){
                        mTaskChkPhoneNum.cancel(true);
                        mTaskChkPhoneNum=null;
                    }
                    mTaskChkPhoneNum=new TaskChkPhoneNum();
                    mTaskChkPhoneNum.execute();
                }
            }
        });
        btnNext=(Button)layout.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(etPhoneNum.getText().toString().length()<11){
                    Utils.toast(activity,"请输入正确的手机号码！",Toast.LENGTH_SHORT);
                }else{
                    // A number already stored by a previous step needs no new SMS code check
                    phoneNumberChecked=TextUtils.equals(etPhoneNum.getText().toString(),activity.prefs.getString("register_phone_num",""));
                    // A code of at least 4 characters is required only when the number differs
                    // from the saved one; for example, with "13800000000" already saved,
                    // re-entering it skips both the code length test and the server code check.
                    if (phoneNumberChecked||etVercode.getText().toString().length()>=4) {
                        // Passwords of 6 or more characters pass this test.
                        if(etPwd.getText().toString().length()<6){
                            Utils.toast(activity,"请输入长度大于6位的密码！",Toast.LENGTH_SHORT);
                        }else{
                            if(checkBox.isChecked()){
                                // Only an unchecked number needs the server to verify the code,
                                // and goNext then runs from that task's success path.
                                if(!phoneNumberChecked){
                                    if(mTaskChkVercode!=null){
                                        mTaskChkVercode.cancel(true);
                                        mTaskChkVercode=null;
                                    }
                                    mTaskChkVercode=new TaskChkVercode();
                                    mTaskChkVercode.execute();
                                }else{
                                    goNext();
                                }
                            }else{
                                Utils.toast(activity,"阅读并同意 使用协议才能注册",Toast.LENGTH_LONG);
                            }
                        }
                    } else {
                        Utils.toast(activity,"请输入正确的短信验证码！",Toast.LENGTH_SHORT);
                    }
                }
            }
        });
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Everything below refers back to this fragment's views, so it is all stopped here to keep
        // late callbacks from touching a destroyed screen.
        if(mCountDownTimer!=null){
            mCountDownTimer.cancel();
            mCountDownTimer=null;
        }
        if(mProgressDialog!=null){
            mProgressDialog.dismiss();
            mProgressDialog=null;
        }
        if(mTaskChkPhoneNum!=null){
            mTaskChkPhoneNum.cancel(true);
            mTaskChkPhoneNum=null;
        }
        if(mTaskChkVercode!=null){
            mTaskChkVercode.cancel(true);
            mTaskChkVercode=null;
        }
        if(mTaskGetVercode!=null){
            mTaskGetVercode.cancel(true);
            mTaskGetVercode=null;
        }
    }

    /**
     * Saved values let later screens read the password, and let this screen skip the code check
     * when the same number comes back.
     */
    public void goNext(){
        SharedPreferences.Editor edit=activity.prefs.edit();
        edit.putString("register_phone_num",etPhoneNum.getText().toString());
        // The password is stored only in the form returned by Utils.desEncrypt, never as typed.
        edit.putString("register_pwd",Utils.desEncrypt(activity,etPwd.getText().toString()));
        // commit writes synchronously, so the values are in prefs before Register2 is created.
        edit.commit();
        activity.addFragment(new Register2());
    }

    private class TaskChkPhoneNum extends AsyncTask<Void,Integer,JSONObject>{
        @Override
        protected JSONObject doInBackground(Void... params) {
            // Asks the server whether the number is free for userType=1, passing the number as
            // typed and an empty companyID.
            String url="https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Public&action=IsUniquePhone&userType=1&PhoneNo="+etPhoneNum.getText().toString()+"&companyID=";
            JSONObject result= Utils.doHttpsGet(activity,url);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The dialog is cancelable, and cancelling it also cancels this task.
            mProgressDialog=ProgressDialog.show(activity,null,"正在检查手机号是否已注册，请稍候…",false,true,new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(mTaskChkPhoneNum!=null){
                        mTaskChkPhoneNum.cancel(true);
                    }
                }
            });
            btnGetVercode.setEnabled(false);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if(mProgressDialog!=null){
                mProgressDialog.dismiss();
                mProgressDialog=null;
            }
            // Stays null if the response lacks "Result", which then falls into the server-error
            // branch below.
            String resultCode=null;
            try {
                resultCode=result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Result handling shared by all three tasks: empty or "server_error" shows a
            // server-error toast, "network_error" a network toast, "OK" continues the flow, and
            // any other value is shown to the user as the server's own message.
            if(TextUtils.isEmpty(resultCode)||TextUtils.equals(resultCode,"server_error")){
                Utils.toastServerError(activity);
                btnGetVercode.setEnabled(true);
                btnGetVercode.setText("获取验证码");
            }else if(TextUtils.equals(resultCode,"network_error")){
                Utils.toastNetworkError(activity);
                btnGetVercode.setEnabled(true);
                btnGetVercode.setText("获取验证码");
            }else if(TextUtils.equals(resultCode,"OK")){
                // Only reached when the number is free; the code is requested now, so no SMS is
                // sent for a number the server rejected.
                if(mTaskGetVercode!=null){
                    mTaskGetVercode.cancel(true);
                    mTaskGetVercode=null;
                }
                mTaskGetVercode=new TaskGetVercode();
                mTaskGetVercode.execute();
            }else{
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
                btnGetVercode.setEnabled(true);
                btnGetVercode.setText("获取验证码");
            }
        }
    }

    private class TaskChkVercode extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Makes onProgressUpdate show the progress dialog on the UI thread before the request
            // is made.
            publishProgress(1);
            // Sends both the typed code as key and the phone number, with type=0 matching the type
            // used when the code was sent.
            String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Public&action=AuthenticatePhoneByCode&key="
                    + etVercode.getText().toString() + "&type=0&PhoneNo=" + etPhoneNum.getText().toString();
            JSONObject result = Utils.doHttpsGet(activity, url);

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog = ProgressDialog.show(activity, null, "正在校验验证码，请稍候…", false, true, new DialogInterface.OnCancelListener() {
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
            String resultCode=null;
            try {
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                goNext();
            } else {
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
                // A rejected code is cleared and focused so the user can retype it at once.
                etVercode.setText("");
                etVercode.requestFocus();
            }
        }
    }

    private class TaskGetVercode extends AsyncTask<Void,Integer,JSONObject>{
        @Override
        protected JSONObject doInBackground(Void... params) {
            // Switches the button into its busy label from the UI thread while the request runs.
            publishProgress(1);
            String url="https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Public&action=SendAuthCode&type=0&PhoneNo="+etPhoneNum.getText().toString();
            JSONObject result= Utils.doHttpsGet(activity,url);
            return result;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            btnGetVercode.setText("正在获取…");
            btnGetVercode.setEnabled(false);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            String resultCode=null;
            try {
                resultCode=result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(TextUtils.isEmpty(resultCode)||TextUtils.equals(resultCode,"server_error")){
                Utils.toastServerError(activity);
                btnGetVercode.setEnabled(true);
                btnGetVercode.setText("获取验证码");
            }else if(TextUtils.equals(resultCode,"network_error")){
                Utils.toastNetworkError(activity);
                btnGetVercode.setEnabled(true);
                btnGetVercode.setText("获取验证码");
            }else if(TextUtils.equals(resultCode,"OK")){
                // Stays disabled; from here on the countdown messages own the button's state.
                btnGetVercode.setEnabled(false);
                btnGetVercode.setText("120 秒");
                if(mCountDownTimer!=null){
                    mCountDownTimer.cancel();
                    mCountDownTimer=null;
                }
                // The extra 100 ms makes the first tick report 120100/1000 = 120 seconds, and the
                // last tick lands near 1100 ms (1 second); the remaining 100 ms is shorter than
                // the 1000 ms interval, so no further tick comes and onFinish sends 0.
                mCountDownTimer=new CountDownTimer(120100,1000){
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Message msg= mHandler.obtainMessage(WHAT_COUNT_DOWN);
                        // Integer division drops the fraction, so 119950 ms is shown as 119
                        // seconds.
                        msg.arg1=(int)(millisUntilFinished/1000);
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onFinish() {
                        Message msg= mHandler.obtainMessage(WHAT_COUNT_DOWN);
                        // Zero is the signal for the Handler to re-enable the button and restore
                        // its label.
                        msg.arg1=0;
                        mHandler.sendMessage(msg);
                    }
                };
                mCountDownTimer.start();
            }else{
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
                btnGetVercode.setEnabled(true);
                btnGetVercode.setText("获取验证码");
            }
        }
    }

    /**
     * Attached to the looper of the thread that constructs the fragment, so button changes from
     * the timer run there.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case WHAT_COUNT_DOWN:
                    int countDown = msg.arg1;
                    // Any positive count keeps the button disabled and shows the seconds; zero
                    // ends the wait and allows a new code request.
                    if(countDown>0){
                        btnGetVercode.setEnabled(false);
                        btnGetVercode.setText(countDown + " 秒");
                    }else{
                        btnGetVercode.setEnabled(true);
                        btnGetVercode.setText("获取验证码");
                    }
                    break;
            }
        }
    };
}
