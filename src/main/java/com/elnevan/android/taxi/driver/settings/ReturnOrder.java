/*
 * Lets the driver choose and save a return address with a search radius. On creation it reads the
 * saved coordinates from preferences and starts location; a location fix is reverse-geocoded to
 * fill thisCity. Typing in etAddr posts a message whose handler asks for suggestions in that city,
 * and the results fill the suggestion list. Picking a suggestion clears mLatLng and geocodes the
 * address, and a successful result sets mLatLng again. Save needs valid text and a non-null
 * mLatLng, writes both to preferences, then starts the settings fragment's task.
 */
package com.elnevan.android.taxi.driver.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Addr;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewEditTextSuggestion;

import java.util.ArrayList;
import java.util.Timer;

public class ReturnOrder extends Fragment {
	
	/**
	 * Message code that the text-change listener posts and mHandler handles.
	 */
	private static final int WHAT_AUTO_SUGGEST=101;

	private ActivityMain activity;
	/**
	 * Looked up by tag in onCreate; the save button calls its task after writing preferences.
	 */
	private Settings settingsFragment = null;

	private Timer mTimer = new Timer();
	private ViewEditTextSuggestion etAddr;// 带显示建议的输入编辑框

	public LocationClient mLocationClient = null;
	public BDLocationListener bdLocationListener = new MyLocationListener();

	// 地址解析
	private GeoCoder mGeoCoder = GeoCoder.newInstance();
	/**
	 * City that scopes both suggestion and geocode requests; while it is empty, typing and picking
	 * suggestions send no request.
	 */
	public String thisCity = null;
	
	// 建议搜索
	private SuggestionSearch mSuggestionSearch = SuggestionSearch.newInstance();

	/**
	 * Turns each suggestion into an Addr of city, district and key and hands the list to etAddr; a
	 * null result or null suggestion list clears the list instead.
	 */
	OnGetSuggestionResultListener suggestionListener = new OnGetSuggestionResultListener() {

		@Override
		public void onGetSuggestionResult(SuggestionResult res) {
			log("SUGGESTION_RESULT...onGetSuggestionResult(" + res + ")");
			// The do/while(false) block lets break jump to the clearing step, while return skips
			// it.
			do {
				if (res == null || res.getAllSuggestions() == null)
					break;

				if (etAddr != null) {
					ArrayList<Addr> listAddr = new ArrayList<>();
					for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
						log("-->" + info.city + ", " + info.district + ", " + info.key);
						listAddr.add(new Addr(info.city, info.district, info.key));
					}

					etAddr.setSuggestions(listAddr);
				}
				return;
			} while (false);

			etAddr.setSuggestions(null);
		}
	};
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the fragment, so text
	 * changes are handled there.
	 */
	private Handler mHandler=new Handler() {
		public void handleMessage(Message msg) {
			
			log("handleMessage(" + msg + ")");
			switch (msg.what) {
			case WHAT_AUTO_SUGGEST:
				String keyword = (String) msg.obj;
				do {
					// For example, typing before the first reverse geocode arrives (thisCity still
					// null) sends no request.
					if (TextUtils.isEmpty(keyword) || TextUtils.isEmpty(thisCity))
						break;
					
					mSuggestionSearch.requestSuggestion((new SuggestionSearchOption())
							.keyword(keyword).city(thisCity));
					// Shows a loading state until suggestionListener replaces the list.
					etAddr.setLoading();
				} while (false);

				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * Coordinates of the return address; null means a geocode is pending, and that blocks saving.
	 */
	private LatLng mLatLng;
	
	// 地址解析回调
	OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {
		
		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
			log("GEOCODER...onGetGeoCodeResult(" + result + ")");			
			// On failure mLatLng keeps its value, which is null after a suggestion click, so
			// saving stays blocked until a later geocode succeeds.
			if (result == null || result.error!=SearchResult.ERRORNO.NO_ERROR) {
				Utils.toast(activity, "无效地址，请尝试输入具体一点！", Toast.LENGTH_LONG);
				return;
			} 
			
			mLatLng = result.getLocation();
		}
		
		// 反地址解析回调
		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			log("GEOCODER...onGetReverseGeoCodeResult(" + result + ")");
			do {
				if (result == null || result.error!=SearchResult.ERRORNO.NO_ERROR) {
					break;
				}

				ReverseGeoCodeResult.AddressComponent addrDetail = result.getAddressDetail();
				// Overwrites any city taken from the service in onCreate.
				thisCity = addrDetail.city;
				Utils.toast(activity, "定位成功，当前城市：" + thisCity, Toast.LENGTH_LONG);
				return;
			} while (false);
			
			Utils.toast(activity, "定位失败！请稍候重试！", Toast.LENGTH_LONG);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (ActivityMain) getActivity();
		// Assumes the host is ActivityMain and that the settings fragment was added with its class
		// name as tag.
		settingsFragment = (Settings) getFragmentManager().findFragmentByTag(Settings.class.getName());

		// 尝试获取thisCity
		if (activity.mBound) {
			thisCity = activity.mService.getThisCity();
		}
		
		String latitude = activity.prefs.getString("settings_return_addr_latitude", "0");
		String longitude = activity.prefs.getString("settings_return_addr_longitude", "0");
		// With nothing stored, both default strings "0" give the point (0.0, 0.0), which is
		// non-null, so saving is not blocked by mLatLng.
		mLatLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
		
		// 定位初始化
		mLocationClient = new LocationClient(activity.getApplicationContext());
		mLocationClient.registerLocationListener(bdLocationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// Requests bd09ll coordinates; each fix goes to MyLocationListener.
		option.setCoorType("bd09ll");
		option.setProdName(getResources().getString(R.string.app_name));
		mLocationClient.setLocOption(option);

		startLocating();

		// 初始化建议搜索模块，注册搜索事件监听
		mSuggestionSearch.setOnGetSuggestionResultListener(suggestionListener);
		mGeoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
	}

	private void startLocating() {
		mLocationClient.start();
		Utils.toast(activity, "正在定位，请稍候…", Toast.LENGTH_SHORT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.settings_return, container, false);

		// 获取以前缓存
		String returnAddr = activity.prefs.getString("settings_return_addr", "");

		// 带显示推荐的输入编辑框
		etAddr = (ViewEditTextSuggestion) layout.findViewById(R.id.et_addr);
		// Every text change posts one suggestion request carrying the whole current text.
		etAddr.addOnTextChangedListener(new ViewEditTextSuggestion.OnTextChangedListener() {

			@Override
			public void onTextChanged(Editable s) {
				String keywords = s.toString();
				Message msg = mHandler.obtainMessage(WHAT_AUTO_SUGGEST, keywords);
				msg.sendToTarget();
			}
		});
		// 点击了某项建议
		etAddr.addOnSuggestionClickListener(new ViewEditTextSuggestion.OnSuggestionClickListener() {

			@Override
			public void OnSuggestionClick(Addr addr) {
				// Clearing first makes save wait for this suggestion's own geocode rather than
				// reuse older coordinates.
				mLatLng = null;
				do {
					if (TextUtils.isEmpty(thisCity))
						break;

					// The query joins district and key with no separator, scoped to thisCity.
					mGeoCoder.geocode((new GeoCodeOption()).city(thisCity).address(addr.district + addr.key));
					return;
				} while (false);
			}
		});

		// 初始化
		log("==============" + returnAddr);
		// Marks the text valid only when an address was stored, so an unchanged saved address can
		// be saved again with its stored coordinates.
		etAddr.setText(Utils.formatString2Addr(returnAddr));
		if (!TextUtils.isEmpty(returnAddr)) {
			etAddr.setTextValid(true);
		}

		SeekBar sbRadius = (SeekBar) layout.findViewById(R.id.seekBar1);
		// Radius is stored as the raw SeekBar progress, default 0.
		int seekBarProgress = activity.prefs.getInt("settings_return_radius", 0);
		sbRadius.setProgress(seekBarProgress);
		sbRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});
		
		// 保存返程地址
		layout.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				do {
					// Text validity is checked before the coordinate check, so an invalid address
					// gets that message first.
					if (!etAddr.isTextValid()){
						Utils.toast(activity, "请输入有效的返程地址！", Toast.LENGTH_SHORT);
						break;
					}
					if (mLatLng==null){
						Utils.toast(activity, "正在解析地址坐标，请稍候", Toast.LENGTH_SHORT);
						break;
					}
					
					// The saved address comes from the view's tag, not its visible text.
					String addr = (String) etAddr.getTag();
					SharedPreferences.Editor edit=activity.prefs.edit();
					edit.putString("settings_return_addr", addr);
					edit.putString("settings_return_addr_latitude", mLatLng.latitude+"");
					edit.putString("settings_return_addr_longitude", mLatLng.longitude+"");
					edit.putInt("settings_return_radius", sbRadius.getProgress());
					// commit writes synchronously, so the values are stored before the settings
					// task runs.
					edit.commit();
					
					// 执行设置
					settingsFragment.runTaskSetDriverRarelyDuty(settingsFragment.RETURN_ORDER);

					return;
				} while (false);
			}
		});

		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases both search objects and stops location updates.
		mSuggestionSearch.destroy();
		mGeoCoder.destroy();
		mLocationClient.stop();
		// Nulling the timer after cancelling makes the block skip if it runs again.
		do {
			if (mTimer == null)
				break;

			mTimer.cancel();
			mTimer = null;
		} while (false);
	}

	/**
	 * 实现定位监听器，接收定位结果。
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			log("LOCATION...onReceiveLocation(+location+)");

			// 定位失败，关闭本页面
			if (location == null) {
				Utils.toast(activity, "定位失败！请稍候重试！", Toast.LENGTH_LONG);
				activity.removeFragment(ReturnOrder.this);
				return;
			}

			// 定位成功则进行地址解析
			do {
				if (!(location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation))
					break;

				mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(location.getLatitude(), location.getLongitude())));
				return;
			} while (false);
		}
	}

	/**
	 * Logs at error level, tagged with the runtime class's simple name.
	 */
	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}
}
