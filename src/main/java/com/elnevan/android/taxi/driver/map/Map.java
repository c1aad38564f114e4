/*
 * Centres the Baidu map on the driver. showLocation takes the bound service's current location or,
 * failing that, the coordinates saved in ActivityMain's preferences, and moves the my-location
 * marker and the camera there. It runs once when the view is built, and again on each
 * action_location_received broadcast, which is received only between onResume and onPause.
 * onResume also asks a bound service to start locating, and the map view's lifecycle calls are
 * forwarded from the fragment's.
 */
package com.elnevan.android.taxi.driver.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;

/**
 * 地图导航：地图以司机当前位置为中心
 */
public class Map extends Fragment {
	private ActivityMain activity;
	private MapView mMapView;
	private BaiduMap mBaiduMap;

	/**
	 * Created with the fragment and reused, so each onResume registration is matched by the
	 * unregistration in onPause.
	 */
	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showLocation();
		}
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.map, container, false);
		mMapView = (MapView) layout.findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		// Turns on the my-location layer that setMyLocationData in showLocation feeds.
		mBaiduMap.setMyLocationEnabled(true);
		showLocation();
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
		activity.registerReceiver(locationReceiver, new IntentFilter("action_location_received"));
		// When the activity has not bound the service yet, no locating is started from here.
		if (activity.mBound) {
			activity.mService.startLocating(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
		activity.unregisterReceiver(locationReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	/**
	 * 把地图移到司机的位置：服务定位到的位置，或上次保存的位置
	 */
	private void showLocation() {
		// When the service is unbound or has no fix yet, the saved preferences are used; if either
		// stored string is empty the method returns and the map stays where it was.
		BDLocation location = activity.mBound ? activity.mService.getCurrentlocation() : null;
		double latitude;
		double longitude;
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		} else {
			String lastLatitude = activity.prefs.getString("location_last_latitude", "");
			String lastLongitude = activity.prefs.getString("location_last_longtitude", "");
			if (TextUtils.isEmpty(lastLatitude) || TextUtils.isEmpty(lastLongitude)) {
				return;
			}
			// parseDouble throws NumberFormatException if a stored value is not a number.
			latitude = Double.parseDouble(lastLatitude);
			longitude = Double.parseDouble(lastLongitude);
		}
		// Accuracy and direction are fixed at 0, so only the position carries information.
		mBaiduMap.setMyLocationData(new MyLocationData.Builder().accuracy(0).direction(0)
				.latitude(latitude).longitude(longitude).build());
		// Zoom 16 is a fixed scale, and the camera animates to the position instead of jumping.
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(
				new MapStatus.Builder().target(new LatLng(latitude, longitude)).zoom(16).build()));
	}
}
