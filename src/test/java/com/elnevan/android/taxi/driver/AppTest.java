package com.elnevan.android.taxi.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host for the start command and the tests: it plays the Android system around the app under
 * Robolectric (launching as the launcher does, following started activities, letting time pass)
 * and reads the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = RealSleepSystemClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	protected ActivityMain activity;

	/**
	 * Starts the app as a new process does: the launcher intent opens ActivitySplashScreen, which
	 * starts ActivityMain.
	 */
	protected ActivityMain launch() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		ActivityMain.listFragment.clear();
		ActivityMain.listFragmentInfo.clear();
		ActivityMain.currentRealOrderInfoId = null;
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = Robolectric.buildActivity(ActivitySplashScreen.class, launcher).setup().get();
		Intent next = waitForStartedActivity(splash);
		activity = (ActivityMain) Robolectric.buildActivity(ActivityMain.class, next).setup().get();
		pass(500);
		return activity;
	}

	/** Waits for an activity to start another one and returns its intent. */
	protected Intent waitForStartedActivity(Activity from) {
		final Intent[] started = new Intent[1];
		waitFor("an activity started by " + from.getClass().getSimpleName(), () -> {
			started[0] = shadowOf(from).getNextStartedActivity();
			return started[0] != null;
		}, 10000);
		return started[0];
	}

	/** Lets time pass: the main looper's clock moves on in step with real time. */
	protected void pass(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; screen: " + visibleTexts());
			}
			step();
		}
	}

	private void step() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	protected <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	protected void click(int id) {
		View v = view(id);
		if (v == null || !v.isShown()) {
			fail("no shown view " + activity.getResources().getResourceEntryName(id) + "; screen: " + visibleTexts());
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void type(int id, String text) {
		TextView v = view(id);
		v.setText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Fragment topFragment() {
		return ActivityMain.listFragment.isEmpty() ? null
				: ActivityMain.listFragment.get(ActivityMain.listFragment.size() - 1);
	}

	protected String title() {
		return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
	}

	protected String latestToast() {
		CharSequence text = ShadowToast.getTextOfLatestToast();
		return text == null ? null : text.toString();
	}

	protected void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(latestToast()), 15000);
	}

	protected Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The texts the driver sees: the activity's shown text views, then those of an open dialog. */
	protected List<String> visibleTexts() {
		List<String> texts = new ArrayList<>();
		collectTexts(activity.getWindow().getDecorView(), texts);
		Dialog dialog = shownDialog();
		if (dialog != null) {
			texts.add("[dialog]");
			collectTexts(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collectTexts(View v, List<String> texts) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			if (text.length() == 0) {
				text = ((TextView) v).getHint();
			}
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}

	protected void screenshot(File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
