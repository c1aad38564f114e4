package com.elnevan.android.taxi.driver.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elnevan.android.taxi.driver.AppTest;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elnevan.android.taxi.driver.driver_utils.Order;
import com.elnevan.android.taxi.driver.user.Login;
import com.elnevan.android.taxi.driver.user.MyOffDuty;
import com.elnevan.android.taxi.driver.user.MyOnDuty;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import standin.Centre;

public class OrderTest extends AppTest {

	/**
	 * The centre's session for the test driver's PHONE holds the messages it received, the token
	 * it saw, the duty flag and the number of duty changes.
	 */
	private Centre.Session session() {
		return centre.session(PHONE);
	}

	private Order stored(long orderId) {
		// The local database keys orders by the id as eight lowercase hex digits, so order 255 is
		// looked up as "000000ff"; tests treat a null result as not stored.
		return new DatabaseHelper(activity).query(String.format("%08x", orderId));
	}

	/**
	 * Order matters: the duty button exists only after the app is launched and a driver is logged
	 * in.
	 */
	private void onDuty() {
		launch();
		login();
		goOnDuty();
	}

	/** A real-time order, grabbed and won. */
	private long wonOrder() {
		// Type 0 with a use time of 0 pushes a real-time order; the returned id is the one the
		// centre assigned.
		long id = pushOrder(0, "市民中心", "东门", 0);
		win(id);
		return id;
	}

	@Test
	public void tokenIsCheckedWhenTheServiceBinds() {
		launch();
		login();
		// Exactly one 0B06 message after the first login, so a second one after the restart can be
		// told apart.
		assertEquals(1, session().received.stream().filter(m -> m.startsWith("0B06")).count());
		synchronized (data()) {
			// Changing the centre's token makes the one the app holds stale, so the check when the
			// service binds again has to fail.
			data().driverByPhone(PHONE).token = "issued to another login";
		}
		restart();
		waitForToast("请重新登录");
		assertTrue(topFragment() instanceof Login);
		login();
		goOnDuty();
		// After logging in again the session carries the token the centre now holds.
		assertEquals(data().driverByPhone(PHONE).token, session().token);
	}

	@Test
	public void goingOnDutyTellsTheCentreAgainAfterARestart() {
		onDuty();
		assertTrue(topFragment() instanceof MyOnDuty);
		assertEquals("0", text(R.id.tv_count_order));
		// Waiting for the minutes on duty lets the duty state settle before the restart.
		waitFor("the time on duty", () -> text(R.id.tv_onduty_minute).length() > 0, 5000);
		restart();
		assertTrue(topFragment() instanceof MyOnDuty);
		// Two duty changes: one from goOnDuty and one sent again by the restarted app, with the
		// centre still seeing the driver on duty.
		waitFor("the centre told again", () -> session().dutyChanges == 2 && session().onDuty, 20000);
	}

	@Test
	public void onDutyScreenDoesNotSleepOnTheMainThreadAfterARestart() {
		onDuty();
		Thread main = Looper.getMainLooper().getThread();
		AtomicBoolean slept = new AtomicBoolean();
		// The watcher samples the main thread's stack every 20 ms and flags any SystemClock.sleep
		// frame; a sleep shorter than that gap can slip between samples.
		Thread watch = new Thread(() -> {
			try {
				while (true) {
					if (Arrays.stream(main.getStackTrace()).anyMatch(
							f -> f.getClassName().equals("android.os.SystemClock") && f.getMethodName().equals("sleep"))) {
						slept.set(true);
					}
					Thread.sleep(20);
				}
			} catch (InterruptedException e) {
				// the restart is over
			}
		});
		watch.start();
		restart();
		// If the interrupt lands while the stack is being read, the flag stays set and the next
		// Thread.sleep throws at once, so the loop still ends.
		watch.interrupt();
		assertTrue(topFragment() instanceof MyOnDuty);
		assertFalse(slept.get());
	}

	@Test
	public void appointmentsAreListedOnceWhenTheScreenOpens() {
		launch();
		login();
		DatabaseHelper db = new DatabaseHelper(activity);
		// Each appointment starts an hour ahead plus i minutes, so all 200 lie in the future at
		// distinct times.
		long time = System.currentTimeMillis() + 3600000;
		for (int i = 0; i < 200; i++) {
			// Ids are i + 1 in eight-digit hex, "00000001" up to "000000c8" for 200.
			db.insert(new Order(0, PHONE, 1, time + i * 60000, "科技园", "东门", 0, 0, 0, 0, 0, 10, "13900139000",
					String.format("%08x", i + 1), ""));
		}
		goOnDuty();
		waitFor("the appointments listed", () -> "(200)".equals(text(R.id.tv_appointment_order_count)), 15000);
		// The count label shows all 200, while the pager holds only 100 pages.
		assertEquals(100, ((ViewPager) view(R.id.viewpager)).getAdapter().getCount());
	}

	@Test
	public void goingOffDutyStaysOffAfterTheReplyAndARestart() {
		onDuty();
		click(R.id.btn_go_off_work);
		waitFor("the centre to see it", () -> !session().onDuty, 15000);
		// One more second lets a late reply arrive, so the checks see the state after it.
		pass(1000);
		assertTrue(topFragment() instanceof MyOffDuty);
		// The default of -1 tells a missing key apart from one cleared to 0.
		assertEquals(0, activity.prefs.getLong("on_duty_time", -1));
		restart();
		assertTrue(topFragment() instanceof MyOffDuty);
	}

	@Test
	public void realTimeModeHidesAppointments() {
		onDuty();
		click(R.id.btn_change_mode);
		assertEquals("实时", text(R.id.btn_change_mode));
		// Type 1 with a use time two hours ahead is an appointment; the three seconds give the app
		// time to show it if it were going to.
		long appointment = centre.pushNewOrder(PHONE, 1, "科技园", "东门", 800, System.currentTimeMillis() + 7200000, 0, "13900139000", false);
		pass(3000);
		assertNull(newOrderPage(appointment));
		long realTime = pushOrder(0, "市民中心", "东门", 0);
		assertTrue(newOrderPage(realTime) != null);
	}

	@Test
	public void newOrdersShowAsPagesThatPassOrTimeOut() {
		onDuty();
		// The distance of 1260 and the tip of 5 both come back in the tv_distance text below.
		long first = centre.pushNewOrder(PHONE, 0, "市民中心", "东门", 1260, 0, 5, "13900139000", false);
		waitFor("the first page", () -> newOrderPage(first) != null, 15000);
		assertTrue(topFragment() instanceof OrderContainer);
		assertEquals("市民中心", text(R.id.tv_addr_start));
		assertEquals("东门", text(R.id.tv_addr_end));
		assertEquals("小费5元，乘客距离您1260米", text(R.id.tv_distance));
		long second = pushOrder(0, "科技园", "深圳湾公园", 0);
		// Both orders sit as pages in one OrderContainer.
		assertEquals(2, ((OrderContainer) topFragment()).getListFragment().size());
		// Passing removes only that order's page.
		newOrderPage(second).getView().findViewById(R.id.btn_pass).performClick();
		idle();
		assertNull(newOrderPage(second));
		// Skipping 31 s of clock lets the remaining page time out; with no pages left the
		// container is no longer on top.
		skip(31000);
		assertFalse(topFragment() instanceof OrderContainer);
	}

	@Test
	public void grabIsWonOrLost() {
		onDuty();
		long lost = pushOrder(0, "科技园", "深圳湾公园", 0);
		// A grab with no award stays open until refuseOrder makes it lost.
		grab();
		centre.refuseOrder(lost);
		waitFor("the lost order to close", () -> newOrderPage(lost) == null, 15000);
		assertTrue(spokenTexts().contains("抢单失败，请下次尽快抢单！"));

		long won = wonOrder();
		NewOrder page = newOrderPage(won);
		assertTrue(page.getView().findViewById(R.id.layout_1).isShown());
		assertTrue(page.getView().findViewById(R.id.btn_get_passenger).isShown());
		// The won order is stored locally with status 9 and the passenger's phone.
		assertEquals(9, stored(won).status);
		assertEquals("13900139000", stored(won).phoneNum);
		// counted by the same worker thread that stores the order, just after it
		waitFor("the order counted", () -> activity.prefs.getInt("on_duty_order_coumt", 0) == 1, 15000);
	}

	@Test
	public void realTimeOrderToTheFare() {
		onDuty();
		long id = wonOrder();
		click(R.id.btn_get_passenger);
		// The arrival button shows once the passenger is aboard, and by then the centre holds
		// status 2.
		waitFor("passenger aboard", () -> view(R.id.btn_reach_destination).isShown(), 15000);
		assertEquals(2, data().order(id).status);
		click(R.id.btn_reach_destination);
		waitFor("arrived", () -> data().order(id).status == 12, 15000);
		// The distance 125 comes back on screen as 12.5 km and the price string "58" as "58.0".
		centre.pushPrice(id, 125, "58", "5", 20);
		waitFor("the fare screen", () -> topFragment() instanceof OrderFee, 15000);
		assertEquals("12.5公里", text(R.id.distance_txt));
		assertEquals("58.0", text(R.id.pay_price_edit));
		assertEquals("5", text(R.id.tip_txt));
		// Submitting only opens a confirm step with the same price; the fare is sent on the second
		// click.
		click(R.id.submit_pay_btn);
		assertEquals("58.0", text(R.id.comfire_price_txt));
		click(R.id.comfire_pay_btn);
		waitForToast("提交成功");
		// After the success toast both the local store and the centre hold status 3, and the
		// centre records 58.0 paid.
		assertEquals(3, stored(id).status);
		assertEquals(3, data().order(id).status);
		assertEquals(58.0, data().order(id).payTotal, 0.001);
	}

	@Test
	public void appointmentIsListedRemindedAndFetched() {
		onDuty();
		// The use time lies just over half an hour ahead.
		long useCarTime = System.currentTimeMillis() + 1800000 + 4000;
		long id = pushOrder(1, "科技园", "东门", useCarTime);
		grab();
		// awardOrder, not win: the appointment is stored with status 10 and keeps its
		// go-to-passenger button.
		centre.awardOrder(id);
		waitFor("the appointment stored", () -> stored(id) != null && stored(id).status == 10, 15000);
		assertTrue(newOrderPage(id).getView().findViewById(R.id.btn_go_passenger).isShown());
		assertTrue(spokenTexts().contains("订单已确认，请按时前往指定地点接送客人！"));
		// After 10.5 s the page has closed back to the on-duty home, which then counts one
		// appointment.
		skip(10500);
		assertTrue(topFragment() instanceof MyOnDuty);
		waitFor("the appointment listed", () -> "(1)".equals(text(R.id.tv_appointment_order_count)), 5000);

		waitFor("the reminder", () -> shownDialog() != null
				&& "您有预约单未完成，请确认并联系客户".equals(text(R.id.tv_question)), 15000);
		// Confirming the reminder reopens the appointment's page.
		click(R.id.btn_enter);
		assertTrue(topFragment() instanceof NewOrder);
		waitFor("the appointment reopened", () -> view(R.id.btn_go_passenger).isShown(), 5000);
		click(R.id.btn_go_passenger);
		waitFor("going to the passenger", () -> view(R.id.btn_get_passenger).isShown(), 15000);
		// Once the driver heads to the passenger, the stored appointment has become type 0 with
		// status 9, and its id is saved as currentRealOrderInfoId.
		assertEquals(9, stored(id).status);
		assertEquals(0, stored(id).type);
		assertEquals(stored(id).id + "", activity.prefs.getString("currentRealOrderInfoId", null));
	}

	@Test
	public void driverOrPassengerCancels() {
		onDuty();
		long byDriver = wonOrder();
		// Cancelling first shows a message; only the confirm button sends it.
		click(R.id.btn_cancel);
		assertTrue(view(R.id.tv_cancel_msg).isShown());
		click(R.id.btn_comfire_cancel);
		// A driver's cancel leaves status 6 locally and at the centre, and the order's page is
		// gone.
		waitFor("the cancel stored", () -> stored(byDriver).status == 6, 15000);
		assertEquals(6, data().order(byDriver).status);
		assertNull(newOrderPage(byDriver));

		long byPassenger = wonOrder();
		centre.pushCancel(byPassenger);
		waitFor("the cancel notice", () -> topFragment() instanceof OrderCanceled, 15000);
		assertEquals("市民中心", text(R.id.addr_start_txt));
		// A passenger's cancel leaves status 5 instead and shows the cancel notice with the start
		// address.
		assertEquals(5, stored(byPassenger).status);
	}

	@Test
	public void cancelNoticeSurvivesARotation() {
		onDuty();
		long id = wonOrder();
		centre.pushCancel(id);
		waitFor("the cancel notice", () -> topFragment() instanceof OrderCanceled, 15000);
		// The activity is recreated while the cancel notice shows; its entry in the helper stack
		// is replaced so later helpers act on the new activity.
		activityController.recreate();
		stack.set(stack.indexOf(activity), activity = activityController.get());
		// After the rebuild the on-duty home is on top and the stored status is still 5.
		waitFor("the screen rebuilt", () -> topFragment() instanceof MyOnDuty && topFragment().getView() != null, 5000);
		assertEquals(5, stored(id).status);
	}

	@Test
	public void passengerPaysThenFinishes() {
		onDuty();
		long id = wonOrder();
		// The pay notice opens the fee screen with the centre's message, the amount 58.5 and a
		// spoken notice.
		centre.pushPayInfo(id, true, "乘客已支付58.5元");
		waitFor("the pay notice", () -> topFragment() instanceof OrderFee, 15000);
		assertEquals("乘客已支付58.5元", text(R.id.passengerPayResult));
		assertEquals("58.5", text(R.id.comfire_price_txt));
		assertTrue(spokenTexts().contains("收到乘客打车费用。"));
		// 5.5 s later the fee screen has closed by itself.
		skip(5500);
		assertFalse(topFragment() instanceof OrderFee);

		synchronized (data()) {
			// The balance set here is what the app fetches after the passenger finishes, saved
			// with two decimals: 321.5 becomes "321.50".
			data().driverByPhone(PHONE).balance = 321.5;
		}
		centre.pushPassengerFinish(id);
		waitFor("the finish notice", () -> shownDialog() != null, 15000);
		assertTrue(visibleTexts().contains("乘客已选择完成订单，请确认"));
		waitFor("the balance refreshed", () -> "321.50".equals(activity.prefs.getString("driver_balance", "")), 15000);
		assertEquals(3, stored(id).status);
	}

	@Test
	public void centreSetsTheHeartbeatAndForcesLogout() throws Exception {
		onDuty();
		// An interval of 2 is stored as heart_time, and the next 5 s must bring at least two more
		// 0002 messages.
		centre.pushHeartInterval(PHONE, 2);
		waitFor("the interval stored", () -> activity.prefs.getInt("heart_time", 0) == 2, 15000);
		int beats = (int) session().received.stream().filter(m -> m.startsWith("0002")).count();
		pass(5000);
		assertTrue(session().received.stream().filter(m -> m.startsWith("0002")).count() >= beats + 2);

		// A forced logout takes the driver off duty, shows the given reason in a dialog and clears
		// on_duty_time.
		centre.pushForceDown(PHONE, "车辆年检过期");
		waitFor("off duty", () -> topFragment() instanceof MyOffDuty && shownDialog() != null, 15000);
		assertTrue(visibleTexts().contains("车辆年检过期"));
		assertEquals(0, activity.prefs.getLong("on_duty_time", -1));
	}

	@Test
	public void lostNetworkStopsTheServiceAndUnansweredCommandsAreResent() {
		launch();
		login();
		// A silent centre receives but does not answer, so the command sent on going on duty stays
		// unanswered; the last message received is taken as that command.
		centre.silent = true;
		click(R.id.btn_go_to_work);
		waitFor("the unanswered command", () -> session().received.stream().anyMatch(m -> m.startsWith("0B05")), 15000);
		String unanswered = session().received.get(session().received.size() - 1);
		centre.silent = false;
		// Losing the network unbinds the service straight away, with no wait.
		setNetwork(false);
		assertFalse(activity.mBound);
		setNetwork(true);
		// With the network back the service binds again and sends a second 0B06.
		waitFor("a new token check", () -> activity.mBound && session().received.stream().filter(m -> m.startsWith("0B06")).count() == 2, 15000);
		// The unanswered command must arrive a second time within 40 s.
		waitFor("the resend", () -> session().received.stream().filter(m -> m.equals(unanswered)).count() == 2, 40000);
	}

	@Test
	public void unfinishedOrderReopensAfterARestart() {
		onDuty();
		long id = wonOrder();
		// on_duty_time is cleared while a won order is still open; the restarted app still reopens
		// that order.
		activity.prefs.edit().putLong("on_duty_time", 0).commit();
		restart();
		waitFor("the order reopened", () -> topFragment() instanceof NewOrder, 15000);
		// the page reads the stored order on a thread of its own
		waitFor("the stored order shown", () -> "市民中心".equals(text(R.id.tv_addr_start)), 15000);
		assertTrue(view(R.id.btn_get_passenger).isShown());
		// The reopened order keeps its stored status 9.
		assertEquals(9, stored(id).status);
	}
}
