/*
 * Shows a driver's car information as a two-page pager, with a basic-info page and a device-status
 * page, plus Alter and Save buttons that put the basic-info list into and out of edit mode. Alter
 * works only when the stored verify status is 3; it opens a password dialog. TaskLogin checks that
 * password with the server in the background. On "OK" the basic-info list becomes editable and
 * Save replaces Alter. Save copies each row's text into SharedPreferences and returns the list to
 * read-only. Moving to another page hides both buttons and drops edit mode.
 */
package com.elnevan.android.taxi.driver.user_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewEditText;
import com.elnevan.android.taxi.driver.user_center.CarBasicInfo.Notice;
import com.elnevan.android.taxi.driver.user_center.CarBasicInfo.ViewHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CarInfo extends Fragment{
	/**
	 * Shared by the tab click handlers and the page listener, so it must be set before either
	 * runs.
	 */
	private ViewPager mPager;
	/**
	 * Kept so the progress dialog's cancel handler and onDestroy can cancel the running check.
	 */
	private TaskLogin mTaskLogin;
	private ActivityMain activity;
	/**
	 * Password dialog, kept so a successful check in onPostExecute can dismiss it.
	 */
	private AlertDialog dialog;
	/**
	 * Created in onProgressUpdate and cleared in onPostExecute or onDestroy; null means no
	 * progress dialog is showing.
	 */
	private ProgressDialog mProgressDialog;
	public Button btnAlter;
	public Button btnSave;
	private LinearLayout tabs;
	private CarBasicInfo mFragmentCarBasicInfo;
	private CarDeviceStatus mFragmentCarDeviceStatus;
	/**
	 * Page order is fixed by onCreate: index 0 is basic info and index 1 is device status, and the
	 * adapter serves pages straight from this list.
	 */
	private ArrayList<Fragment> listFragment=new ArrayList<Fragment>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached here because onCreateView and every listener read prefs and helpers through this
		// reference.
		activity=(ActivityMain) getActivity();
		mFragmentCarBasicInfo=new CarBasicInfo();
		mFragmentCarDeviceStatus=new CarDeviceStatus();
		// Added once per fragment instance, so the pager count stays at two for this object's
		// lifetime.
		listFragment.add(mFragmentCarBasicInfo);
		listFragment.add(mFragmentCarDeviceStatus);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout=inflater.inflate(R.layout.user_center_car_info, container, false);
		mPager=(ViewPager)layout.findViewById(R.id.viewpager);
		btnAlter=(Button)layout.findViewById(R.id.btn_alter);
		btnAlter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing key reads as 0, so an unset status is treated like any value other
				// than 3.
				int status=activity.prefs.getInt("driver_verify_status", 0);
				if (status==3) {
					showDialog();
				}else {
					activity.toastDriverVerifyStatus(status);
				}
			}
		});
		btnSave=(Button)layout.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Walks every notice in order and stops at the first empty value; edits made
				// before that stop are never committed, so nothing is saved unless all fields are
				// filled.
				boolean isSaved=true;
				Editor edit=activity.prefs.edit();
				for (int i = 0; i <mFragmentCarBasicInfo.listNotice.size(); i++) {
					log("position:"+i);
					Notice notice=mFragmentCarBasicInfo.listNotice.get(i);
					// The list only holds views for visible rows, so row i maps to child i minus
					// the first visible position. For example, with row 3 first visible, row 5 is
					// child 2. A row scrolled out of view gives null, and its stored notice.value
					// is used instead.
					View itemView=mFragmentCarBasicInfo.listView.getChildAt(i-mFragmentCarBasicInfo.listView.getFirstVisiblePosition());
					String value=notice.value;
					if (itemView!=null) {
						ViewHolder tag=(ViewHolder) itemView.getTag();
						value=tag.etValue.getText().toString();
					}
					if (value.length()==0) {
						isSaved=false;
						Utils.toast(activity,"请输入"+notice.name, Toast.LENGTH_SHORT);
						break;
					}else {
						edit.putString(notice.prefsName, value);
					}
				}
				if (isSaved) {
					edit.commit();
					// Returns the list to read-only only after a full successful commit.
					setListBeforeChkPwd();
				}
			}
		});
		tabs=(LinearLayout)layout.findViewById(R.id.tabs);
		// Only even-index children are treated as tabs, and odd ones are skipped. Child i opens
		// page i/2, so child 4 selects page 2.
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (i%2==0) {
				// Copied into a final local so each click listener keeps its own page index.
				final int currrentItem=(i/2);
				TextView tab=(TextView) tabs.getChildAt(i);
				tab.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mPager.setCurrentItem(currrentItem);
					}
				});
			}
		}
		mPager.setAdapter(new MyViewPagerAdapter(getChildFragmentManager()));
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		return layout;
	}
	
	private void showDialog(){
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity,android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		}else {
			dialog=new AlertDialog.Builder(activity).create();
		}
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout=inflater.inflate(R.layout.dialog_layout_chk_pwd, null);
		ImageButton ibtnClose=(ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final ViewEditText etPwd=(ViewEditText) layout.findViewById(R.id.et_pwd);
		Button btnDialogEnter=(Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String password=etPwd.getText().toString();
				if (password.length()<4) {
					Utils.toast(activity, "请输入长度大于4位的密码！", Toast.LENGTH_SHORT);
				}else {
					mTaskLogin=new TaskLogin();
					mTaskLogin.execute(password);
				}
			}
		});
		dialog.setView(layout);
		dialog.show();
		// Sized after show() because the window's layout is applied when the dialog is shown. The
		// width is 60% of the screen, so a 1080-pixel display gives 648 pixels.
		dialog.getWindow().setLayout(((int)(activity.mDisplayMetrics.widthPixels*0.6f)),LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Runs the password check off the UI thread; publishProgress is used only to open the progress
	 * dialog on the UI thread.
	 */
	private class TaskLogin extends AsyncTask<String,Integer,JSONObject>{

		@Override
		protected JSONObject doInBackground(String... params) {
			publishProgress(1);
			String companyId=activity.prefs.getString("register_company_name", "");
			// The password is passed through Utils.desEncrypt and then URL-encoded before it goes
			// into the query string.
			String password=Utils.desEncrypt(activity, params[0]);
			try {
				companyId=URLEncoder.encode(companyId, "utf-8");
				password=URLEncoder.encode(password, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String phoneNum=activity.prefs.getString("register_phone_num", "");
			String url_str="https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=DriverLoginCheck&phoneNo="
					+phoneNum+"&pwd="+password+"&companyid="+companyId;
			return Utils.doHttpsGet(activity,url_str);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog is cancelable, and cancelling it cancels the task with interruption.
			// AsyncTask then skips onPostExecute, so the password dialog stays open.
			mProgressDialog=ProgressDialog.show(activity, null, "正在验证密码，请稍候…", false, true, new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskLogin!=null) {
						mTaskLogin.cancel(true);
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
				// If "Result" is missing, res stays null and the empty check below reports a
				// server error.
				res = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(res)||TextUtils.equals(res, "server_error")) {
				Utils.toastServerError(activity);
			}else if (TextUtils.equals(res, "network_error")) {
				Utils.toastNetworkError(activity);
			}else if (TextUtils.equals(res, "OK")) {
				// Only an "OK" reply closes the password dialog and switches the list into edit
				// mode; any other text is shown to the user as is.
				if (dialog!=null) {
					dialog.dismiss();
				}
				setListAfterChkPwd();
			}else {
				Utils.toast(activity, res, Toast.LENGTH_LONG);
			}
		}
	}
	
	private void setListAfterChkPwd(){
		if (mFragmentCarBasicInfo!=null) {
			mFragmentCarBasicInfo.setListAfterChkPwd();
		}
		// Swaps the buttons so only Save is visible while the list is editable.
		btnAlter.setVisibility(View.GONE);
		btnSave.setVisibility(View.VISIBLE);
	}
	
	private void setListBeforeChkPwd(){
		if (mFragmentCarBasicInfo!=null) {
			mFragmentCarBasicInfo.setListBeforeChkPwd();
		}
		btnAlter.setVisibility(Button.VISIBLE);
		btnSave.setVisibility(Button.GONE);
	}
	
	/**
	 * Serves the fragments straight from listFragment, so its order defines page positions.
	 */
	public class MyViewPagerAdapter extends FragmentPagerAdapter {
		
		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			return listFragment.get(arg0);
		}

		@Override
		public int getCount() {
			return listFragment.size();
		}
		
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
	}
	
	public class MyOnPageChangeListener implements OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		/**
		 * Page 0 restores the Alter button. Any other page hides both buttons and forces the
		 * basic-info list back to read-only, dropping edits that were not saved.
		 */
		@Override
		public void onPageSelected(int arg0) {
			if (arg0==0) {
				btnAlter.setVisibility(Button.VISIBLE);
				btnSave.setVisibility(Button.GONE);
			}else {
				btnAlter.setVisibility(Button.GONE);
				btnSave.setVisibility(Button.GONE);
				if (mFragmentCarBasicInfo!=null) {
					mFragmentCarBasicInfo.setListBeforeChkPwd();
				}
			}
			for (int i = 0; i < tabs.getChildCount(); i++) {
				// Highlights the tab at child index page × 2 and resets every other even-index
				// child; odd children are left alone, matching the click setup in onCreateView.
				if (arg0*2==i) {
					TextView tvTab=(TextView) tabs.getChildAt(arg0*2);
					tvTab.setBackgroundColor(getResources().getColor(R.color.info_center_tab_bg_color_selected));
				}else {
					if (i%2==0) {
						TextView tab=(TextView) tabs.getChildAt(i);
						tab.setBackgroundColor(getResources().getColor(R.color.info_center_tab_bg_color_normal));
					}
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTaskLogin!=null) {
			mTaskLogin.cancel(true);
			mTaskLogin=null;
		}
		if (mProgressDialog!=null) {
			mProgressDialog.dismiss();
			mProgressDialog=null;
		}
	}
	
	private void log(String msg){
		Log.d(getClass().getSimpleName(), msg);
	}
}
