package com.elnevan.android.taxi.driver;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host: on a device SystemClock.sleep() sleeps. Robolectric's clock would jump instead, and the
 * app's socket thread (ThreadManager polls with SystemClock.sleep(50)) would race the clock that
 * the screens' timers run on. The tests move that clock in step with real time (AppTest.pass).
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
