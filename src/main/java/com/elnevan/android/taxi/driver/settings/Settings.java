/*
 * Builds the driver settings screen: it shows the installed version, opens sub-screens, offers a
 * service call and logout, checks for and downloads app upgrades, and holds three duty switches
 * (off-car, return, change shifts) that are kept in step with the server. On view creation
 * TaskState fetches all duty states into activity.prefs and then sets the switches from those
 * preferences. Flipping a switch runs TaskSetDriverDutyState, which writes the preference on an
 * "OK" result and otherwise flips the switch back. The preferences are the shared source of truth:
 * each switch listener compares the new state with the stored flag and only contacts the server
 * when they differ. The one dialog field and the one progress-dialog field are reused by every
 * dialog and task.
 */
package com.elnevan.android.taxi.driver.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.downloader.DownloadProgressListener;
import com.elnevan.android.taxi.driver.driver_utils.downloader.FileDownloader;
import com.elnevan.android.taxi.driver.user.Login;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends Fragment {

	/**
	 * Host activity, cast once in onCreate; every later step relies on it for prefs, fragment
	 * navigation, display metrics and HTTP calls.
	 */
	private ActivityMain activity;
	/**
	 * Holds whichever of the call, logout or upgrade dialogs was built last, because each builder
	 * overwrites it; onDestroy and the download callback dismiss through it.
	 */
	private AlertDialog dialog;
	private Button btnUpgradeCancel;
	private ProgressBar progressBarUpgrade;
	private TextView tvUpgradeProgress;
	/**
	 * Switches for the three duty types; TaskSetDriverDutyState.turnBack and
	 * TaskState.onPostExecute reach them through these fields, so they must be assigned in
	 * onCreateView before either task finishes.
	 */
	private ToggleButton tbtnOffCar,tbtnReturn,tbtnChangeShifts;
	/**
	 * Current APK downloader; a new upgrade attempt exits the previous one before replacing it,
	 * and both cancel paths call exit() on it.
	 */
	private FileDownloader loader;
	/**
	 * Only one duty-state request is kept: each switch change cancels the running one before
	 * starting a new task.
	 */
	private TaskSetDriverDutyState mTaskSetDriverDutyState;
	private TaskSetDriverRarelyDuty mTaskSetDriverRarelyDuty;
	/**
	 * Shared by all four tasks; each onPostExecute dismisses and clears it, so a task finishing
	 * early can close a dialog opened by another task.
	 */
	private ProgressDialog mProgressDialog;
	private TaskGetVersion mTaskGetVersion;

	/**
	 * Duty-type codes sent to the server as dutyType and echoed back in the result's "type" field
	 * to pick the preference key and switch to update.
	 */
	public final int OFFCAR_ORDER = 0;
	public final int RETURN_ORDER = 1;
	public final int CHANGE_SHIFTS_ORDER = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Taken in onCreate, before onCreateView, so the view setup below can already read
		// activity.prefs.
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.settings, container, false);

		// Falls back to a fixed name when package info is unavailable; otherwise the installed
		// version name is shown with a "V" prefix, e.g. "2.3" becomes "V2.3".
		String versionName = "V1.0";
		PackageInfo info = Utils.getPackageInfo(activity);
		if(info != null){
			versionName = info.versionName;// 版本名
		}
		((TextView)layout.findViewById(R.id.tv_version)).setText("V"+versionName);

		layout.findViewById(R.id.item_off_car_order).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new OffCarOrder());
			}
		});
		layout.findViewById(R.id.item_back_way).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new ReturnOrder());
			}
		});
		layout.findViewById(R.id.item_change_driver).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new ChangeShiftsOrder());
			}
		});
		layout.findViewById(R.id.item_upgrade).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancels any check still running so that at most one version request and one
				// progress dialog belong to this fragment.
				if(mTaskGetVersion != null){
					mTaskGetVersion.cancel(true);
					mTaskGetVersion = null;
				}

				mTaskGetVersion = new TaskGetVersion();
				mTaskGetVersion.execute();
			}
		});
		layout.findViewById(R.id.item_phone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogCallService();
			}
		});
		layout.findViewById(R.id.item_about).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new About());
			}
		});
		layout.findViewById(R.id.btn_logout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogConfirmLogout();
			}
		});

		//================ off car order
		tbtnOffCar = (ToggleButton)layout.findViewById(R.id.tbtn_offcar_order);
		// Initial state comes from the cached preference; TaskState later overwrites it with the
		// server's value.
		tbtnOffCar.setChecked(activity.prefs.getBoolean("settings_offcar_enabled", false));
		tbtnOffCar.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Enabling off-car duty needs a stored phone number, which OffCarOrder collects.
				String offCarPhoneNum = activity.prefs.getString("settings_offcar_phone_num", "");

				// Without a number, the OffCarOrder screen opens and the switch is put back to its
				// previous state.
				if(TextUtils.isEmpty(offCarPhoneNum)){
					activity.addFragment(new OffCarOrder());
					buttonView.setChecked(!isChecked);
				}else{
					boolean offCarEnabled = activity.prefs.getBoolean("settings_offcar_enabled", false);

					// Sends a request only when the new switch state differs from the stored flag.
					// Example: stored false and the user checks it gives true ^ false = true, so
					// the request goes out with isOn=1. When code sets the switch to match the
					// stored flag, the XOR is false and nothing is sent.
					if(isChecked ^ offCarEnabled){
						if(mTaskSetDriverDutyState!=null){
							mTaskSetDriverDutyState.cancel(true);
							mTaskSetDriverDutyState = null;
						}

						// The task's two parameters are the duty type and 1 for on or 0 for off.
						mTaskSetDriverDutyState = new TaskSetDriverDutyState();
						mTaskSetDriverDutyState.execute(
								OFFCAR_ORDER,
								isChecked?1:0
						);
					}
				}
			}
		});
		//================return
		tbtnReturn = (ToggleButton)layout.findViewById(R.id.tbtn_return);
		tbtnReturn.setChecked(activity.prefs.getBoolean("settings_return_enabled", false));
		tbtnReturn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String returnAddr = activity.prefs.getString("settings_return_addr", "");

				if(TextUtils.isEmpty(returnAddr)){
					activity.addFragment(new ReturnOrder());
					buttonView.setChecked(!isChecked);
				}else{
					boolean returnEnabled = activity.prefs.getBoolean("settings_return_enabled", false);

					if(isChecked ^ returnEnabled){
						if(mTaskSetDriverDutyState!=null){
							mTaskSetDriverDutyState.cancel(true);
							mTaskSetDriverDutyState = null;
						}

						mTaskSetDriverDutyState = new TaskSetDriverDutyState();
						mTaskSetDriverDutyState.execute(
								RETURN_ORDER,
								isChecked?1:0
						);
					}
				}
			}
		});

		tbtnChangeShifts = (ToggleButton)layout.findViewById(R.id.tbtn_change_shifts);
		tbtnChangeShifts.setChecked(activity.prefs.getBoolean("settings_change_shifts_enabled", false));
		tbtnChangeShifts.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Change-shift duty requires a stored change-shift address; with none, a toast
				// asks for the shift settings to be filled in first and the switch reverts.
				String changeShiftsAddr = activity.prefs.getString("settings_change_shifts_addr", "");

				if(TextUtils.isEmpty(changeShiftsAddr)){
					Utils.toast(activity,
							"请首先设置换班地点、换班时间和提前时间！",
							Toast.LENGTH_SHORT);
					buttonView.setChecked(!isChecked);
					return;
				}
				boolean chnageShiftsEnabled = activity.prefs.getBoolean("settings_change_shifts_enabled", false);

				// Same guard as the other switches: a request is made only when the switch state
				// and the stored flag differ.
				if(isChecked ^ chnageShiftsEnabled){
					if(mTaskSetDriverDutyState!=null){
						mTaskSetDriverDutyState.cancel(true);
						mTaskSetDriverDutyState = null;
					}

					mTaskSetDriverDutyState = new TaskSetDriverDutyState();
					mTaskSetDriverDutyState.execute(
							CHANGE_SHIFTS_ORDER,
							isChecked?1:0
					);
				}
			}
		});
		// Loads the server state for all three duties once per view creation; the switches were
		// first set from the cached preferences above.
		new TaskState().execute();

		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Tears down the dialogs and cancels the tasks held in fields so none is left running or
		// attached to the window after the fragment is destroyed.
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		if(mTaskSetDriverDutyState != null){
			mTaskSetDriverDutyState.cancel(true);
			mTaskSetDriverDutyState = null;
		}
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if(mTaskSetDriverRarelyDuty != null){
			mTaskSetDriverRarelyDuty.cancel(true);
			mTaskSetDriverRarelyDuty = null;
		}
		if(mTaskGetVersion != null){
			mTaskGetVersion.cancel(true);
			mTaskGetVersion = null;
		}
	}

	@SuppressLint("NewApi")
	private void showDialogCallService(){
		// From API 14 the dialog uses the dark device-default theme; older versions use the plain
		// builder.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			dialog = new AlertDialog.Builder(activity,AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		}else{
			dialog = new AlertDialog.Builder(activity).create(); 
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout,null);

		ImageButton ibtnClose = (ImageButton)layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView)layout.findViewById(R.id.tv_question);
		// The question names the app from its string resource.
		tvQuestion.setText("您要拨打"+getResources().getString(R.string.app_name)+"客服电话吗？");
		Button btnDialogCancel = (Button)layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button)layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Dismisses first, then dials the service number held in resources.
				Utils.call(activity, getResources().getString(R.string.service_number));
			}
		});

		dialog.setView(layout);
		dialog.show();
		// Width is set after show(), once the dialog window exists, to 60% of the screen width; a
		// 1080-pixel-wide screen gives a 648-pixel dialog, and the height wraps its content.
		dialog.getWindow().setLayout((int)(activity.mDisplayMetrics.widthPixels*0.6f),LayoutParams.WRAP_CONTENT);
	}

	private class TaskSetDriverDutyState extends AsyncTask<Integer, Integer, JSONObject>{
		@Override
		protected JSONObject doInBackground(Integer... params) {
			// Runs off the UI thread; params[0] is the duty type and params[1] is 1 for on or 0
			// for off, both placed straight into the query string.
			String driverId = activity.prefs.getString("driver_unique_code", "");
			final String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=SetDriverDutyState&driverId="
					+ driverId + "&dutyType=" + params[0] + "&isOn=" + params[1];

			JSONObject result = Utils.doHttpsGet(activity, url);
			try {
				// Tags the response with the requested type and state so onPostExecute can tell
				// which switch and preference it belongs to.
				result.put("type", params[0]);
				result.put("state", params[1] == 1?true:false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog can be cancelled, and cancelling it cancels whichever duty-state task the
			// field currently holds.
			mProgressDialog = ProgressDialog.show(
					activity,
					null,
					"正在设置，请稍候…",
					false
					, true,
					new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if(mTaskSetDriverDutyState!=null)
								mTaskSetDriverDutyState.cancel(true);
						}
					});
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			// Closes the shared progress dialog before looking at the result.
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			boolean enabled = false;
			int type = 0;
			String resultCode = null;

			try {
				enabled = result.getBoolean("state");
				type = result.getInt("type");

				// An empty or "server_error" result and "network_error" each show their own toast;
				// only "OK" stores the new state in the preference of the matching duty type.
				resultCode = result.getString("Result");
				if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
					Utils.toastServerError(activity);
				}else if(TextUtils.equals(resultCode, "network_error")){
					Utils.toastNetworkError(activity);
				}else if(TextUtils.equals(resultCode, "OK")){
					SharedPreferences.Editor edit = activity.prefs.edit();
					if(type == OFFCAR_ORDER){
						edit.putBoolean("settings_offcar_enabled", enabled);
					}else if(type == RETURN_ORDER){
						edit.putBoolean("settings_return_enabled", enabled);
					}else if(type == CHANGE_SHIFTS_ORDER){
						edit.putBoolean("settings_change_shifts_enabled", enabled);
					}
					edit.commit();
				}
				// Any result other than "OK" puts the switch back, so the switch matches the
				// preference that stayed unchanged.
				if(!TextUtils.equals(resultCode, "OK")){
					turnBack(type, enabled);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				turnBack(type, enabled);
			}
		}

		/** The switch of that type goes back to where it was before it was set to enabled. */
		private void turnBack(int type, boolean enabled){
			// The reverted value equals the stored flag, so when the switch listener fires again
			// its XOR check is false and no new request is sent.
			if(type == OFFCAR_ORDER){
				tbtnOffCar.setChecked(!enabled);
			}else if(type == RETURN_ORDER){
				tbtnReturn.setChecked(!enabled);
			}else if(type == CHANGE_SHIFTS_ORDER){
				tbtnChangeShifts.setChecked(!enabled);
			}
		}
	}

	/**
	 * Public entry point that starts the detail request for a duty type, cancelling any earlier
	 * one so only one runs at a time.
	 */
	public void runTaskSetDriverRarelyDuty(int type){
		if(mTaskSetDriverRarelyDuty != null){
			mTaskSetDriverRarelyDuty.cancel(true);
			mTaskSetDriverRarelyDuty = null;
		}

		mTaskSetDriverRarelyDuty = new TaskSetDriverRarelyDuty();
		mTaskSetDriverRarelyDuty.execute(type);
	}

	private class TaskSetDriverRarelyDuty extends AsyncTask<Integer, Integer, JSONObject>{
		@Override
		protected JSONObject doInBackground(Integer... params) {
			// Gathers every detail setting from preferences, whatever the duty type; the server
			// receives all of them with each request.
			String driverId = activity.prefs.getString("driver_unique_code", "");
			String phoneNo = activity.prefs.getString("settings_offcar_phone_num", "");
			// The address is sent as name^latitude^longitude, the same caret-joined form that
			// TaskState splits when it reads DestinationAddr.
			String address = activity.prefs.getString("settings_return_addr", "")
					+"^"+activity.prefs.getString("settings_return_addr_latitude", "")
					+"^"+activity.prefs.getString("settings_return_addr_longitude", "");
			int radius = activity.prefs.getInt("settings_return_radius", 0);

			// For change shifts, the change-shift address and its coordinates replace the return
			// address in the same three-part form.
			if(params[0] == CHANGE_SHIFTS_ORDER){
				address = activity.prefs.getString("settings_change_shifts_addr", "")
						+"^"+activity.prefs.getString("settings_change_shifts_addr_latITUDE", "")
						+"^"+activity.prefs.getString("settings_change_shifts_addr_longitude", "");
			}

			try {
				// URL-encodes the caret-joined address and the phone number so that carets, spaces
				// and non-ASCII characters fit in the query string; the other values are appended
				// as they are.
				address = URLEncoder.encode(address, "utf-8");
				phoneNo = URLEncoder.encode(phoneNo, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Change time and lead time for shift changes, sent as changeTime and sliceTime.
			String changeTime = activity.prefs.getString("settings_change_shifts_time", "");
			String timeInAdvance = activity.prefs.getString("settings_change_shifts_time_in_advance", "");

			final String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=SetDriverRarelyDuty&driverId="
					+ driverId
					+ "&dutyType=" + params[0]
					+ "&phoneNo=" + phoneNo
					+ "&address=" + address
					+ "&radius=" + radius
					+ "&changeTime=" + changeTime
					+ "&sliceTime=" + timeInAdvance;

			JSONObject result = Utils.doHttpsGet(activity, url);
			try {
				result.put("type", params[0]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(
					activity,
					null,
					"正在设置，请稍候…",
					false
					, true,
					new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if(mTaskSetDriverRarelyDuty!=null)
								mTaskSetDriverRarelyDuty.cancel(true);
						}
					});
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			String resultCode = null;
			try {
				result.getInt("type");

				// Result codes are handled as in the duty-state task, but nothing is reverted here
				// and no preference is written.
				resultCode = result.getString("Result");
				if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
					Utils.toastServerError(activity);
				}else if(TextUtils.equals(resultCode, "network_error")){
					Utils.toastNetworkError(activity);
				}else if(TextUtils.equals(resultCode, "OK")){
					Utils.toast(activity,
							"设置成功！",
							Toast.LENGTH_SHORT);

					// On success the top fragment, the screen that started this request, is
					// closed.
					activity.removeTopFragment();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	@SuppressLint("NewApi")
	private void showDialogConfirmLogout(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			dialog = new AlertDialog.Builder(activity,AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		}else{
			dialog = new AlertDialog.Builder(activity).create(); 
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout,null);

		ImageButton ibtnClose = (ImageButton)layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView)layout.findViewById(R.id.tv_question);
		tvQuestion.setText("您确定要退出当前账号？");
		Button btnDialogCancel = (Button)layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button)layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout order: close the dialog, log the activity out, clear the stacked menu
				// fragments, then replace the content with the login screen.
				dialog.dismiss();

				activity.logout();
				activity.clearMenuFragments();
				activity.replaceFragment(new Login());
			}
		});

		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int)(activity.mDisplayMetrics.widthPixels*0.6f),LayoutParams.WRAP_CONTENT);
	}

	private class TaskGetVersion extends AsyncTask<Integer,Integer,JSONObject>{
		@Override
		protected JSONObject doInBackground(Integer... arg0) {
			// Publishing progress runs onProgressUpdate on the UI thread, which opens the progress
			// dialog before the request starts.
			publishProgress(1);

			final String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=User&action=GetVesionNow&platform=0&productType=2";
			return Utils.doHttpsGet(activity, url);
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(
					activity,
					null,
					"正在检查更新，请稍候…",
					false
					, true,
					new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if(mTaskGetVersion!=null)
								mTaskGetVersion.cancel(true);
						}
					});
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			String resultCode = null;
			try {
				// On "OK" the Msg object gives the server's version name, introduction text,
				// download URL and file size.
				resultCode = result.getString("Result");
				if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
					Utils.toastServerError(activity);
				}else if(TextUtils.equals(resultCode, "network_error")){
					Utils.toastNetworkError(activity);
				}else if(TextUtils.equals(resultCode, "OK")){
					JSONObject msg = result.getJSONObject("Msg");
					String newVersionName = msg.getString("VersionNo");
					String intro = msg.getString("Introductions");
					String downloadURL = msg.getString("DownloadHttp");
					String fileSize = msg.getString("FileSize");

					PackageInfo info = Utils.getPackageInfo(activity);
					String versionName = info.versionName;// 版本名

					// Any difference in version name, not only a higher one, opens the upgrade
					// dialog. Example: installed "1.2" and server "1.3" show the dialog; equal
					// names show the up-to-date toast.
					if(!TextUtils.equals(versionName,newVersionName)){
						showDialogUpgrade(newVersionName,intro,fileSize,downloadURL);
					}else{
						Utils.toast(activity, "已是最新版", Toast.LENGTH_LONG);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	@SuppressLint("NewApi")
	private void showDialogUpgrade(String newVersionName,String intro,String fileSize,final String downloadURL){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			dialog = new AlertDialog.Builder(activity,AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		}else{
			dialog = new AlertDialog.Builder(activity).create(); 
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout_upgrade,null);
		final LinearLayout layout1 = (LinearLayout)layout.findViewById(R.id.layout_1);
		final LinearLayout layout2 = (LinearLayout)layout.findViewById(R.id.layout_2);
		ImageButton ibtnClose = (ImageButton)layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvNewVersionName = (TextView)layout.findViewById(R.id.tv_version_name);
		tvNewVersionName.setText(newVersionName);
		TextView tvFileSize = (TextView)layout.findViewById(R.id.tv_file_size);
		tvFileSize.setText(fileSize);
		TextView tvQuestion = (TextView)layout.findViewById(R.id.tv_question);
		tvQuestion.setText(intro);

		Button btnDialogCancel = (Button)layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btnDialogEnter = (Button)layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting the download swaps the details panel for the progress panel.
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.VISIBLE);

				// The download runs on a new thread, so the click handler returns at once.
				new Thread(){
					public void run() {
						// The APK goes into the app's external files directory as driver.apk, the
						// same path later handed to the installer.
						final File dir = activity.getApplicationContext().getExternalFilesDir(null);
						// Stops a download left from an earlier attempt before creating a new one
						// for the same file.
						if (loader != null) {
							loader.exit();
							loader = null;
						}
						loader = new FileDownloader(activity, downloadURL, dir, "driver"+".apk", 1);
						loader.download(new DownloadProgressListener() {
							@Override
							public void onDownloadSize(long currentSize) {
								log("onDownloadSize("+currentSize+")");
								// Progress is a whole percentage of the total size reported by the
								// loader.
								int fileSize = loader.getFileSize();
								log("fileSize:"+fileSize);
								// Because currentSize is a long, 100 * currentSize is computed in
								// long arithmetic; 2,500,000 of 5,000,000 bytes gives 50.
								int progress = (int)(100 * currentSize / fileSize);

								// When every byte has arrived, the upgrade dialog is closed and
								// installation starts from the saved file.
								if (currentSize == fileSize) {
									if(dialog != null){
										dialog.dismiss();
										dialog = null;
									}
									Utils.showInstall(activity, dir.getAbsolutePath() + File.separator + "driver"+".apk");
								}

								// Progress goes through mHandler, so the progress bar and text are
								// updated on the handler's thread rather than on the download
								// thread.
								Message msg = mHandler.obtainMessage(WHAT_UPGRADE_PROGRESS);
								msg.arg1 = progress;
								msg.sendToTarget();
							}
							@Override
							public void onDownloadingInterrupted() {
								// After a failed start or an interruption, the loader is stopped,
								// a failure toast is shown and the details panel is restored so
								// the user can try again.
								if (loader != null) {
									loader.exit();
								}
								Utils.toast(activity, "下载失败！", Toast.LENGTH_SHORT);
								layout1.setVisibility(View.VISIBLE);
								layout2.setVisibility(View.GONE);
							}
							@Override
							public void onDownloadStartError() {
								if (loader != null) {
									loader.exit();
								}
								Utils.toast(activity, "下载失败！", Toast.LENGTH_SHORT);
								layout1.setVisibility(View.VISIBLE);
								layout2.setVisibility(View.GONE);
							}
						});
					};
				}.start();
			}
		});

		progressBarUpgrade = (ProgressBar)layout.findViewById(R.id.progressBar_upgrade);
		tvUpgradeProgress = (TextView)layout.findViewById(R.id.tv_upgrade_progress);
		btnUpgradeCancel = (Button)layout.findViewById(R.id.btn_cancel2);
		// Cancelling a download stops the loader, restores the first panel and closes the dialog.
		btnUpgradeCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loader != null) {
					loader.exit();
				}
				
				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.GONE);
				dialog.dismiss();
			}
		});

		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int)(activity.mDisplayMetrics.widthPixels*0.6f),LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Message code for upgrade-progress updates; arg1 carries the percentage from 0 to 100.
	 */
	private final int WHAT_UPGRADE_PROGRESS = 101;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_UPGRADE_PROGRESS:
				int progress = msg.arg1;

				// The progress views are set only once the upgrade dialog has been built, hence
				// the null checks.
				if(tvUpgradeProgress!=null)
					tvUpgradeProgress.setText(progress+"%");
				if(progressBarUpgrade!=null)
					progressBarUpgrade.setProgress(progress);

				break;

			default:
				break;
			}
		};
	};

	/**
	 * Loads every duty's stored state and details from the server into preferences, then makes the
	 * switches match.
	 */
	private class TaskState extends AsyncTask<Integer,Integer,JSONObject>{
		@Override
		protected JSONObject doInBackground(Integer... arg0) {
			// Opens the progress dialog on the UI thread before the request.
			publishProgress(1);

			String driverId = activity.prefs.getString("driver_unique_code", "");
			String companyId = activity.prefs.getString("register_company_id", "");

			final String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=GetRarelyDutyStateAll&driverID="
					+ driverId + "&companyID=" + companyId;
			JSONObject result = Utils.doHttpsGet(activity,url);

			// Msg holds up to three arrays: info0 for off-car, info1 for return and info2 for
			// change shifts; only the first element of each is used.
			JSONObject msg = null;
			try {
				msg = result.getJSONObject("Msg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONArray info0;
			JSONObject o0;
			JSONArray info1;
			JSONObject o1;
			JSONArray info2;
			JSONObject o2;
			try {
				// All changes go into one editor and are committed together; an exception in any
				// branch skips the commit, so none of this run's values are stored.
				SharedPreferences.Editor edit = activity.prefs.edit();

				// Off-car data gives the phone number and an IsOn flag, where any non-zero value
				// means enabled.
				if(msg.has("info0")){
					info0 = msg.getJSONArray("info0");
					if(info0!=null && info0.length()>0){
						o0 = info0.getJSONObject(0);
						String phoneNo = o0.getString("MobilePhone");
						edit.putString("settings_offcar_phone_num", phoneNo);
						edit.putBoolean("settings_offcar_enabled",o0.getInt("IsOn")==0?false:true);
					}
				}
				if(msg.has("info1")){
					info1 = msg.getJSONArray("info1");
					if(info1!=null && info1.length()>0){
						o1 = info1.getJSONObject(0);
						edit.putBoolean("settings_return_enabled",o1.getInt("IsOn")==0?false:true);
						String destinationAddr = o1.getString("DestinationAddr");
						// DestinationAddr is split on a literal caret, which must be escaped
						// because ^ is a regex anchor; "Station^39.9^116.4" gives the name
						// "Station", latitude "39.9" and longitude "116.4".
						String returnAddr = destinationAddr.split("\\^")[0];
						String latitude="",longitude="";
						// Coordinates are read only when there are more than two parts; with just
						// "Station" both stay empty strings.
						if(destinationAddr.split("\\^").length > 2){
							latitude = destinationAddr.split("\\^")[1];
							latitude = TextUtils.isEmpty(latitude)?"":latitude;
							longitude = destinationAddr.split("\\^")[2];
							longitude = TextUtils.isEmpty(longitude)?"":longitude;
						}
						// Search radius is stored as an int and sent back unchanged by
						// TaskSetDriverRarelyDuty.
						int returnRadius = o1.getInt("SearchRadius");

						edit.putString("settings_return_addr", returnAddr);
						edit.putString("settings_return_addr_latitude", latitude);
						edit.putString("settings_return_addr_longitude", longitude);
						edit.putInt("settings_return_radius", returnRadius);
					}
				}
				if(msg.has("info2")){
					info2 = msg.getJSONArray("info2");
					if(info2!=null && info2.length()>0){
						o2 = info2.getJSONObject(0);
						edit.putBoolean("settings_change_shifts_enabled",o2.getInt("IsOn")==0?false:true);
					}
				}

				// A single commit writes every field gathered above.
				edit.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}

            return result;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(
					activity,
					null,
					"正在获取设置信息，请稍候…",
					false
					, true,
					new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// No field holds this task, so the cancel listener cancels it through
							// its outer instance.
							TaskState.this.cancel(true);
						}
					});
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Only an "OK" result copies the freshly stored flags onto the switches; each listener
			// then sees the switch equal to its preference and sends no request.
			if (TextUtils.equals(resultCode, "OK")) {
				tbtnOffCar.setChecked(activity.prefs.getBoolean("settings_offcar_enabled", false));
				tbtnReturn.setChecked(activity.prefs.getBoolean("settings_return_enabled", false));
				tbtnChangeShifts.setChecked(activity.prefs.getBoolean("settings_change_shifts_enabled", false));
			}else{
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Debug log tagged with this class's simple name; used for the download progress traces.
	 */
	private void log(String msg){
		Log.d(getClass().getSimpleName(),msg);
	}
}
