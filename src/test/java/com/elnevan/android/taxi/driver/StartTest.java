/*
 * Tests of how the app starts and of events that come early: no login leads to the login page, the
 * guide shows only on a first start, a new-order broadcast that arrives right after launch opens
 * no order page, and a network loss is reported by a toast when the app has no task.
 */
package com.elnevan.android.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.elnevan.android.entity.OrderInfo;
import com.elnevan.android.taxi.driver.user.Login;

import org.junit.Test;

import java.util.Collections;

public class StartTest extends AppTest {

	@Test
	public void launcherLeadsToLoginWhenNobodyIsLoggedIn() {
		launch();
		assertTrue(topFragment() instanceof Login);
		assertEquals("登录", title());
		assertTrue(view(R.id.btn_login).isShown());
	}

	@Test
	public void firstStartShowsTheGuideOnce() {
		assertTrue(startApp() instanceof ActivityGuide);
		assertTrue(visibleTexts().contains("开始使用"));
		click(R.id.btn_start);
		waitFor("ActivityMain", () -> activity != null, 10000);
		assertTrue(top() instanceof ActivityMain);
		// After the guide hands over, only one entry is left on the stack.
		assertEquals(1, stack.size());
		// With the main activity destroyed, a second start goes straight to ActivityMain, because
		// the guide was already seen.
		activityController.pause().stop().destroy();
		assertTrue(startApp() instanceof ActivityMain);
	}

	@Test
	public void aNewOrderBeforeTheServiceIsBoundIsPassedOver() {
		launch();
		OrderInfo order = new OrderInfo();
		order.setOrderId("00000001");
		order.setType("00");
		// as the service's socket thread sends it just after starting ActivityMain
		activity.sendBroadcast(new Intent("socket_broadcast_new_order").putExtra("newOrder", order));
		idle();
		// The broadcast is passed over: the login page stays on top and no order page opens.
		assertTrue(topFragment() instanceof Login);
	}

	@Test
	public void networkLossIsToldWhenTheAppHasNoTask() {
		launch();
		// An empty task list makes the app seem to have no task when the network goes down.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		setNetwork(false);
		assertEquals("您的网络异常，请检查！", latestToast());
	}
}
