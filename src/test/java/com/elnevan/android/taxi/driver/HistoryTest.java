/*
 * Robolectric tests of the driver's order history screen, driven by the server's order data and
 * read back through the rows of the pull-down list. The helpers work together: openHistory opens
 * the screen from the menu and waits for a given count, row reads one row's texts, and
 * addDoneOrder adds a finished order on the server side. The tests need four seeded orders after
 * login() (three days, one of them 40 days back). They cover each day's count and fee sum,
 * pull-to-refresh, paging at the end, a retried failed page, and races between paging or
 * refreshing and new data. They also cover the empty list, stored orders that reopen their order
 * or fare page, and the call and voice buttons on a row.
 */
package com.elnevan.android.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnevan.android.taxi.driver.driver_utils.Constants;
import com.elnevan.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elnevan.android.taxi.driver.driver_utils.Order;
import com.elnevan.android.taxi.driver.driver_utils.PullDownListView;
import com.elnevan.android.taxi.driver.order.NewOrder;
import com.elnevan.android.taxi.driver.order.OrderFee;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

import standin.ApiServer;
import standin.Data;

public class HistoryTest extends AppTest {

	/**
	 * The pull-down widget wraps a plain ListView in its mListView field, and every count and
	 * position below is read from that ListView.
	 */
	private ListView list() {
		return ((PullDownListView) view(R.id.pullDownlistView)).mListView;
	}

	private void openHistory(int rows) {
		click(R.id.menu_menu);
		click(R.id.tv_history);
		// The list holds one item before the first order, so N orders show as N + 1 items. For the
		// same reason row(1) is list position 1.
		waitFor(rows + " rows", () -> list().getCount() == rows + 1, 15000);
	}

	/** The texts of list row N (1 = the first order), with its day's title bar if shown. */
	private String row(int n) {
		// getChildAt counts only the children on screen, so the first visible position is
		// subtracted. Row n must be visible, which is why a test scrolls to row 12 with
		// setSelection before reading it.
		View row = list().getChildAt(n - list().getFirstVisiblePosition());
		// The title bar shows only on the first row of a day. For example, row(2) of the seed
		// (深圳北站) shares yesterday's bar with row 1 and so has no prefix.
		String bar = row.findViewById(R.id.layout_title_bar).isShown()
				? ((TextView) row.findViewById(R.id.tv_date)).getText() + " " + ((TextView) row.findViewById(R.id.tv_order_count)).getText()
						+ " " + ((TextView) row.findViewById(R.id.tv_fee_sum)).getText() + " | " : "";
		return bar + ((TextView) row.findViewById(R.id.tv_addr_start)).getText() + " " + ((TextView) row.findViewById(R.id.tv_fee)).getText()
				+ " " + ((TextView) row.findViewById(R.id.tv_status)).getText();
	}

	private static String day(int daysAgo) {
		// The MM-dd pattern matches the date in a day's title bar; day(0) is today.
		return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("MM-dd"));
	}

	/**
	 * Adds an order for driver 10001 with status 3, which the rows show as 已完成. secondsAgo orders
	 * the rows: the smaller it is, the newer the order and the higher its row.
	 */
	private void addDoneOrder(String from, double fee, int secondsAgo) {
		Data.Order o = new Data.Order();
		o.driverId = "10001";
		o.createTime = System.currentTimeMillis() - secondsAgo * 1000L;
		o.startAddr = from;
		o.endAddr = "东门";
		o.payTotal = fee;
		o.status = 3;
		data().addOrder(o);
	}

	/** Eight orders of today besides the seed's four: the list shows page 1 of two. */
	private void openTwoPages() {
		// Eight new orders plus the four seeded make 12. Page 1 shows 10 of them (11 items), and
		// the second page adds the last 2 (13 items). Order i is i seconds old, so 科技园0 comes
		// first.
		for (int i = 0; i < 8; i++) {
			addDoneOrder("科技园" + i, 10, i);
		}
		launch();
		login();
		openHistory(10);
	}

	@Test
	public void daysShowTheirCountAndSumAndAPullRefreshes() {
		launch();
		login();
		openHistory(4);
		assertEquals("历史订单", title());
		// Yesterday has two orders: 86.00 + 48.50 = 134.50.
		assertEquals(day(1) + " 2 134.50 | 深圳宝安国际机场 86.00 已完成", row(1));
		assertEquals("深圳北站 48.50 已完成", row(2));
		assertEquals(day(3) + " 1 19.00 | 华强北 19.00 已完成", row(3));
		assertEquals(day(40) + " 1 32.50 | 深圳湾公园 32.50 已完成", row(4));

		addDoneOrder("市民中心", 25, 0);
		// A positive swipe distance pulls the list down and reloads it. The new order of today
		// makes 5 orders, so 6 items.
		swipe(R.id.pullDownlistView, 300);
		waitFor("the new order", () -> list().getCount() == 6, 15000);
		assertEquals(day(0) + " 1 25.00 | 市民中心 25.00 已完成", row(1));
		assertEquals(day(1) + " 2 134.50 | 深圳宝安国际机场 86.00 已完成", row(2));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() {
		openTwoPages();
		// A negative distance scrolls toward the end, where the next page is requested. pass lets
		// time run between swipes, and the loop stops at 10 tries or once all 13 items are in.
		for (int i = 0; i < 10 && list().getCount() < 13; i++) {
			swipe(R.id.pullDownlistView, -300);
			pass(300);
		}
		waitFor("the second page", () -> list().getCount() == 13, 15000);
		// Scrolls back to the top so that row 1 is a child on screen again.
		for (int i = 0; i < 10 && list().getFirstVisiblePosition() > 0; i++) {
			swipe(R.id.pullDownlistView, 300);
		}
		// Today's eight orders at 10.00 each sum to 80.00.
		assertEquals(day(0) + " 8 80.00 | 科技园0 10.00 已完成", row(1));
		list().setSelection(12);
		idle();
		assertEquals(day(40) + " 1 32.50 | 深圳湾公园 32.50 已完成", row(12));
	}

	@Test
	public void aNextPageThatFailedIsAskedForAgain() throws Exception {
		openTwoPages();
		Data data = data();
		// With the server stopped, the next-page request fails and the screen shows the 没有更多了
		// toast.
		api.stop();
		for (int i = 0; i < 10 && !"没有更多了".equals(latestToast()); i++) {
			swipe(R.id.pullDownlistView, -300);
			pass(300);
		}
		waitForToast("没有更多了");
		// Restarts the server on the same data and ports. Scrolling to the end again must request
		// the failed page once more and reach 13 items.
		api = ApiServer.start(data, System.getProperty("driver.server"), 8065, 8061);
		for (int i = 0; i < 10 && list().getCount() < 13; i++) {
			swipe(R.id.pullDownlistView, -300);
			pass(300);
		}
		waitFor("the second page", () -> list().getCount() == 13, 15000);
	}

	@Test
	public void scrollingWhileAPullRefreshesKeepsTheList() {
		openTwoPages();
		// The swipes run while the test holds the data object's lock, and the list is checked only
		// after the lock is released.
		synchronized (data()) {
			// the server is slow with the refresh; the driver scrolls on meanwhile
			swipe(R.id.pullDownlistView, 300);
			swipe(R.id.pullDownlistView, -300);
		}
		// Both the ListView and its adapter must count 11 (page 1 plus the extra item): scrolling
		// during the refresh must neither append a second page nor leave the two counts apart.
		waitFor("the refreshed list", () -> list().getCount() == 11 && list().getAdapter().getCount() == 11, 15000);
	}

	@Test
	public void aFareSubmittedWhileTheNextPageLoadsShowsEachOrderOnce() {
		openTwoPages();
		synchronized (data()) {
			// the server is slow with the next page; meanwhile a fare is submitted
			for (int i = 0; i < 10 && !view(R.id.view_loading).isShown(); i++) {
				swipe(R.id.pullDownlistView, -300);
				pass(300);
			}
			addDoneOrder("市民中心", 25, 0);
			// The history screen reloads on this broadcast, as it does after a fare is submitted.
			activity.sendBroadcast(new Intent("action_history_data_changed"));
			idle();
		}
		// After the reload, page 1 begins with the new order. The 10 orders' operateIds are then
		// collected into a set: if the late second page had duplicated an order, the set would
		// hold fewer than 10 ids.
		waitFor("page 1 again", () -> list().getAdapter().getCount() == 11
				&& "市民中心".equals(((Order) list().getAdapter().getItem(1)).addrStart), 15000);
		Set<String> shown = new HashSet<>();
		for (int i = 1; i <= 10; i++) {
			shown.add(((Order) list().getAdapter().getItem(i)).operateId);
		}
		assertEquals(10, shown.size());
	}

	@Test
	public void noOrdersSaysSo() {
		// A newly added driver with no orders, logged in through the form instead of login().
		Data.Driver d = new Data.Driver();
		d.phone = "13700137000";
		d.pwd = "123456";
		d.name = "李师傅";
		d.verifyStatus = 3;
		data().addDriver(d);
		launch();
		type(R.id.et_phone_num, d.phone);
		type(R.id.et_pwd, d.pwd);
		click(R.id.btn_login);
		// The menu is opened only after Constants.CHECK_TOKEN has turned true.
		waitFor("the token check", () -> Constants.CHECK_TOKEN, 15000);
		click(R.id.menu_menu);
		click(R.id.tv_history);
		waitFor("the empty list", () -> visibleTexts().contains("没有订单"), 15000);
	}

	@Test
	public void storedOrderRowsOpenTheOrderThenItsFare() {
		launch();
		login();
		goOnDuty();
		// The centre's new order, once won, is the fifth order in the history. It shows 0.00 and
		// 已接单 until a fare is set.
		long id = centre.pushNewOrder(PHONE, 0, "市民中心", "东门", 800, 0, 0, "13900139005", false);
		waitFor("the order's page", () -> newOrderPage(id) != null, 15000);
		win(id);
		openHistory(5);
		assertEquals(day(0) + " 1 0.00 | 市民中心 0.00 已接单", row(1));

		// Clicks the first order's row, which is child and position 1.
		list().performItemClick(list().getChildAt(1), 1, 0);
		idle();
		assertTrue(topFragment() instanceof NewOrder);
		// the page reads the stored order on a thread of its own
		waitFor("the stored order shown", () -> "市民中心".equals(text(R.id.tv_addr_start)), 15000);
		click(R.id.btn_get_passenger);
		waitFor("passenger aboard", () -> view(R.id.btn_reach_destination).isShown(), 15000);
		click(R.id.btn_reach_destination);
		// the row opens what the app's own database says, written once the centre has answered
		waitFor("the arrival stored", () -> new DatabaseHelper(activity).query(String.format("%08x", id)).status == 12, 15000);
		// Skipping 31 s of the screens' clock leaves the history screen on top again.
		skip(31000);
		assertTrue(topFragment() instanceof History);

		// The same row now opens the fare page, because the stored order has changed.
		list().performItemClick(list().getChildAt(1), 1, 0);
		idle();
		assertTrue(topFragment() instanceof OrderFee);
		type(R.id.pay_price_edit, "58");
		click(R.id.submit_pay_btn);
		click(R.id.cash_btn);
		waitForToast("提交成功");
		assertTrue(topFragment() instanceof History);
		// After the fare is submitted the list reloads, still with 5 orders (6 items), and the
		// first order is done at 58.00.
		waitFor("the list reloaded", () -> list().getCount() == 6 && row(1).endsWith("已完成"), 15000);
		assertEquals(6, list().getCount());
		assertEquals(day(0) + " 1 58.00 | 市民中心 58.00 已完成", row(1));
	}

	@Test
	public void rowCallsThePassengerAndPlaysTheVoice() {
		Data.Order o = new Data.Order();
		o.driverId = "10001";
		o.createTime = System.currentTimeMillis();
		o.startAddr = "市民中心";
		o.passengerPhone = "13900139005";
		// The served file holds only the six header bytes "#!AMR\n"; its URL becomes the order's
		// voice URL, so the row shows a voice button.
		o.voiceUrl = data().putFile("voice1.amr", new byte[]{'#', '!', 'A', 'M', 'R', '\n'});
		o.status = 3;
		data().addOrder(o);
		launch();
		login();
		openHistory(5);
		View row = list().getChildAt(1);
		row.findViewById(R.id.ibtn_call).performClick();
		idle();
		// externalIntents collects the intents sent to other apps; the call button sends
		// ACTION_CALL with a tel: URI of the passenger's number.
		assertEquals(Intent.ACTION_CALL, externalIntents.get(0).getAction());
		assertEquals("tel:13900139005", externalIntents.get(0).getData().toString());
		assertTrue(row.findViewById(R.id.ibtn_voice).isShown());
		row.findViewById(R.id.ibtn_voice).performClick();
		// The voice counts as played once the screen's own MediaPlayer exists and reports
		// isPlaying.
		waitFor("the voice playing", () -> ((History) topFragment()).mMediaPlayer != null
				&& ((History) topFragment()).mMediaPlayer.isPlaying(), 15000);
	}
}
