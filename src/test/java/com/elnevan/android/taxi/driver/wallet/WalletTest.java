/*
 * Drives the wallet reached from the menu: its figures and two panels, card and Alipay binding
 * started from the withdrawal panel, withdrawals, the withdrawal and income lists, and the income
 * charts. Tests seed Data under the lock on data() before openWallet, so the wallet loads the
 * seeded values. Screen text is then compared either with fixed strings or with totals computed
 * from the same Data by monthTotals and yearTotals. Helpers read list columns, compare drawables
 * by bitmap, capture a chart's text by drawing it onto a recording Canvas, and find a view by type
 * with a depth-first walk.
 */
package com.elnevan.android.taxi.driver.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnevan.android.taxi.driver.AppTest;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.ViewGraphical;
import com.elnevan.android.taxi.driver.user.MyOffDuty;
import com.elnevan.android.taxi.driver.user_center.AlipayManagement;
import com.elnevan.android.taxi.driver.user_center.CardManagement;

import org.junit.Test;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.Data;

public class WalletTest extends AppTest {

	private static final String CARD = "6225880012345678";
	private static final String ALIPAY = "zhang@example.com";

	/** Logged in, the driver opens 钱包账户 from the menu and waits for the figures. */
	private void openWallet() {
		launch();
		loginWithDetails();
		click(R.id.menu_menu);
		click(R.id.tv_wallet);
		// The figures count as loaded once the loading overlay is hidden.
		waitFor("the wallet's figures", () -> !view(R.id.view_loading).isShown(), 15000);
	}

	private Data.Driver driver() {
		return data().driverByPhone(PHONE);
	}

	/** From the withdrawal panel: the bank card is not bound yet, so the app leads to binding it. */
	private void bindCardFromWallet() {
		// With no card bound, the click toasts and opens CardManagement; after binding, the app
		// returns to Wallet, not to the user center.
		click(R.id.tv_withdraw_to_bank);
		assertEquals("请绑定银行账号", latestToast());
		assertTrue(topFragment() instanceof CardManagement);
		waitFor("the binding", () -> "绑定银行卡".equals(title()), 15000);
		type(R.id.et_card_number, CARD);
		click(R.id.btn_enter);
		waitForToast("绑定成功");
		assertTrue(topFragment() instanceof Wallet);
	}

	private void bindAlipayFromWallet() {
		click(R.id.tv_withdraw_to_alipay);
		assertEquals("请绑定支付宝账号", latestToast());
		assertTrue(topFragment() instanceof AlipayManagement);
		waitFor("the binding", () -> "绑定支付宝".equals(title()), 15000);
		type(R.id.et_alipay, ALIPAY);
		click(R.id.btn_enter);
		waitForToast("绑定成功");
		assertTrue(topFragment() instanceof Wallet);
	}

	/** Types key by key at the cursor, as the driver does, so the field's watcher sees each key. */
	private String typeKeys(int id, String keys) {
		EditText field = view(id);
		// The field is emptied first, so the result holds only what the field kept of these keys.
		field.setText("");
		for (char key : keys.toCharArray()) {
			field.setSelection(field.length());
			// Inserting one key at a time at the end, then idling, lets the watcher trim the text
			// before the next key; "12345" comes back as "1234" below.
			field.getText().insert(field.getSelectionEnd(), String.valueOf(key));
			idle();
		}
		return field.getText().toString();
	}

	/** Withdraws the amount from the open withdraw screen and waits for the wallet to show the new balance. */
	private void withdraw(String amount, String question, String balance) {
		type(R.id.et_value, amount);
		// The first click only asks the confirmation question; the second sends the withdrawal.
		click(R.id.btn_enter);
		assertEquals(question, text(R.id.tv_question));
		click(R.id.btn_enter);
		waitForToast("提现成功");
		assertTrue(topFragment() instanceof Wallet);
		waitFor("the new balance", () -> balance.equals(text(R.id.tv_balance)), 15000);
	}

	private static String column(ListView list, int id) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(id);
			// Hidden cells read as "-", so a row that hides its date or day total shows as "-".
			sb.append(i == 0 ? "" : ",").append(v.isShown() ? ((TextView) v).getText() : "-");
		}
		return sb.toString();
	}

	private boolean shows(ImageView image, int drawable) {
		// The drawables are different objects, so their bitmaps are compared pixel by pixel with
		// sameAs.
		return ((BitmapDrawable) image.getDrawable()).getBitmap()
				.sameAs(((BitmapDrawable) activity.getResources().getDrawable(drawable)).getBitmap());
	}

	/** What the page's chart draws under and over its bars, as "label=value" pairs; null until a chart is laid out. */
	private static String chart(Fragment page) {
		ViewGraphical chart = find(page.getView(), ViewGraphical.class);
		// Null until a ViewGraphical exists and has a width, that is, until it has been laid out.
		if (chart == null || chart.getWidth() == 0) {
			return null;
		}
		List<String> texts = new ArrayList<>();
		// Only drawText calls are recorded; drawing straight onto the canvas gives the texts in
		// drawn order.
		chart.drawChart(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		// the unit first, then each bar's value and label
		StringBuilder sb = new StringBuilder();
		// texts[0] is the unit, then value and label alternate; ["元","12.0","1","0","2"] gives
		// "1=12.0,2=0". The i + 1 bound drops a last text that has no pair.
		for (int i = 1; i + 1 < texts.size(); i += 2) {
			sb.append(sb.length() == 0 ? "" : ",").append(texts.get(i + 1)).append('=').append(texts.get(i));
		}
		return sb.toString();
	}

	/** The message shown over the page, or null when none is shown. */
	private static String message(Fragment page) {
		View loading = page.getView().findViewById(R.id.view_loading);
		TextView text = find(loading, TextView.class);
		// Null when the overlay or its text is hidden.
		return loading.isShown() && text.isShown() ? text.getText().toString() : null;
	}

	/**
	 * Pre-order depth-first search that returns the first view of the type, or null when there is
	 * none.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The stand-in's incomes of the driver summed by month of the year, as the chart should show them. */
	private String monthTotals(int year) {
		// Thirteen slots so that month numbers 1 to 12 index directly; slot 0 is unused.
		double[] months = new double[13];
		synchronized (data()) {
			for (Data.Income income : driver().incomes) {
				// timeSec is in epoch seconds and is placed in the system zone's calendar.
				LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochSecond(income.timeSec), ZoneId.systemDefault());
				if (t.getYear() == year) {
					months[t.getMonthValue()] += income.fee;
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int m = 1; m <= 12; m++) {
			// Empty months print "0" and others print one decimal: 134.5 gives "134.5" and 32
			// gives "32.0".
			sb.append(m == 1 ? "" : ",").append(m).append('=').append(months[m] == 0 ? "0" : String.format("%.1f", months[m]));
		}
		return sb.toString();
	}

	/** The stand-in's incomes of the driver summed by year, oldest first. */
	private String yearTotals() {
		// TreeMap keeps the years ascending, which gives the oldest-first order.
		TreeMap<Integer, Double> years = new TreeMap<>();
		synchronized (data()) {
			for (Data.Income income : driver().incomes) {
				years.merge(LocalDateTime.ofInstant(Instant.ofEpochSecond(income.timeSec), ZoneId.systemDefault()).getYear(),
						income.fee, Double::sum);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, Double> e : years.entrySet()) {
			sb.append(sb.length() == 0 ? "" : ",").append(e.getKey()).append('=').append(String.format("%.1f", e.getValue()));
		}
		return sb.toString();
	}

	@Test
	public void walletShowsBalanceIncomeAndWithdrawalsAndItsTwoPanels() {
		// Seeded before openWallet so the first load shows these figures.
		synchronized (data()) {
			driver().withdrawnTotal = 30;
			driver().pendingWithdraw = 12.5;
		}
		openWallet();
		assertEquals("500.00", text(R.id.tv_balance));
		// 186.00 is the sum of the four incomes listed in the income details test: 86 + 48.5 + 19
		// + 32.5.
		assertEquals("186.00", text(R.id.tv_total_income));
		assertEquals("30.00", text(R.id.tv_total_withdrawal));
		assertEquals("12.50", text(R.id.tv_nodone_tixian));

		// The withdrawal panel replaces the first panel, and back returns to the first panel
		// before leaving the wallet.
		click(R.id.tv_withdraw);
		assertFalse(view(R.id.layout_wallet1).isShown());
		assertTrue(view(R.id.tv_withdraw_to_bank).isShown());
		assertTrue(view(R.id.tv_withdraw_to_alipay).isShown());
		back();
		assertTrue(view(R.id.layout_wallet1).isShown());
		assertFalse(view(R.id.layout_wallet2).isShown());
		back();
		assertTrue(topFragment() instanceof MyOffDuty);
	}

	@Test
	public void withdrawalsToTheCardAndToAlipayLowerTheBalance() {
		openWallet();
		click(R.id.tv_withdraw);
		bindCardFromWallet();
		click(R.id.tv_withdraw_to_bank);
		assertTrue(topFragment() instanceof WithdrawToBank);
		assertEquals("张师傅", text(R.id.et_name));
		assertEquals(CARD, text(R.id.et_account));
		assertEquals("中国工商银行", text(R.id.tv_hint_bank));
		assertEquals("500.00", text(R.id.tv_balance));
		// 500 - 120.5 leaves "379.50", and the withdrawn total becomes 120.50.
		withdraw("120.5", "您将提现120.5元到银行卡", "379.50");
		assertEquals("120.50", text(R.id.tv_total_withdrawal));

		bindAlipayFromWallet();
		click(R.id.tv_withdraw_to_alipay);
		assertTrue(topFragment() instanceof WithdrawToAlipay);
		assertEquals(ALIPAY, text(R.id.et_account));
		assertEquals("379.50", text(R.id.tv_balance));
		// 379.5 - 80 leaves 299.50, and the withdrawn total becomes 120.5 + 80 = 200.50.
		withdraw("80", "您将提现80元到支付宝", "299.50");
		assertEquals("200.50", text(R.id.tv_total_withdrawal));
		synchronized (data()) {
			assertEquals(299.5, driver().balance, 0.001);
			assertEquals(2, driver().withdrawals.size());
		}
	}

	@Test
	public void amountChecksRefuseEmptyZeroTooMuchAndAThirdDecimal() {
		synchronized (data()) {
			// With a balance of 2000, 2500 fails the balance check while 1500 passes it and meets
			// the daily limit instead.
			driver().balance = 2000;
		}
		openWallet();
		click(R.id.tv_withdraw);
		bindCardFromWallet();
		click(R.id.tv_withdraw_to_bank);
		String[][] cases = {
				{"", "请输入提现金额！"},
				{".", "金额有误！"},
				{"0", "请输入大于0的金额！"},
				{"2500", "余额不足！"},
				{"1500", "金额不得高于每日限额！"}};
		for (String[] c : cases) {
			type(R.id.et_value, c[0]);
			click(R.id.btn_enter);
			assertEquals(c[1], latestToast());
			// A refused amount never opens the confirmation dialog.
			assertNull(shownDialog());
		}
		// The watcher drops a fifth whole digit and a third decimal.
		assertEquals("1234", typeKeys(R.id.et_value, "12345"));
		assertEquals("12.34", typeKeys(R.id.et_value, "12.345"));
		back();
		bindAlipayFromWallet();
		click(R.id.tv_withdraw_to_alipay);
		assertEquals("12.34", typeKeys(R.id.et_value, "12.345"));
		type(R.id.et_value, "2500");
		click(R.id.btn_enter);
		assertEquals("余额不足！", latestToast());
		synchronized (data()) {
			// None of the refused attempts recorded a withdrawal.
			assertEquals(0, driver().withdrawals.size());
		}
	}

	@Test
	public void withdrawalDetailsListTheWithdrawalsNewestFirstWithTheirIcons() {
		openWithdrawalDetails(ALIPAY);
		ListView list = view(R.id.listview);
		waitFor("the withdrawals", () -> list.getChildCount() == 2, 15000);
		// Newest first: the Alipay withdrawal from an hour ago comes before the card one from two
		// hours ago.
		assertEquals("提现到支付宝,提现到银行卡", column(list, R.id.tv_content));
		assertEquals(ALIPAY + "," + CARD, column(list, R.id.tv_account));
		assertEquals("80.0,120.5", column(list, R.id.tv_money));
		String day = LocalDate.now().toString();
		// The first argument is the failure message; every time cell starts with today's date
		// followed by "日 ".
		assertTrue(column(list, R.id.tv_time), column(list, R.id.tv_time).startsWith(day + "日 "));
		assertTrue(shows(list.getChildAt(0).findViewById(R.id.iv_type), R.drawable.ic_bank_alipay));
		// The card withdrawal, seeded with bankCode 6, is drawn with R.drawable.ic_bank_zhaohang.
		assertTrue(shows(list.getChildAt(1).findViewById(R.id.iv_type), R.drawable.ic_bank_zhaohang));
	}

	/**
	 * The driver withdrew 120.5 to the bank card two hours ago and 80 to Alipay an hour ago, to that
	 * account (null: none given); opens the withdrawal list.
	 */
	private void openWithdrawalDetails(String alipayAccount) {
		// Data keeps times in epoch seconds, hence the division of the milliseconds.
		long now = System.currentTimeMillis() / 1000;
		Data.Withdrawal card = new Data.Withdrawal();
		card.timeSec = now - 7200;
		card.tradeType = 4;
		card.bankCode = 6;
		card.account = CARD;
		card.amount = 120.5;
		Data.Withdrawal alipay = new Data.Withdrawal();
		alipay.timeSec = now - 3600;
		alipay.tradeType = 1;
		alipay.account = alipayAccount;
		alipay.amount = 80;
		synchronized (data()) {
			driver().withdrawals.add(card);
			driver().withdrawals.add(alipay);
		}
		openWallet();
		click(R.id.tv_withdrawal_details);
	}

	@Test
	public void aWithdrawalTheListCannotReadIsAServerErrorWithNoRowsShown() {
		// With the Alipay account left null, the list reports a server error and shows no rows.
		openWithdrawalDetails(null);
		waitForToast("服务器出错，请稍后重试");
		idle();
		assertEquals(0, ((ListView) view(R.id.listview)).getChildCount());
		assertTrue(visibleTexts().contains("没有您的提现记录"));
	}

	@Test
	public void incomeDetailsListTheFaresByDayWithDayTotals() {
		openWallet();
		click(R.id.tv_income_details);
		ListView list = view(R.id.listview);
		waitFor("the incomes", () -> list.getChildCount() == 4, 15000);
		// Four incomes, newest first; the day total shows on a day's first row and is hidden on
		// the next, so 86.0 + 48.5 gives "134.50" then "-".
		assertEquals("86.0,48.5,19.0,32.5", column(list, R.id.tv_money));
		assertEquals("17:45,08:30,12:10,21:05", column(list, R.id.tv_time));
		assertEquals("车费收入,车费收入,车费收入,车费收入", column(list, R.id.tv_content));
		LocalDate today = LocalDate.now();
		// The dates are yesterday, three days ago and forty days ago, with the second row of
		// yesterday showing no date.
		assertEquals(today.minusDays(1) + ",-," + today.minusDays(3) + "," + today.minusDays(40), column(list, R.id.tv_date));
		assertEquals("134.50,-,19.00,32.50", column(list, R.id.tv_fee_sum));
	}

	@Test
	public void incomeStatisticsChartTheMonthsOfAYearAndTheYears() {
		int year = LocalDate.now().getYear();
		openWallet();
		click(R.id.tv_income_statics);
		MonthlyStatics months = page(MonthlyStatics.class);
		YearlyStatics years = page(YearlyStatics.class);
		// Both chart pages are created when the statistics open, and each needs its own data and
		// layout before its text can be read.
		waitFor("the charts", () -> chart(months) != null && chart(years) != null, 15000);
		assertEquals(String.valueOf(year), text(R.id.tv_year));
		assertEquals(monthTotals(year), chart(months));
		// At the current year the next-year arrow is hidden, so the chart cannot move past it.
		assertFalse(view(R.id.iv_year_next).isShown());

		click(R.id.iv_year_pre);
		assertEquals(String.valueOf(year - 1), text(R.id.tv_year));
		waitFor("last year's chart", () -> monthTotals(year - 1).equals(chart(months)), 15000);
		assertTrue(view(R.id.iv_year_next).isShown());
		click(R.id.iv_year_next);
		waitFor("this year's chart", () -> monthTotals(year).equals(chart(months)), 15000);
		assertFalse(view(R.id.iv_year_next).isShown());
		assertEquals(2, ((ViewGroup) months.getView().findViewById(R.id.layout)).getChildCount());

		click(R.id.tab_year);
		assertEquals(yearTotals(), chart(years));
	}

	@Test
	public void emptyOrUnreachableListsAndChartsSayWhy() {
		openWallet();
		click(R.id.tv_withdrawal_details);
		// With no withdrawals seeded, the list shows the toast and its empty-list text.
		waitForToast("暂无数据");
		assertTrue(visibleTexts().contains("没有您的提现记录"));
		back();

		// Once the API stops answering, both statistics pages end with "网络出错" and draw no chart;
		// the waits are longer to leave time for the requests to give up.
		api.stop();
		click(R.id.tv_income_statics);
		MonthlyStatics months = page(MonthlyStatics.class);
		YearlyStatics years = page(YearlyStatics.class);
		waitFor("the yearly page to give up", () -> "网络出错".equals(message(years)), 30000);
		waitFor("the monthly page to give up", () -> "网络出错".equals(message(months)), 30000);
		assertNull(chart(months));
	}
}
