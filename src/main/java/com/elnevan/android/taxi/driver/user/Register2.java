/*
 * Collects a driver's registration details, checks the format of each field and saves them to the
 * activity's shared preferences before moving on to Register3. When the view is built it restores
 * any saved portrait and starts TaskCompanyList, whose result fills the company spinner and the
 * parallel listCompany list. A broadcast receiver for "action_picture_choice", reached through
 * ActivityPictureChoice, passes a bitmap to onGainPicture, which writes it to internal storage and
 * starts TaskUploadImage. That task stores the returned image URL in prefs, and the Next button
 * refuses to continue without it. Both tasks share mProgressDialog, and the registered flag keeps
 * the receiver's register and unregister calls paired.
 */
package com.elnevan.android.taxi.driver.user;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewEditText;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善注册信息
 */
public class Register2 extends Fragment{

    /**
     * Host activity, cast in onCreate; the fragment reads and writes its prefs and calls
     * addFragment, so it must be attached to an ActivityMain or the cast throws
     * ClassCastException.
     */
    private ActivityMain activity;

    /**
     * True while receiver is registered with the activity; checked before every register and
     * unregister call so the receiver is never added twice and never removed when it is not
     * registered.
     */
    private boolean registered;

    /**
     * Single dialog shared by both tasks; each task's onProgressUpdate assigns it and its
     * onPostExecute dismisses and clears it.
     */
    private ProgressDialog mProgressDialog;
    private TaskCompanyList mTaskCompanyList;
    private TaskUploadImage mTaskUploadImage;

    private TextView tvHintName;
    private TextView tvHintYYZNumber;
    private TextView tvHintPlateNumber;
    private TextView tvHintIDNumber;

    private ViewEditText etName;
    private ViewEditText etYYZNumber;
    private ViewEditText etPlateNumber;
    private ViewEditText etIDNumber;
    private Spinner spinnerCompanyName;
    private ImageView ivPortrait;
    private Button btnSetPortrait;
    private Button btnNext;

    /**
     * Built only in TaskCompanyList.onPostExecute, so it stays null until the first company list
     * arrives.
     */
    ArrayAdapter<String> adapterCompanyList;
    /**
     * Positions match the spinner rows, so the Next button can look up the id and name of the
     * selected company by spinner position.
     */
    private LinkedList<Company> listCompany = new LinkedList<Company>();

    /**
     * Internal-storage file name of the saved portrait, also kept in prefs under
     * "register_portrait_image" so it survives recreation of the view.
     */
    private String imagePortraitName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Also registers the receiver here so a picture broadcast is caught even before the
        // portrait button is pressed.
        activity = (ActivityMain) getActivity();
        activity.register2 = this;

        activity.registerReceiver(receiver, new IntentFilter("action_picture_choice"));
        registered = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View layout = inflater.inflate(R.layout.register_2, container, false);

        tvHintName = (TextView) layout.findViewById(R.id.tv_hint_name);
        tvHintYYZNumber = (TextView)layout.findViewById(R.id.tv_hint_yyz_number);
        tvHintPlateNumber = (TextView) layout.findViewById(R.id.tv_hint_plate_number);
        tvHintIDNumber = (TextView) layout.findViewById(R.id.tv_hint_id_number);

        etName = (ViewEditText) layout.findViewById(R.id.et_name);
        // Each of the four text watchers shows its hint label only while the field holds text and
        // hides it (GONE) when the field is emptied.
        etName.addTextChangedListener(new TextWatcher() {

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
                if (s.toString().length() == 0) {
                    tvHintName.setVisibility(View.GONE);
                } else {
                    tvHintName.setVisibility(View.VISIBLE);
                }
            }
        });
        etYYZNumber = (ViewEditText) layout.findViewById(R.id.et_yyz_number);
        etYYZNumber.addTextChangedListener(new TextWatcher() {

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
                if (s.toString().length() == 0) {
                    tvHintYYZNumber.setVisibility(View.GONE);
                } else {
                    tvHintYYZNumber.setVisibility(View.VISIBLE);
                }
            }
        });
        etPlateNumber = (ViewEditText) layout.findViewById(R.id.et_plate_number);
        etPlateNumber.addTextChangedListener(new TextWatcher() {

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
                if (s.toString().length() == 0) {
                    tvHintPlateNumber.setVisibility(View.GONE);
                } else {
                    tvHintPlateNumber.setVisibility(View.VISIBLE);
                }
            }
        });
        etIDNumber = (ViewEditText) layout.findViewById(R.id.et_id_number);
        etIDNumber.addTextChangedListener(new TextWatcher() {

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
                if (s.toString().length() == 0) {
                    tvHintIDNumber.setVisibility(View.GONE);
                } else {
                    tvHintIDNumber.setVisibility(View.VISIBLE);
                }
            }
        });
        spinnerCompanyName = (Spinner) layout.findViewById(R.id.spinner_company_name);
        ivPortrait = (ImageView) layout.findViewById(R.id.iv_portrait);

        // Restores a portrait saved on an earlier visit by decoding the stored internal file; a
        // missing or unreadable file is only logged and the default image stays.
        imagePortraitName = activity.prefs.getString("register_portrait_image",null);
        if (imagePortraitName != null) {
            try {
                FileInputStream fileInputStream = activity.openFileInput(imagePortraitName);

                Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
                ivPortrait.setImageBitmap(bitmap);
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        btnSetPortrait = (Button) layout.findViewById(R.id.btn_set_portrait);
        btnSetPortrait.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The receiver may have been unregistered by the Next button on an earlier pass,
                // so it is registered again before the picture screen is opened.
                if (!registered) {
                    activity.registerReceiver(receiver, new IntentFilter("action_picture_choice"));
                    registered = true;
                }
                // The result returns through the "action_picture_choice" broadcast handled by
                // receiver, not through an activity result.
                activity.startActivity(new Intent(activity, ActivityPictureChoice.class));
            }
        });
        btnNext = (Button) layout.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Fields are checked in screen order, name, yyz number, plate, id, portrait,
                // company, and the first failure shows a toast and stops; prefs are written only
                // when every check passes.
                if (TextUtils.isEmpty(etName.getText().toString())) {
                    Utils.toast(activity, "请输入您的姓名！", Toast.LENGTH_LONG);
                } else {
                    // Accepts 2 to 6 characters from the CJK ideograph range: a two-character
                    // Chinese name passes, while a single character, seven characters or any Latin
                    // letter fails.
                    String regEx="[\u4e00-\u9fa5]{2,6}";
                    Pattern pattern = Pattern.compile(regEx);
                    String name = etName.getText().toString();
                    if(name.length() < 2 || !(Pattern.matches(regEx,name))){
                        Utils.toast(activity, "名字只能为2~6个汉字！", Toast.LENGTH_LONG);
                        return;
                    }

                    String yyzNum = etYYZNumber.getText().toString();
                    if (TextUtils.isEmpty(yyzNum)) {
                        Utils.toast(activity, "请输入您的运营证编号！", Toast.LENGTH_LONG);
                    } else {
                        // Letters and digits only, at least one: "AB123" passes, while "AB-123" or
                        // a value containing a space fails.
                        regEx="[a-zA-Z0-9]+";
                        pattern = Pattern.compile(regEx);
                        if(!Pattern.matches(regEx,yyzNum)){
                            Utils.toast(activity, "运营证编号格式错误！", Toast.LENGTH_LONG);
                            return;
                        }
                        String plateNum = etPlateNumber.getText().toString();
                        // A value shorter than 7 characters is treated as not entered; a longer
                        // one reaches the pattern below and fails it, because the pattern fixes
                        // the length at exactly 7.
                        if(plateNum.length() < 7) {
                            Utils.toast(activity, "请输入您的车牌号码！", Toast.LENGTH_LONG);
                        } else {
                            // One CJK ideograph followed by exactly six letters or digits, seven
                            // characters in all.
                            Pattern platePattern = Pattern.compile("^[\u4e00-\u9fa5]{1}[A-Za-z0-9]{6}$");
                            Matcher plateMatcher = platePattern.matcher(plateNum);
                            if(!plateMatcher.matches()){
                                Utils.toast(activity, "车牌号码格式错误！", Toast.LENGTH_LONG);
                                return;
                            }
                            String idNum = etIDNumber.getText().toString();
                            // Under 18 characters counts as not entered; the pattern then requires
                            // exactly 18, seventeen digits plus a final digit, x or X, so a
                            // 19-character value gets the format error.
                            if(idNum.length() < 18) {
                                Utils.toast(activity, "请输入您的身份证号码！", Toast.LENGTH_LONG);
                            } else {
                                Pattern idPattern = Pattern.compile("^[\\d]{17}[xX\\d]{1}$");
                                Matcher idMatcher = idPattern.matcher(idNum);
                                if (!idMatcher.matches()) {
                                    Utils.toast(activity, "身份证号码格式错误！", Toast.LENGTH_LONG);
                                    return;
                                }
                                    // Checks the URL returned by the upload rather than the local
                                    // file, so a portrait that was picked but failed to upload
                                    // still blocks registration.
                                    if (TextUtils.isEmpty(activity.prefs.getString("register_portrait_image_url", ""))) {
                                        Utils.toast(activity, "请设置头像！", Toast.LENGTH_LONG);
                                    } else if (spinnerCompanyName.getSelectedItemPosition() < 0) {
                                        Utils.toast(activity, "请选择公司！", Toast.LENGTH_LONG);
                                    } else {
                                        // The company name is saved as well as its id, so
                                        // TaskCompanyList can preselect the same company when this
                                        // screen is shown again.
                                        SharedPreferences.Editor edit = activity.prefs.edit();
                                        edit.putString("register_name", etName.getText().toString());
                                        edit.putString("register_yyz_number", etYYZNumber.getText().toString());
                                        edit.putString("register_plate_number",
                                                etPlateNumber.getText().toString());
                                        edit.putString("register_id_number", etIDNumber.getText().toString());
                                        edit.putString("register_company_name", listCompany.get(spinnerCompanyName.getSelectedItemPosition()).companyName);
                                        edit.putString("register_company_id", listCompany.get(spinnerCompanyName.getSelectedItemPosition()).companyId);
                                        edit.commit();
                                        // Unregisters before moving on so picture broadcasts are
                                        // not handled by this fragment while Register3 is shown.
                                        if (registered) {
                                            activity.unregisterReceiver(receiver);
                                            registered = false;
                                        }
                                        activity.addFragment(new Register3());
                                    }
                            }
                        }
                    }
                }
            }
        });

        // Reattaches an adapter from an earlier fetch when the view is rebuilt; on the first build
        // it is null, and the spinner stays empty until onPostExecute sets a new adapter.
        spinnerCompanyName.setAdapter(adapterCompanyList);

        // Cancels any fetch still running so only one task fills listCompany and the spinner.
        if(mTaskCompanyList!=null){
            mTaskCompanyList.cancel(true);
            mTaskCompanyList=null;
        }
        mTaskCompanyList=new TaskCompanyList();
        mTaskCompanyList.execute();

        return layout;
    }

    /**
     * Forwards the picture broadcast to onGainPicture, which runs on the main thread as receivers
     * do by default.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onGainPicture(intent);
        }
    };

    /**
     * Expects the chosen bitmap in the "data" extra; a null intent or missing bitmap does nothing
     * at all.
     */
    public void onGainPicture(Intent intent) {
        log("onGainPicture(" + intent + ")");
        if (intent!=null) {
            Bitmap bm=intent.getParcelableExtra("data");
            log("bm:"+bm);
            if(bm!=null){
                FileOutputStream outputStream=null;
                try {
                    // Always the same name, so each new portrait overwrites the previous file.
                    String imageFileName="portrait.png";
                    outputStream = activity.openFileOutput(imageFileName, Context.MODE_PRIVATE);
                    // The upload starts only if the PNG was fully written, because TaskUploadImage
                    // reads the file back by name.
                    boolean compressRs=bm.compress(Bitmap.CompressFormat.PNG, 60, outputStream);
                    log("保存到内部存储："+compressRs);
                    if(compressRs){
                        imagePortraitName=imageFileName;
                        activity.prefs.edit().putString("register_portrait_image", imagePortraitName).commit();

                        // Cancels an upload still in progress so a late response for an older
                        // picture does not overwrite the URL of the newer one.
                        if (mTaskUploadImage != null) {
                            mTaskUploadImage.cancel(true);
                            mTaskUploadImage = null;
                        }
                        mTaskUploadImage = new TaskUploadImage();
                        mTaskUploadImage.execute(imagePortraitName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if(outputStream!=null)outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Shows the new bitmap even when saving failed; TaskUploadImage may later replace
                // it with the default image if the upload fails.
                ivPortrait.setImageBitmap(bm);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses the shared dialog and cancels both tasks so their onPostExecute does not run
        // against a destroyed view.
        if(mProgressDialog!=null){
            mProgressDialog.dismiss();
            mProgressDialog=null;
        }
        if (mTaskUploadImage != null) {
            mTaskUploadImage.cancel(true);
            mTaskUploadImage = null;
        }

        if(mTaskCompanyList!=null){
            mTaskCompanyList.cancel(true);
            mTaskCompanyList=null;
        }

        // Only unregisters when the flag says the receiver is still registered, since the Next
        // button may already have removed it.
        if(registered) {
            activity.unregisterReceiver(receiver);
        }
    }

    private void log(String msg) {
        // Uses error level for all messages, tagged with the fragment's class name.
        Log.e(this.getClass().getSimpleName(), msg);
    }

    /**
     * Pairs the id the server returns with the name shown in the spinner; the Next button saves
     * both.
     */
    class Company {
        String companyId;
        String companyName;

        public Company(String companyId, String companyName) {
            this.companyId = companyId;
            this.companyName = companyName;
        }
    }

    /**
     * Fetches the company list in the background, shows a cancelable dialog through
     * publishProgress, and on completion fills listCompany and the spinner.
     */
    private class TaskCompanyList extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject json;
            {
                //开始请求
                publishProgress(1);
                String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=GetCompanyList&keywords=";
                // The JSON from Utils.doHttpsGet is handed unchanged to onPostExecute, which reads
                // its "Result" field.
                json = Utils.doHttpsGet(activity, url);
            }
            return json;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread after publishProgress(1); the dialog is cancelable, and
            // cancelling it cancels the fetch.
            mProgressDialog = ProgressDialog.show(activity, null,
                    "正在获取公司列表，请稍候…",false,
                    true, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mTaskCompanyList != null) {
                                mTaskCompanyList.cancel(true);
                                mTaskCompanyList = null;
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
            // An empty or missing Result and "server_error" get the same server error toast; any
            // code other than "OK" or "network_error" is shown as the toast text.
            if(TextUtils.isEmpty(resultCode)
                    ||TextUtils.equals(resultCode, "server_error")){
                Utils.toastServerError(activity);
            }else if(TextUtils.equals(resultCode, "network_error")){
                Utils.toastNetworkError(activity);
            }else if(TextUtils.equals(resultCode, "OK")){
                JSONArray jsonArray = null;
                try {
                    // Expects the companies under Msg.CompanyList, each object with COMPANYID and
                    // COMPANYNAME.
                    jsonArray = result.getJSONObject("Msg").getJSONArray("CompanyList");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String[] companyNames = new String[jsonArray.length()];
                // Defaults to the first row; a row whose name equals the saved company name wins,
                // and with duplicate names the last match is used. Example: saved "B" and list A,
                // B, C gives selectedPos 1.
                int selectedPos = 0;
                String prefsCompanyName = activity.prefs.getString("register_company_name","");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject company;
                    String companyName = null;
                    String companyId = null;
                    try {
                        company = jsonArray.getJSONObject(i);
                        companyId = company.getString("COMPANYID");
                        companyName = company.getString("COMPANYNAME");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Adds to listCompany in the same order as companyNames, keeping list index
                    // equal to spinner position.
                    listCompany.add(new Company(companyId, companyName));
                    companyNames[i] = companyName;
                    if(TextUtils.equals(companyName,prefsCompanyName)){
                        selectedPos = i;
                    }
                }

                // A fresh adapter is made for each response, and the field keeps it so a rebuilt
                // view can reuse it.
                adapterCompanyList = new ArrayAdapter<String>(activity,
                        android.R.layout.simple_spinner_item, companyNames);
                adapterCompanyList
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerCompanyName.setAdapter(adapterCompanyList);
                spinnerCompanyName.setSelection(selectedPos);
            }else{
                Utils.toast(activity,resultCode,Toast.LENGTH_LONG);
            }

        }
    }

    /**
     * Uploads the portrait file named in params[0] as Base64 and, on success, stores the image URL
     * the server returns.
     */
    private class TaskUploadImage extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json;
            // With no network it skips the request and the progress dialog and returns the shared
            // network-error JSON, which onPostExecute reports.
            if (!Utils.isNetworkAvailable(activity)) {
                json = Utils.getNetworkErrorJson();
            } else {
                publishProgress(1);

                String urlStr = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android";
                log(urlStr);
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("module", "Public"));
                pairs.add(new BasicNameValuePair("action", "UpImage"));
                // Reads the internal file saved by onGainPicture and Base64-encodes it into the
                // "strbase64" form field.
                String imageStr = Utils.File2StrByBase64AfterEncoded(activity, params[0]);
                log("imageStr:"+imageStr);
                pairs.add(new BasicNameValuePair("strbase64", imageStr));
                json = Utils.doHttpsPost(activity, urlStr, pairs);
            }
            return json;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Same cancelable dialog pattern as the company fetch; cancelling it cancels the
            // upload.
            mProgressDialog = ProgressDialog.show(activity, null,
                    "正在上传，请稍候…",false,
                    true, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mTaskUploadImage != null) {
                                mTaskUploadImage.cancel(true);
                                mTaskUploadImage = null;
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
            // On any failure code the preview goes back to the default portrait, so the image
            // shown matches the fact that no URL was stored.
            if(TextUtils.isEmpty(resultCode)
                    ||TextUtils.equals(resultCode, "server_error")){
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.portrait_default);
                ivPortrait.setImageBitmap(bm);
                Utils.toastServerError(activity);
            }else if(TextUtils.equals(resultCode, "network_error")){
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.portrait_default);
                ivPortrait.setImageBitmap(bm);
                Utils.toastNetworkError(activity);
            }else if(TextUtils.equals(resultCode, "OK")){
                try {
                    // Msg carries the uploaded image URL; without it the upload is reported as
                    // failed, but the preview is left as it is.
                    if(result.has("Msg")){
                        String registerPortraitImageURL = result.getString("Msg");
                        SharedPreferences.Editor edit = activity.prefs.edit();
                        edit.putString("register_portrait_image_url", registerPortraitImageURL);
                        edit.commit();
                        Utils.toast(activity, "头像上传成功！",Toast.LENGTH_LONG);
                    }else{
                        Utils.toast(activity, "头像上传失败！",Toast.LENGTH_LONG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                // An unrecognised result code also resets the preview and reports failure.
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.portrait_default);
                ivPortrait.setImageBitmap(bm);
                Utils.toast(activity, "头像上传失败！",Toast.LENGTH_LONG);
            }
        }
    }

}
