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
}
