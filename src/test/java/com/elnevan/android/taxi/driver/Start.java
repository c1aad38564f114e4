/*
 * Runs the app as a scripted session for a person to look at, writing what the screen shows after
 * each step. start sets an optional GPS position from the "gps" property ("lat,lng"), starts the
 * app and leaves the guide on a first start. It then runs each ';'-separated step of the "steps"
 * property through run, recording a numbered snapshot after each. run dispatches a step "name:arg"
 * to UI actions, clock moves or server-side events, and id turns view names into resource ids. The
 * order field carries the centre's last pushed order from an order step to the later award,
 * refuse, price, paid, passengerdone and cancel steps.
 */
package com.elnevan.android.taxi.driver;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListPopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.baidu.location.LocationClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import standin.Data;

/**
 * The start command (see README): starts the stand-ins, launches the app under Robolectric as the
 * launcher does and writes what the screen shows to target/start/ (the visible texts in screen.txt
 * and a PNG after each step). The steps, separated by ';', come in the system property "steps"; the
 * README lists them.
 */
public class Start extends AppTest {

	/**
	 * The output directory is relative to the working directory.
	 */
	private final File dir = new File("target/start");
	/**
	 * Numbers the snapshots, so the text entry and the PNG of one step share the same two-digit
	 * name.
	 */
	private int count = 0;
	/** The last order pushed by the centre. */
	private long order;

	@Test
	public void start() throws Exception {
		dir.mkdirs();
		// Empties screen.txt, since record only ever appends to it.
		new FileWriter(new File(dir, "screen.txt")).close();
		String[] gps = System.getProperty("gps", "").split(",");
		// Any value other than exactly two comma-separated parts is ignored; the empty default
		// splits into one part.
		if (gps.length == 2) {
			LocationClient.setStandInPosition(Double.parseDouble(gps[0]), Double.parseDouble(gps[1]));
		}
		if (startApp() instanceof ActivityGuide) {
			record("start: the first start shows the guide");
			click(R.id.btn_start);
			waitFor("ActivityMain", () -> activity != null, 10000);
		}
		// Lets the first screens' timers run before the first snapshot.
		pass(500);
		record("start");
		for (String step : System.getProperty("steps", "").split(";")) {
			step = step.trim();
			// Trimming and skipping blanks lets the property end in ';' or hold spaces around
			// steps.
			if (!step.isEmpty()) {
				String current = step;
				// A step during which the app exits is reported and gets no pause or snapshot.
				if (exits(() -> run(current))) {
					System.out.println("[the app exited] " + step);
					continue;
				}
				pass(1500);
				record(step);
			}
		}
	}

	private void run(String step) {
		// A limit of 2 keeps any further ':' in the argument. For example, "pick:08:05" gives arg
		// "08:05", which pick then reads as a time.
		String[] parts = step.split(":", 2);
		String arg = parts.length > 1 ? parts[1] : "";
		// A limit of -1 keeps trailing empty parts, so "order:0,科技园,东门,800,0,0," gives args[6] =
		// "", an order with no passenger phone.
		String[] args = arg.split(",", -1);
		switch (parts[0]) {
		case "click":
			click(id(arg));
			break;
		case "type":
			// type:ID=TEXT splits at the first '=' only, so TEXT may itself contain '='.
			type(id(arg.split("=", 2)[0]), arg.split("=", 2)[1]);
			break;
		case "row":
			View found = view(id(arg.split("=")[0]));
			// row:LIST=N descends through first children until it reaches the list itself.
			while (!(found instanceof AdapterView)) {   // a list inside a container
				found = ((ViewGroup) found).getChildAt(0);
			}
			AdapterView<?> list = (AdapterView<?>) found;
			int position = Integer.parseInt(arg.split("=")[1]);
			// The clicked row must be on screen, since child indexes count from the first visible
			// position.
			list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
					list.getItemIdAtPosition(position));
			break;
		case "rowtype":
			// rowtype:LIST=N,ID=TEXT types TEXT into the field ID of row N of the list
			String[] cell = arg.split(",", 2);
			AdapterView<?> rows = view(id(cell[0].split("=")[0]));
			View row = rows.getChildAt(Integer.parseInt(cell[0].split("=")[1]) - rows.getFirstVisiblePosition());
			((TextView) row.findViewById(id(cell[1].split("=", 2)[0]))).setText(cell[1].split("=", 2)[1]);
			break;
		case "dropdown":
			View field = view(id(arg));
			long t = android.os.SystemClock.uptimeMillis();
			// A down and an up touch 50 ms apart, 5 px inside the field's right edge at half its
			// height.
			field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, field.getWidth() - 5, field.getHeight() / 2f, 0));
			field.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, field.getWidth() - 5, field.getHeight() / 2f, 0));
			break;
		case "touch":
			touch(id(arg));
			break;
		case "pick":
			// An argument with ':' is HH:MM for the time picker; anything else is YYYY-MM-DD for
			// the date picker.
			if (arg.contains(":")) {
				TimePicker time = view(R.id.timePicker);
				time.setCurrentHour(Integer.parseInt(arg.split(":")[0]));
				time.setCurrentMinute(Integer.parseInt(arg.split(":")[1]));
			} else {
				((DatePicker) view(R.id.datePicker)).updateDate(Integer.parseInt(arg.split("-")[0]),
						Integer.parseInt(arg.split("-")[1]) - 1, Integer.parseInt(arg.split("-")[2]));
			}
			break;
		case "slide":
			((SeekBar) view(id(arg.split("=")[0]))).setProgress(Integer.parseInt(arg.split("=")[1]));
			break;
		case "suggestion":
			// suggestion:N clicks item N of the most recently shown pop-up list.
			ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(Integer.parseInt(arg));
			break;
		case "swipe":
			// swipe:ID=DISTANCE — a positive distance pulls down, a negative one scrolls on, as
			// HistoryTest uses them.
			swipe(id(arg.split("=")[0]), Float.parseFloat(arg.split("=")[1]));
			break;
		case "back":
			back();
			break;
		case "wait":
			pass(Long.parseLong(arg));
			break;
		case "restart":
			restart();
			break;
		case "sms":
			// sms:ID=PHONE types the last auth code the server data issued for that phone.
			type(id(arg.split("=")[0]), data().lastAuthCode(arg.split("=")[1]));
			break;
		case "photo":
			answerPicture();
			break;
		case "gps":
			LocationClient.setStandInPosition(Double.parseDouble(args[0]), Double.parseDouble(args[1]));
			break;
		case "net":
			// Only "on" turns the network on; any other argument turns it off.
			setNetwork(arg.equals("on"));
			break;
		case "order":
			// order:TYPE,FROM,TO,DISTANCE[,MINUTES_TO_USE_CAR,TIP,PASSENGER_PHONE,voice]
			order = centre.pushNewOrder(PHONE, Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]),
					System.currentTimeMillis() + (long) ((args.length > 4 ? Double.parseDouble(args[4]) : 0) * 60000),
					args.length > 5 ? Integer.parseInt(args[5]) : 0, args.length > 6 ? args[6] : "13900139000",
					args.length > 7 && args[7].equals("voice"));
			break;
		case "award":
			// Acts on the last order pushed by an order step; before any such step, the field is
			// still 0.
			centre.awardOrder(order);
			break;
		case "refuse":
			centre.refuseOrder(order);
			break;
		case "price":
			centre.pushPrice(order, Integer.parseInt(args[0]), args[1], args[2], 20);
			break;
		case "paid":
			centre.pushPayInfo(order, true, arg);
			break;
		case "passengerdone":
			centre.pushPassengerFinish(order);
			break;
		case "cancel":
			centre.pushCancel(order);
			break;
		case "heart":
			centre.pushHeartInterval(PHONE, Integer.parseInt(arg));
			break;
		case "forcedown":
			centre.pushForceDown(PHONE, arg);
			break;
		case "elsewhere":
			// Gives the driver a new token under the data lock, so the token the app holds no
			// longer matches.
			synchronized (data()) {
				data().driverByPhone(PHONE).token = data().newToken();
			}
			break;
		case "trips":
			// trips:N adds N done orders for the driver of PHONE, each one second older than the
			// one before; the bound is parsed again on every pass.
			for (int i = 0; i < Integer.parseInt(arg); i++) {
				Data.Order trip = new Data.Order();
				trip.driverId = data().driverByPhone(PHONE).id;
				trip.createTime = System.currentTimeMillis() - i * 1000L;
				trip.startAddr = "科技园";
				trip.endAddr = "东门";
				trip.payTotal = 10;
				trip.status = 3;
				data().addOrder(trip);
			}
			break;
		case "publish":
			// Publishes version VERSION with a 200000-byte package of zeros.
			data().publishVersion(arg, "新版本" + arg, new byte[200000]);
			break;
		default:
			// An unknown step name stops the whole run with this exception.
			throw new IllegalArgumentException("unknown step " + step);
		}
		// Runs the main looper's queued work so that the step's effects are on screen.
		idle();
	}

	private int id(String name) {
		// getIdentifier returns 0 for an unknown name, which becomes an error naming the id.
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
				RuntimeEnvironment.getApplication().getPackageName());
		if (id == 0) {
			throw new IllegalArgumentException("no view id " + name);
		}
		return id;
	}

	/** The rows of a shown pop-up list (address suggestions). */
	private String popupRows() {
		ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
		// No pop-up, or a hidden one, adds nothing to the snapshot.
		if (popup == null || !popup.isShowing()) {
			return "";
		}
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < popup.getListView().getCount(); i++) {
			rows.add(popup.getListView().getItemAtPosition(i));
		}
		return "\n  pop-up list: " + rows;
	}

	private void record(String step) throws Exception {
		String name = String.format("%02d", count++);
		String screen = "[" + name + "] " + step + "\n  screen: " + top().getClass().getSimpleName() + ", title: " + title()
				+ "\n  toast: " + latestToast() + "\n  texts: " + visibleTexts()
				+ (externalIntents.isEmpty() ? "" : "\n  other apps: " + externalIntents) + popupRows() + "\n";
		System.out.print(screen);
		// Appends, so screen.txt gathers every step of the run in order.
		FileWriter out = new FileWriter(new File(dir, "screen.txt"), true);
		out.write(screen);
		out.close();
		screenshot(new File(dir, name + ".png"));
	}
}
