/*
 * Shows a driving route between two points passed as intent extras. onCreate reads the start and
 * end coordinates and starts an asynchronous driving search. The listener later draws the first
 * returned route on the map view and shows its length in the text view. The search object and the
 * map view are both released in onDestroy.
 */
package com.elnevan.android.taxi.driver.map;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.elnevan.android.taxi.driver.R;

/**
 * 导航界面：显示导航给出的起点到终点的路线
 */
public class BNavigatorActivity extends Activity {
	private MapView mMapView;
	private RoutePlanSearch mRoutePlanSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigator);
		mMapView = (MapView) findViewById(R.id.bmapView);
		final TextView tvRoute = (TextView) findViewById(R.id.tv_route);
		// With no extras at all the bundle is null and the next line throws; a missing key reads
		// as 0.0.
		Bundle bundle = getIntent().getExtras();
		LatLng start = new LatLng(bundle.getDouble("start_latitude"), bundle.getDouble("start_longitude"));
		LatLng end = new LatLng(bundle.getDouble("end_latitude"), bundle.getDouble("end_longitude"));
		mRoutePlanSearch = RoutePlanSearch.newInstance();
		mRoutePlanSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
			@Override
			public void onGetWalkingRouteResult(WalkingRouteResult result) {
			}

			@Override
			public void onGetTransitRouteResult(TransitRouteResult result) {
			}

			@Override
			public void onGetDrivingRouteResult(DrivingRouteResult result) {
				// A null result or any error code ends here with the not-found text and nothing
				// drawn on the map.
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
					tvRoute.setText("未找到合适线路！");
					return;
				}
				// Only the first route line is used; its distance is in metres, so 12345 m shows
				// as 12.3 km through the division by 1000.0 and the %.1f format.
				DrivingRouteLine line = result.getRouteLines().get(0);
				DrivingRouteOverlay overlay = new DrivingRouteOverlay(mMapView.getMap());
				overlay.setData(line);
				overlay.addToMap();
				overlay.zoomToSpan();
				tvRoute.setText(String.format("导航中，全程约%.1f公里", line.getDistance() / 1000.0));
			}
		});
		mRoutePlanSearch.drivingSearch(new DrivingRoutePlanOption().from(PlanNode.withLocation(start))
				.to(PlanNode.withLocation(end)));
	}

	@Override
	protected void onDestroy() {
		mRoutePlanSearch.destroy();
		mMapView.onDestroy();
		super.onDestroy();
	}
}
