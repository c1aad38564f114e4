package com.elnevan.android.taxi.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.elnevan.android.socket.DownCountCmd;
import com.elnevan.android.taxi.driver.driver_utils.Constants;
import com.elnevan.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elnevan.android.taxi.driver.order.NewOrder;
import com.elnevan.android.taxi.driver.order.OrderContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ApiServer;
import standin.Centre;
import standin.Data;

/**
 * The host for the start command and the tests: it plays the Android system around the app under
 * Robolectric (launching as the launcher does, following started activities, the camera, the TTS
 * engine, the service's life, time passing) and reads the screen. The company's server and dispatch
 * centre stand-ins run on the loopback address in the system property driver.server (default
 * 127.0.0.1), which also points the app at them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = RealSleepSystemClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	/** The seed's verified driver. */
	protected static final String PHONE = "13800138000";
	protected static final String PASSWORD = "123456";

	protected ActivityMain activity;
	protected ActivityController<ActivityMain> activityController;
	protected ServiceController<ServiceLocation> serviceController;
	protected ApiServer api;
	protected Centre centre;
	/** Activities on screen, the top last. */
	protected final List<Activity> stack = new ArrayList<>();
	/** Intents for other apps (dialer, camera, installer), in order. */
	protected final List<Intent> externalIntents = new ArrayList<>();
	private ShadowActivity.IntentForResult pendingPicture;
	private Activity pendingPictureActivity;
	private int spoken = 0;
	/** Real time and the main looper's clock when the app started: that clock follows real time. */
	private long realStart;
	private long clockStart;

	@Before
	public void startStandIns() throws Exception {
		String host = System.getProperty("driver.server", "127.0.0.1");
		System.setProperty("driver.server", host);
		Data data = Data.load();
		api = ApiServer.start(data, host, 8065, 8061);
		centre = Centre.start(data, host, 6223, "http://" + host + ":8065");
		LocationClient.clearStandInPosition();
	}

	@After
	public void stopAll() throws Exception {
		if (serviceController != null) {
			serviceController.destroy();
		}
		centre.stop();
		api.stop();
	}

	protected Data data() {
		return api.data();
	}

	/**
	 * Starts the app as a new process does and the driver goes on to ActivityMain: the launcher
	 * intent opens ActivitySplashScreen, which starts ActivityMain, or on the first start the
	 * guide, whose button the driver presses.
	 */
	protected ActivityMain launch() {
		if (startApp() instanceof ActivityGuide) {
			click(R.id.btn_start);
			waitFor("ActivityMain", () -> activity != null, 10000);
		}
		pass(500);
		return activity;
	}

	/** Starts the app as a new process does and returns the activity that the splash screen leads to. */
	protected Activity startApp() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		realStart = System.currentTimeMillis();
		clockStart = SystemClock.uptimeMillis();
		ActivityMain.listFragment.clear();
		ActivityMain.listFragmentInfo.clear();
		ActivityMain.currentRealOrderInfoId = null;
		Constants.CHECK_TOKEN = false;
		ServiceLocation.setDownCountCmdList(new ArrayList<DownCountCmd>());
		if (serviceController != null) {
			serviceController.destroy();
		}
		activity = null;
		createService();
		ShadowAlarmManager.setAutoSchedule(true);
		// the media player plays any file for 3 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), ActivityMain.class);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		stack.clear();
		stack.add(Robolectric.buildActivity(ActivitySplashScreen.class, launcher).setup().get());
		waitFor("the splash screen to lead on", () -> !(top() instanceof ActivitySplashScreen), 10000);
		return top();
	}

	/** A new process: the activity and the service go, the app's files and preferences stay. */
	protected ActivityMain restart() {
		if (activity != null) {
			activityController.pause().stop().destroy();
		}
		activity = null;
		serviceController.destroy();
		serviceController = null;
		return launch();
	}

	/**
	 * The service, created as binding it would create it, with the TTS engine ready. Robolectric
	 * hands its binder to every bindService.
	 */
	private void createService() {
		serviceController = Robolectric.buildService(ServiceLocation.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ServiceLocation.class),
				serviceController.get().onBind(null));
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		spoken = 0;
	}

	/** What the service's text-to-speech said, in order. */
	protected List<String> spokenTexts() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	protected Activity top() {
		return stack.get(stack.size() - 1);
	}

	/** Lets time pass: the main looper's clock moves on in step with real time. */
	protected void pass(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	/** Lets time pass for the screens' timers only (the main looper's clock), without waiting. */
	protected void skip(long millis) {
		clockStart += millis;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		idle();
	}

	protected void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; screen: " + visibleTexts());
			}
			step();
		}
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		follow();
	}

	private void step() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		long behind = clockStart + System.currentTimeMillis() - realStart - SystemClock.uptimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
		follow();
		if (serviceController != null) {
			// the engine finishes each utterance
			List<String> texts = spokenTexts();
			for (; spoken < texts.size(); spoken++) {
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener()
						.onDone(texts.get(spoken));
			}
			// a service that stopped itself is destroyed; the next bind creates a new one
			if (shadowOf(serviceController.get()).isStoppedBySelf()) {
				serviceController.destroy();
				createService();
			}
		}
	}

	/** Starts the activities the app asked for, and hands results back when they finish. */
	private void follow() {
		if (stack.isEmpty()) {
			return;
		}
		ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
		if (started != null) {
			ComponentName component = started.intent.getComponent();
			if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				externalIntents.add(started.intent);
				if (started.requestCode >= 0) {
					pendingPicture = started;
					pendingPictureActivity = top();
				}
			} else if (component.getClassName().equals(ActivityMain.class.getName())) {
				if (activity == null) {
					activityController = Robolectric.buildActivity(ActivityMain.class, started.intent).setup();
					activity = activityController.get();
					stack.add(activity);
				}
			} else {
				stack.add(Robolectric.buildActivity(classOf(component), started.intent).setup().get());
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i);
			// an activity that started another and finished meanwhile (the splash screen's thread)
			// stays until that start is followed
			if (a.isFinishing() && shadowOf(a).peekNextStartedActivityForResult() == null) {
				stack.remove(i);
				if (a == activity) {
					activity = null;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(ComponentName component) {
		try {
			return (Class<? extends Activity>) Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The camera or the gallery returns a picture to the activity that asked for it. */
	protected void answerPicture() {
		if (pendingPicture == null) {
			fail("nobody asked for a picture; screen: " + visibleTexts());
		}
		Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(0x43, 0xA0, 0x47));
		shadowOf(pendingPictureActivity).receiveResult(pendingPicture.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", picture));
		pendingPicture = null;
		idle();
	}

	/** A view of the open dialog, else of the top fragment, else of the top activity. */
	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		Dialog dialog = shownDialog();
		View v = dialog == null ? null : dialog.findViewById(id);
		if (v == null && top() == activity && topFragment() != null && topFragment().getView() != null) {
			v = topFragment().getView().findViewById(id);
		}
		return (T) (v != null ? v : top().findViewById(id));
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected void click(int id) {
		View v = view(id);
		if (v == null || !v.isShown()) {
			fail("no shown view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id)
					+ "; screen: " + visibleTexts());
		}
		v.performClick();
		idle();
	}

	/** A finger touches the view and lifts (fields that open a picker when touched). */
	protected void touch(int id) {
		View v = view(id);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		idle();
	}

	/** A finger drags the view by dy pixels (down is positive) and lifts: a pull at the top of a list, a scroll on. */
	protected void swipe(int id, float dy) {
		View v = view(id);
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = dy > 0 ? 5 : v.getHeight() - 5;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, y + dy, 0));
		idle();
	}

	protected void type(int id, String text) {
		TextView v = view(id);
		v.setText(text);
		idle();
	}

	protected void back() {
		top().onBackPressed();
		idle();
	}

	protected Fragment topFragment() {
		return ActivityMain.listFragment.isEmpty() ? null
				: ActivityMain.listFragment.get(ActivityMain.listFragment.size() - 1);
	}

	/** The page of that class inside the top fragment's pager (its child fragments). */
	protected <T extends Fragment> T page(Class<T> type) {
		for (Fragment f : topFragment().getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	protected String title() {
		return activity == null ? "" : ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
	}

	protected String latestToast() {
		CharSequence text = ShadowToast.getTextOfLatestToast();
		return text == null ? null : text.toString();
	}

	protected void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(latestToast()), 15000);
	}

	/** The top dialog still showing (one closed above it, such as a progress dialog, uncovers it). */
	protected Dialog shownDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	/** The network goes away or comes back, as the system announces it. */
	protected void setNetwork(boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, connected);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(info);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		pass(200);
	}

	/** Goes on duty from MyOffDuty and waits for the centre to see it. */
	protected void goOnDuty() {
		click(R.id.btn_go_to_work);
		waitFor("the centre to see the driver on duty", () -> centre.session(PHONE).onDuty, 15000);
	}

	/** A passenger orders a car; waits for its page. */
	protected long pushOrder(int type, String from, String to, long useCarTime) {
		long id = centre.pushNewOrder(PHONE, type, from, to, 1260, useCarTime, 0, "13900139000", false);
		waitFor("the order's page", () -> newOrderPage(id) != null, 15000);
		return id;
	}

	/** Grabs the shown order and waits until the centre has taken the bid. */
	protected void grab() {
		long bids = spokenTexts().stream().filter("正在产生竞标结果，请稍后…"::equals).count();
		click(R.id.btn_accept_order);
		waitFor("the bid", () -> spokenTexts().stream().filter("正在产生竞标结果，请稍后…"::equals).count() > bids, 15000);
	}

	/** Grabs the shown order, the centre awards it, and waits until the app has stored it. */
	protected void win(long orderId) {
		grab();
		centre.awardOrder(orderId);
		waitFor("the order stored", () -> new DatabaseHelper(activity).query(String.format("%08x", orderId)) != null, 15000);
	}

	/** The shown page of an order, or null. */
	protected NewOrder newOrderPage(long orderId) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof OrderContainer) {
				for (NewOrder page : ((OrderContainer) f).getListFragment()) {
					if (page.getNewOrder() != null && page.getNewOrder().getOrderId().equals(String.format("%08x", orderId))
							&& page.getView() != null) {
						return page;
					}
				}
			}
		}
		return null;
	}

	/** Logs in through the Login screen as the seed's driver and waits for the token check. */
	protected void login() {
		type(R.id.et_phone_num, PHONE);
		type(R.id.et_pwd, PASSWORD);
		click(R.id.btn_login);
		waitFor("the token check", () -> Constants.CHECK_TOKEN, 15000);
	}

	/** Logs in and waits until the driver's details (GetDriverDetail, then the company's name) are stored. */
	protected void loginWithDetails() {
		login();
		waitFor("the driver's details", () -> !activity.prefs.getString("register_company_name", "").isEmpty(), 15000);
	}

	/** The texts the driver sees: the top activity's shown text views, then those of an open dialog. */
	protected List<String> visibleTexts() {
		List<String> texts = new ArrayList<>();
		if (!stack.isEmpty()) {
			collectTexts(top().getWindow().getDecorView(), texts);
		}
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
			ViewGroup group = (ViewGroup) v;
			// of the stacked fragments, only the top one is seen
			int first = v.getId() == R.id.framelayout ? Math.max(0, group.getChildCount() - 1) : 0;
			for (int i = first; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	/** Whether the action makes the app exit (System.exit is stopped here). */
	protected boolean exits(Runnable action) {
		boolean[] exited = {false};
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				exited[0] = true;
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			action.run();
		} catch (RuntimeException e) {
			if (!exited[0]) {
				throw e;
			}
		} finally {
			System.setSecurityManager(previous);
		}
		return exited[0];
	}

	protected void screenshot(File file) throws Exception {
		View decor = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		Dialog dialog = shownDialog();
		if (dialog != null) {
			View d = dialog.getWindow().getDecorView();
			Canvas canvas = new Canvas(bitmap);
			canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
