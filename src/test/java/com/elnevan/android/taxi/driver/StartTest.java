package com.elnevan.android.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnevan.android.taxi.driver.user.Login;

import org.junit.Test;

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
		assertEquals(1, stack.size());
		activityController.pause().stop().destroy();
		assertTrue(startApp() instanceof ActivityMain);
	}
}
