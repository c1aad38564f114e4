/*
 * Lets the driver set a shift-change address, a change time and a lead time, saves them to shared
 * preferences and then asks the Settings fragment to apply the shift-change order setting.
 * onCreate starts a location fix. The fix is reverse-geocoded to set thisCity. Typed text goes
 * through mHandler to a suggestion search limited to thisCity. Picking a suggestion clears mLatLng
 * and forward-geocodes it to fill mLatLng again. Save is refused while mLatLng is null, so
 * thisCity and mLatLng are the shared state that gates searching and saving.
 */
package com.elnevan.android.taxi.driver.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult.ERRORNO;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult.AddressComponent;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionResult.SuggestionInfo;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Addr;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewEditText;
import com.elnevan.android.taxi.driver.driver_utils.ViewEditTextSuggestion;
import com.elnevan.android.taxi.driver.driver_utils.ViewEditTextSuggestion.OnSuggestionClickListener;
import com.elnevan.android.taxi.driver.driver_utils.ViewEditTextSuggestion.OnTextChangedListener;

import java.util.ArrayList;
import java.util.Timer;

public class ChangeShiftsOrder extends Fragment{
	
	/**
	 * Host activity; supplies prefs, the bound service and fragment removal.
	 */
	private ActivityMain activity;
	
	/**
	 * Address field whose tag, not its text, is the value that gets saved.
	 */
	private ViewEditTextSuggestion etAddr;
	private EditText etTime;
	
	/**
	 * Target of the apply call after a successful save.
	 */
	private Settings settingsFragment = null;
	
	/**
	 * Lead time used when none has been saved yet.
	 */
	private final String DEFAULT_TIME_IN_ADVANCE = "25";
	/**
	 * Default change time; it must stay in "HH:mm" form because showDialogTimePicker splits on
	 * ":".
	 */
	private final String DEFAULT_CHANGE_SHIFT_TIME = "17:20";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = (ActivityMain)getActivity();
		
		// Found by its class-name tag, so the Settings fragment must have been added under that
		// tag.
		settingsFragment = (Settings)getFragmentManager().findFragmentByTag(Settings.class.getName());
		
		// Seeds the city from the service only when bound; otherwise thisCity stays null until a
		// reverse geocode succeeds, and suggestions and geocoding are skipped until then.
		if(activity.mBound){
			thisCity = activity.mService.getThisCity();
		}
		
		String latituteStr = activity.prefs.getString("settings_change_shifts_addr_latITUDE", "0");
		String longitudeStr = activity.prefs.getString("settings_change_shifts_addr_longitude", "0");
		// With nothing saved, both defaults are "0", so mLatLng starts as (0, 0) rather than null,
		// and Save is not blocked before a suggestion is picked.
		mLatLng = new LatLng(Double.parseDouble(latituteStr), Double.parseDouble(longitudeStr));
		//初始化定位
		mLocationClient = new LocationClient(activity.getApplicationContext());
		// The listener is registered before start() so the first fix reaches MyLocationListener.
		mLocationClient.registerLocationListener(bdLocationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// The bd09ll coordinates from the fix are passed straight to the reverse geocoder.
		option.setCoorType("bd09ll");
		option.setProdName(getResources().getString(R.string.app_name));
		mLocationClient.setLocOption(option);
		startLocating();
		
		//初始化联想词搜索
		mSuggestionSearch.setOnGetSuggestionResultListener(suggestionListener);
		//初始化地址分析
		mGeoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
	}
	
	/**
	 * 开始定位
	 */
	private void startLocating() {
		mLocationClient.start();
		Utils.toast(activity, "正在定位，请稍候…", Toast.LENGTH_SHORT);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Releases both search objects and stops location updates so no callback reaches the
		// destroyed fragment.
		mSuggestionSearch.destroy();
		mGeoCoder.destroy();
		mLocationClient.stop();

		// Cancelled and nulled so a second pass through here skips it.
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		
		// The picker dialog is dismissed here because it would otherwise outlive the fragment.
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings_change_shifts, container, false);
		
		etAddr = (ViewEditTextSuggestion)v.findViewById(R.id.et_addr);
		// Each edit posts the keyword to mHandler, which runs the suggestion search.
		etAddr.addOnTextChangedListener(new OnTextChangedListener() {
			@Override
			public void onTextChanged(Editable s) {
				String keywords = s.toString();
				Message msg = mHandler.obtainMessage(WHAT_AUTO_SUGGEST, keywords);
				msg.sendToTarget();
			}
		});
		etAddr.addOnSuggestionClickListener(new OnSuggestionClickListener() {
			@Override
			public void OnSuggestionClick(Addr addr) {
				// Clearing the coordinates makes Save wait for the new geocode. If thisCity is
				// unknown, no geocode is sent and mLatLng stays null, so Save keeps showing the
				// "resolving" toast.
				mLatLng = null;
				if(!TextUtils.isEmpty(thisCity)){
					mGeoCoder.geocode(new GeoCodeOption().city(thisCity).address(addr.district + addr.key));
				}
			}
		});
		// The stored address is formatted for display, and a non-empty one is marked valid.
		String addr = activity.prefs.getString("settings_change_shifts_addr", "");
		etAddr.setText(Utils.formatString2Addr(addr));
		if(!TextUtils.isEmpty(addr)){
			etAddr.setTextValid(true);
		}
		
		etTime = (EditText)v.findViewById(R.id.et_time);
		String changeShiftTime = activity.prefs.getString("settings_change_shifts_time", DEFAULT_CHANGE_SHIFT_TIME);
		etTime.setText(changeShiftTime);
		// Not focusable, so no keyboard opens. The touch listener opens the picker on ACTION_DOWN
		// and returns true to consume every event.
		etTime.setFocusable(false);
		etTime.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					showDialogTimePicker();
				}
				return true;
			}
		});
		
		final ViewEditText etTimeInAdvance = (ViewEditText)v.findViewById(R.id.et_time_in_advance);
		String timeInAdvance = activity.prefs.getString("settings_change_shifts_time_in_advance", DEFAULT_TIME_IN_ADVANCE);
		etTimeInAdvance.setText(timeInAdvance);
		
		v.findViewById(R.id.btn_save).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order: address tag, then lead time, then coordinates. Only when
				// all three pass is anything written.
				String addr = (String)etAddr.getTag();
				if(TextUtils.isEmpty(addr)){
					Utils.toast(activity, "请输入换班地点！", Toast.LENGTH_SHORT);
				}else{
					String timeInAdvance = etTimeInAdvance.getText().toString();
					if(TextUtils.isEmpty(timeInAdvance)){
						Utils.toast(activity, "请输入换班接单提前时间！", Toast.LENGTH_SHORT);
					} else if(mLatLng == null){
						Utils.toast(activity, "正在解析地址坐标，请稍候", Toast.LENGTH_SHORT);
					} else {
						Editor edit = activity.prefs.edit();
						edit.putString("settings_change_shifts_addr", addr);
						edit.putString("settings_change_shifts_addr_latITUDE", mLatLng.latitude + "");
						edit.putString("settings_change_shifts_addr_longitude", mLatLng.longitude + "");
						String changeShiftTime = etTime.getText().toString();
						edit.putString("settings_change_shifts_time", changeShiftTime);
						edit.putString("settings_change_shifts_time_in_advance", timeInAdvance);
						// commit() writes synchronously, so the preferences are stored before the
						// Settings fragment is asked to apply them.
						edit.commit();
						//更改接单设置
						settingsFragment.runTaskSetDriverRarelyDuty(settingsFragment.CHANGE_SHIFTS_ORDER);
					}
				}
			}
		});
		
		return v;
	}
	
	/**
	 * Kept as a field so onDestroy can dismiss it.
	 */
	private AlertDialog dialog;
	
	@SuppressLint("NewApi")
	private void showDialogTimePicker() {
		// Uses the dark device theme on API 14 and later, and the default builder below that.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		}else{
			dialog = new AlertDialog.Builder(activity).create();
		}
		View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_layout_time_picker, null);
		ImageButton ibtnClose = (ImageButton)dialogView.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final TimePicker tpTime = (TimePicker)dialogView.findViewById(R.id.timePicker);
		tpTime.setIs24HourView(true);
		// Expects "HH:mm". For example, "17:20" gives hour 17 and minute 20. The text only ever
		// comes from saved preferences, the default or this picker.
		String[] changeShiftTimeArray = etTime.getText().toString().split(":");
		String changeShiftHour = changeShiftTimeArray[0];
		String changeShiftMinute = changeShiftTimeArray[1];
		tpTime.setCurrentHour(Integer.parseInt(changeShiftHour));
		tpTime.setCurrentMinute(Integer.parseInt(changeShiftMinute));
		Button btnDialogCancel = (Button)dialogView.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button)dialogView.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Enter only updates etTime; nothing is stored until Save is pressed.
				dialog.dismiss();
				// Hour and minute are each formatted by Utils.format2Pos and joined with ":", so
				// the next split in this method still finds both parts.
				String changeShiftTime = Utils.format2Pos(tpTime.getCurrentHour()) + ":" + Utils.format2Pos(tpTime.getCurrentMinute());
				etTime.setText(changeShiftTime);
			}
		});
		dialog.setView(dialogView);
		dialog.show();
	}

	
	//--------------地址定位、检索相关---------------------------------------
	private static final int WHAT_AUTO_SUGGEST = 101;
	//定时器
	private Timer mTimer = new Timer();
	//定位客户端
	public LocationClient mLocationClient = null;
	/**
	 * Created with the fragment and registered in onCreate.
	 */
	public BDLocationListener bdLocationListener = new MyLocationListener();
	
	//经纬度
	private LatLng mLatLng;
	//地址解析
	private GeoCoder mGeoCoder = GeoCoder.newInstance();
	//联想词搜索
	private SuggestionSearch mSuggestionSearch = SuggestionSearch.newInstance();
	//当前城市
	public String thisCity = null;
	/**
	 * 联想词搜索结果监听器
	 */
	OnGetSuggestionResultListener suggestionListener = new OnGetSuggestionResultListener() {
		
		@Override
		public void onGetSuggestionResult(SuggestionResult res) {
			log("SUGGESTION_RESULT...onGetSuggestionResult("+res+")");
			
			// A missing result clears the list, so stale suggestions are not left showing.
			if(res == null || res.getAllSuggestions() == null){
				etAddr.setSuggestions(null);
				return;
			}
			if(etAddr != null){
				ArrayList<Addr> listAddr = new ArrayList<>();
				for(SuggestionInfo info : res.getAllSuggestions()){
					log("-->" + info.city + ", " + info.district + ", " + info.key);
					// The district and key kept here are concatenated later as the geocoding
					// query.
					listAddr.add(new Addr(info.city, info.district, info.key));
				}
				etAddr.setSuggestions(listAddr);
			}
		}
	};
	/**
	 * 地理编码搜索结果监听器
	 */
	OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {
		
		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
			log("GEOCODER...onGetGeoCodeResult("+result+")");
			
			// On failure mLatLng keeps the null set when the suggestion was picked, so Save stays
			// blocked until a valid address is chosen.
			if(result == null || result.error != ERRORNO.NO_ERROR){
				Utils.toast(activity, "无效地址，请尝试输入具体一点！", Toast.LENGTH_LONG);
				return;
			}
			//获取地址对应的坐标
			mLatLng = result.getLocation();
		}
		
		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			log("GEOCODER...onGetReverseGeoCodeResult("+result+")");
			// Success sets thisCity, which unlocks both suggestion search and geocoding.
			if(result != null && result.error == ERRORNO.NO_ERROR){
				AddressComponent addrDetail = result.getAddressDetail();
				thisCity = addrDetail.city;
				Utils.toast(activity, "定位成功，当前城市：" + thisCity, Toast.LENGTH_LONG);
			}else{
				Utils.toast(activity, "定位失败！请稍候重试！", Toast.LENGTH_LONG);
			}
		}
	};
	
	/**
	 * 联想词查找
	 */
	private Handler mHandler = new Handler() {
		// Runs on the thread that created the handler when the fragment was constructed.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case WHAT_AUTO_SUGGEST:	//联想词查找
				String keyword = (String)msg.obj;
				// Empty text or an unknown city sends no request.
				if(!TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(thisCity)){
					mSuggestionSearch.requestSuggestion(new SuggestionSearchOption().keyword(keyword).city(thisCity));
					// Shows the loading state after the request, until onGetSuggestionResult
					// supplies the list.
					etAddr.setLoading();
				}
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * 
	 * 定位监听类
	 *
	 */
	public class MyLocationListener implements BDLocationListener{
		@Override
		public void onReceiveLocation(BDLocation location) {
			log("LOCATION...onReceiveLocation(+location+)");
			
			// With no location at all, the fragment is removed, because nothing can be searched
			// without a city.
			if(location == null){
				Utils.toast(activity, "定位失败！请稍候重试！", Toast.LENGTH_LONG);
				activity.removeFragment(ChangeShiftsOrder.this);
				return ;
			}
			
			// Only GPS and network fixes are reverse-geocoded. Any other type is ignored without a
			// toast, leaving thisCity as it was.
			if(location.getLocType() == BDLocation.TypeGpsLocation
					|| location.getLocType() == BDLocation.TypeNetWorkLocation){
				mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(location.getLatitude(), location.getLongitude())));
			}
		}
	}
	//---------------地址定位、检索相关----------------------------------------
	
	private void log(String msg) {
		// Logs at error level, tagged with the runtime class's simple name.
		Log.e(getClass().getSimpleName(), msg);
	}
}
