/*
 * Tests of the order map, navigation, calling the passenger, order voices, the map menu and the
 * on-duty weather. wonOrder and voiceOrder bring the app to an order's page: log in, go on duty,
 * have the centre push an order and wait for its page, with wonOrder also setting the GPS position
 * and winning the order. The route checks compare the end of the last drawn route with the
 * coordinates PlaceTable gives for the pick-up and destination names. Clicking pick-up moves the
 * order from the passenger to the destination, and the route and navigation target move with it.
 */
package com.elnevan.android.taxi.driver.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.AppTest;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MapTest extends AppTest {

	/**
	 * The GPS position used by the tests that set one.
	 */
	private static final double LAT = 22.5500;
	private static final double LNG = 114.1000;

	/**
	 * Looked up by the same names that are pushed in the orders, so a route's end can be matched
	 * to the pick-up or the destination.
	 */
	private final PlaceTable.Place pickUp = PlaceTable.find("深圳市", "市民中心");
	private final PlaceTable.Place destination = PlaceTable.find("深圳市", "东门");

	/** On duty where the GPS stands, with a real-time order grabbed and won. */
	private long wonOrder(String passengerPhone) {
		LocationClient.setStandInPosition(LAT, LNG);
		launch();
		login();
		goOnDuty();
		long id = centre.pushNewOrder(PHONE, 0, "市民中心", "东门", 1260, 0, 0, passengerPhone, false);
		waitFor("the order's page", () -> newOrderPage(id) != null, 15000);
		win(id);
		return id;
	}

	private BaiduMap map() {
		return ((MapView) view(R.id.bmapView)).getMap();
	}

	private DrivingRouteLine lastRoute() {
		List<DrivingRouteLine> lines = map().getRouteLines();
		// The newest route is the last one drawn; null until any route exists.
		return lines.isEmpty() ? null : lines.get(lines.size() - 1);
	}

	private void pickUpThePassenger() {
		click(R.id.btn_get_passenger);
		waitFor("passenger aboard", () -> view(R.id.btn_reach_destination).isShown(), 15000);
	}

	@Test
	public void orderMapShowsTheDriverTheRouteAndItsControls() {
		wonOrder("13900139000");
		click(R.id.iv_locate);
		// Waits until the map's own location is at the set position.
		waitFor("the driver on the map", () -> map().getMyLocationData() != null
				&& map().getMyLocationData().latitude == LAT, 15000);
		assertEquals(R.drawable.car_position, map().getLocationConfigeration().customMarker.getResourceId());
		// Allows 0.01 degrees between the map's centre and the driver.
		assertEquals(LAT, map().getMapStatus().target.latitude, 0.01);
		waitFor("the route to the passenger", () -> lastRoute() != null
				&& lastRoute().getEnd().latitude == pickUp.latitude, 15000);

		click(R.id.btn_drawer_up);
		assertEquals("下滑查看订单", text(R.id.tv_handler_hint));
		assertTrue(!view(R.id.layout_order_detail).isShown());
		click(R.id.btn_drawer_down);
		assertEquals("上滑查看地图", text(R.id.tv_handler_hint));
		click(R.id.iv_full_screen);
		assertEquals(View.GONE, view(R.id.layout_order_title).getVisibility());
		click(R.id.iv_full_screen);
		assertEquals(View.VISIBLE, view(R.id.layout_order_title).getVisibility());
		click(R.id.layout_zoom_bar);
		assertTrue(view(R.id.layout_2).isShown());
		click(R.id.layout_zoom_bar);
		assertTrue(view(R.id.layout_1).isShown());

		pickUpThePassenger();
		click(R.id.iv_locate);
		// After pick-up, a new route ends at the destination.
		waitFor("the route to the destination", () -> lastRoute().getEnd().latitude == destination.latitude, 15000);
	}

	@Test
	public void navigationGoesToThePassengerThenTheDestination() {
		wonOrder("13900139000");
		// Navigation needs the service's current location, so the test waits for one before
		// clicking.
		waitFor("a position", () -> activity.mService.getCurrentlocation() != null, 15000);
		click(R.id.btn_nav);
		assertTrue(top() instanceof BNavigatorActivity);
		Intent intent = top().getIntent();
		// The navigator receives start and end as intent extras: from the driver to the pick-up
		// now, and to the destination after pick-up.
		assertEquals(LAT, intent.getDoubleExtra("start_latitude", 0), 0.0001);
		assertEquals(pickUp.latitude, intent.getDoubleExtra("end_latitude", 0), 0.0001);
		waitFor("the route", () -> text(R.id.tv_route).startsWith("导航中，全程约"), 15000);
		// Closing the navigator returns to the order's page.
		top().finish();
		idle();

		pickUpThePassenger();
		click(R.id.btn_nav);
		assertEquals(destination.latitude, top().getIntent().getDoubleExtra("end_latitude", 0), 0.0001);
	}

	@Test
	public void callingThePassengerNeedsANumber() {
		long id = wonOrder("13900139007");
		click(R.id.btn_call_passenger);
		// The most recent intent sent to another app.
		Intent call = externalIntents.get(externalIntents.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900139007", call.getData().toString());

		// Cancelling the order and confirming removes its page before the second order is pushed.
		click(R.id.btn_cancel);
		click(R.id.btn_comfire_cancel);
		waitFor("the first order cancelled", () -> newOrderPage(id) == null, 15000);
		// An empty passenger phone gives the order no number to call, which the toast then
		// reports.
		long noNumber = centre.pushNewOrder(PHONE, 0, "科技园", "东门", 800, 0, 0, "", false);
		waitFor("the second order's page", () -> newOrderPage(noNumber) != null, 15000);
		win(noNumber);
		click(R.id.btn_call_passenger);
		assertEquals("未获取到乘客手机号码", latestToast());
	}

	@Test
	public void orderVoicePlaysAndPauses() {
		long id = voiceOrder();
		assertTrue(view(R.id.btn_order_play).isShown());
		String file = voiceFile(id);
		waitFor("the voice downloaded", () -> new File(file).exists(), 15000);
		click(R.id.btn_order_play);
		assertTrue(view(R.id.btn_order_pause).isShown());
		// Lets 300 ms of playback pass before the pause.
		skip(300);
		click(R.id.btn_order_pause);
		assertTrue(view(R.id.btn_order_play).isShown());
	}

	@Test
	public void orderVoiceThatCannotBeReadLeavesThePlayButton() {
		long id = voiceOrder();
		// the voice is not downloaded yet: the player cannot read its file
		ShadowMediaPlayer.addException(DataSource.toDataSource(voiceFile(id)), new IOException("no such file"));
		click(R.id.btn_order_play);
		assertTrue(view(R.id.btn_order_play).isShown());
		assertFalse(view(R.id.btn_order_pause).isShown());
	}

	/** On duty, a passenger orders with a voice message; waits for the order's page. */
	private long voiceOrder() {
		launch();
		login();
		goOnDuty();
		long id = centre.pushNewOrder(PHONE, 0, "市民中心", "东门", 1260, 0, 0, "13900139000", true);
		waitFor("the order's page", () -> newOrderPage(id) != null, 15000);
		return id;
	}

	/** Where the order's voice is kept on the device. */
	private String voiceFile(long orderId) {
		String url = newOrderPage(orderId).getNewOrder().getVoiceUrl();
		// The local file is the external path prefix plus the last segment of the voice URL; for
		// example, ".../v/7.amr" becomes prefix + "7.amr".
		return Utils.getExternalPathPrefix(activity) + url.substring(url.lastIndexOf('/') + 1);
	}

	@Test
	public void navigationWaitsForAPosition() {
		launch();
		login();
		goOnDuty();
		// No GPS position is set before launch here, so clicking navigate leaves ActivityMain on
		// top.
		win(pushOrder(0, "市民中心", "东门", 0));
		click(R.id.btn_nav);
		assertTrue(top() instanceof ActivityMain);
		LocationClient.setStandInPosition(LAT, LNG);
		// Clicking locate after setting the position lets the service obtain a location, after
		// which navigation opens.
		click(R.id.iv_locate);
		waitFor("a position", () -> activity.mService.getCurrentlocation() != null, 15000);
		click(R.id.btn_nav);
		assertTrue(top() instanceof BNavigatorActivity);
	}

	@Test
	public void mapMenuCentresOnTheDriver() {
		LocationClient.setStandInPosition(LAT, LNG);
		launch();
		login();
		click(R.id.menu_menu);
		click(R.id.tv_map);
		assertTrue(topFragment() instanceof Map);
		// The map menu must centre exactly on the set latitude and longitude.
		waitFor("the map at the driver", () -> map().getMapStatus().target != null
				&& map().getMapStatus().target.latitude == LAT && map().getMapStatus().target.longitude == LNG, 15000);
		assertEquals(LAT, map().getMyLocationData().latitude, 0);
	}

	@Test
	public void weatherOnDutyIsTheNearestCitys() {
		LocationClient.setStandInPosition(LAT, LNG);
		launch();
		login();
		goOnDuty();
		// The weather text shown on duty comes from the city nearest the set position.
		waitFor("the weather", () -> "多云 24 ~ 29℃".equals(text(R.id.tv_weather)), 15000);
	}
}
