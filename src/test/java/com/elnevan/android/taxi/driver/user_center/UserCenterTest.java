/*
 * Drives the driver's user-center screens: personal info, car info, rating, password change, and
 * bank card and Alipay binding. Each test starts with openUserCenter, which launches the app, logs
 * in and opens the center from the menu, so later clicks act on that fragment stack. Results are
 * checked in three places: on the views, in activity.prefs, and in the shared Data object. That
 * object is read and changed only while holding the lock on data(). The column and typeInRow
 * helpers read and fill list rows, and binding reads one of the driver's bindings by index.
 */
package com.elnevan.android.taxi.driver.user_center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnevan.android.taxi.driver.AppTest;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.user.Login;
import com.elnevan.android.taxi.driver.user.MyOffDuty;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.Data;

public class UserCenterTest extends AppTest {

	/** Logged in, the driver opens 个人中心 from the menu. */
	private void openUserCenter() {
		launch();
		loginWithDetails();
		click(R.id.menu_menu);
		click(R.id.tv_profiles);
	}

	/** The texts of one column of a list's shown rows. */
	private static String column(ListView list, int id) {
		StringBuilder sb = new StringBuilder();
		// Only rows that are laid out are children, so this reads the shown rows, not the whole
		// adapter; an empty cell still adds its comma, as in "粤B12345," for a plate with no device
		// number.
		for (int i = 0; i < list.getChildCount(); i++) {
			sb.append(i == 0 ? "" : ",").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
		}
		return sb.toString();
	}

	/** Scrolls the list to the row, as the driver does, and types into its field. */
	private void typeInRow(ListView list, int row, String text) {
		list.setSelection(row);
		// The pause lets the list lay out after scrolling. The child index is then the row minus
		// the first visible position: row 5 shown from row 2 is child 3.
		skip(100);
		((TextView) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.et_value)).setText(text);
		// Lets the field's listeners take the text before the next scroll can recycle this row's
		// view.
		idle();
	}

	/**
	 * Index 0 is the bank card and index 1 the Alipay account, as the binding tests below check.
	 */
	private Data.Binding binding(int type) {
		synchronized (data()) {
			return data().driverByPhone(PHONE).bindings[type];
		}
	}

	@Test
	public void userCenterAndUserInfoShowTheDriver() {
		openUserCenter();
		assertTrue(topFragment() instanceof UserCenter);
		assertEquals("张师傅", text(R.id.tv_name));
		assertEquals("粤B12345", text(R.id.tv_plate_number));
		assertEquals(4, ((RatingBar) view(R.id.ratingBar1)).getNumStars());

		click(R.id.item_user_info);
		assertEquals("个人信息", title());
		assertEquals("张师傅", text(R.id.tv_name));
		assertEquals(PHONE, text(R.id.tv_phone_num));
		assertEquals("鹏城出租汽车有限公司", text(R.id.tv_company_name));
		assertEquals("YY440300123", text(R.id.tv_yyz_number));
		assertTrue(((ImageView) view(R.id.iv_portrait)).getDrawable() instanceof BitmapDrawable);
		// The call button leaves the app, so its intent is taken as the last entry of
		// externalIntents rather than from a started screen.
		click(R.id.iv_call_service);
		Intent call = externalIntents.get(externalIntents.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008000000", call.getDataString());
	}

	@Test
	public void carInfoAsksForThePasswordThenSavesTheSettings() {
		openUserCenter();
		click(R.id.item_car_info);
		ListView rows = page(CarBasicInfo.class).listView;
		assertEquals("车牌号,车机号", column(rows, R.id.tv_name));
		assertEquals("粤B12345,", column(rows, R.id.et_value));
		click(R.id.tab_device);
		// The device tab hides the alter button, which is why saveCarSettings is only called after
		// going back to the basic tab.
		assertFalse(view(R.id.btn_alter).isShown());
		ListView devices = page(CarDeviceStatus.class).listView;
		assertEquals("GPRS,顶灯,SD卡,摄像头,计价器,GPS,ID卡刷卡器,服务评价器", column(devices, R.id.tv_name));
		assertEquals("未连接,未连接,未连接,未连接,未连接,未连接,未连接,未连接", column(devices, R.id.tv_status));
		click(R.id.tab_basic);
		saveCarSettings();
	}

	/** On a lower screen the list scrolls as the driver goes down it: each setting keeps its own value. */
	@Test
	@Config(qualifiers = "+h320dp")
	public void carInfoSavesEverySettingWhenTheListScrolls() {
		// On the 320dp-high screen not all six settings fit, so typeInRow has to scroll and rows
		// are reused; the prefs check shows each value still reached its own key.
		openUserCenter();
		click(R.id.item_car_info);
		saveCarSettings();
	}

	/** The driver checks the password, types every setting and saves. */
	private void saveCarSettings() {
		ListView rows = page(CarBasicInfo.class).listView;
		click(R.id.btn_alter);
		type(R.id.et_pwd, PASSWORD);
		click(R.id.btn_enter);
		// The password goes through a request, so the test waits, up to 15 seconds, for the save
		// button to show.
		waitFor("the settings to open", () -> view(R.id.btn_save).isShown(), 15000);
		// No dialog remains once the password is accepted.
		assertNull(shownDialog());
		// In edit mode the list grows from two rows to six.
		assertEquals(6, rows.getAdapter().getCount());
		assertFalse(rows.getChildAt(0).findViewById(R.id.et_value).isEnabled());
		// values[0] and keys[0] are empty placeholders for the plate row, which is read-only, so
		// both loops start at 1.
		String[] values = {"", "0000012345", "10.0.0.8", "9000", "dial01", "secret"};
		for (int row = 1; row < values.length; row++) {
			typeInRow(rows, row, values[row]);
		}
		click(R.id.btn_save);
		assertTrue(view(R.id.btn_alter).isShown());
		String[] keys = {"", "car_settings_device_number", "car_settings_server_ip", "car_settings_server_port",
				"car_settings_dial_account", "car_settings_dial_pwd"};
		for (int row = 1; row < keys.length; row++) {
			// Each typed value is stored under its own prefs key; a value landing in another row
			// would fail here.
			assertEquals(values[row], activity.prefs.getString(keys[row], null));
		}
		// After saving, the list is back to its two read-only rows, now with the typed device
		// number.
		assertEquals("粤B12345,0000012345", column(rows, R.id.et_value));
	}

	@Test
	public void ratingShowsLevelPointsAndStarsAndHowToUpgrade() {
		openUserCenter();
		click(R.id.item_rating);
		// The rank text is waited for because it only fills once the reputation reply arrives.
		waitFor("the reputation", () -> text(R.id.tv_rank).length() > 0, 15000);
		assertEquals("当前等级：四星", text(R.id.tv_current_rating));
		assertEquals(4, ((RatingBar) view(R.id.ratingBar1)).getNumStars());
		// 60 good ratings out of 100 give "60/100" here, a progress of 60 with max 100, and 100 -
		// 60 = 40 still needed for the next level.
		assertEquals("60/100", text(R.id.tv_progress));
		ProgressBar progress = view(R.id.progressBar1);
		assertEquals(60, progress.getProgress());
		assertEquals(100, progress.getMax());
		assertEquals("再获40个好评即可升级", text(R.id.tv_count_more_to_upgrade));
		assertEquals("第12名", text(R.id.tv_rank));

		click(R.id.btn_how_to_upgrade);
		assertTrue(topFragment() instanceof HowToUpgrade);
		assertEquals("如何提升等级", title());
		// Back from HowToUpgrade returns to Rating, not to the center.
		back();
		assertTrue(topFragment() instanceof Rating);
	}

	/** Opens the password change with the old password and the new one 654321 typed in. */
	private void fillPasswordChange() {
		openUserCenter();
		click(R.id.item_update_password);
		type(R.id.et_old_pwd, PASSWORD);
		type(R.id.et_new_pwd, "654321");
		type(R.id.et_chk_new_pwd, "654321");
	}

	@Test
	public void changedPasswordLogsInAfterwards() {
		fillPasswordChange();
		click(R.id.btn_next);
		// After a successful change the app returns to UserCenter.
		waitForToast("修改成功！");
		assertTrue(topFragment() instanceof UserCenter);

		back();
		assertTrue(topFragment() instanceof MyOffDuty);
		// Logging out and back in checks that the server now holds the new password: the old one
		// gets "密码错误" and stays on Login.
		click(R.id.btn_exit);
		click(R.id.btn_enter);
		type(R.id.et_phone_num, PHONE);
		type(R.id.et_pwd, PASSWORD);
		click(R.id.btn_login);
		waitForToast("密码错误");
		assertTrue(topFragment() instanceof Login);
		type(R.id.et_pwd, "654321");
		click(R.id.btn_login);
		waitFor("the home screen", () -> topFragment() instanceof MyOffDuty, 15000);
	}

	/** The driver goes back while the change is on its way: its late reply closes no other screen. */
	@Test
	public void leavingThePasswordChangeKeepsTheUserCenter() {
		fillPasswordChange();
		List<Runnable> requests = new ArrayList<>();
		// AsyncTask work is collected instead of run, so the change request is still pending when
		// back() leaves the screen.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		click(R.id.btn_next);
		back();
		// The default executor is restored before the held requests run, so anything they start
		// runs normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		requests.forEach(Runnable::run);
		idle();
		// The late reply must not pop the UserCenter that is now on top.
		assertTrue(topFragment() instanceof UserCenter);
	}

	@Test
	public void passwordChecksRefuseShortMismatchedAndWrongPasswords() {
		openUserCenter();
		click(R.id.item_update_password);
		// Each case is old, new, confirm and expected toast; all are refused before any request,
		// which is why latestToast is read at once without waiting.
		String[][] cases = {
				{"12345", "654321", "654321", "请输入长度大于6位的原密码！"},
				{PASSWORD, "65432", "65432", "请输入长度大于6位的新密码！"},
				{PASSWORD, PASSWORD, PASSWORD, "密码未修改！"},
				{PASSWORD, "654321", "", "请再次输入新密码！"},
				{PASSWORD, "654321", "654320", "新密码输入不一致！！"}};
		for (String[] c : cases) {
			type(R.id.et_old_pwd, c[0]);
			type(R.id.et_new_pwd, c[1]);
			type(R.id.et_chk_new_pwd, c[2]);
			click(R.id.btn_next);
			assertEquals(c[3], latestToast());
		}
		// The last case, a mismatched confirmation, leaves the confirm field emptied by the app.
		assertEquals("", text(R.id.et_chk_new_pwd));
		// The new password field still holds 654321 from the cases, so only the old password and
		// confirmation are retyped.
		type(R.id.et_old_pwd, "111111");
		type(R.id.et_chk_new_pwd, "654321");
		click(R.id.btn_next);
		// A wrong old password passes the local checks and is refused by the reply, so the toast
		// is waited for.
		waitForToast("原密码错误");
		assertTrue(topFragment() instanceof UpdatePassword);
		// The stored password is unchanged after the refusal.
		assertEquals(PASSWORD, data().driverByPhone(PHONE).pwd);

		// CarInfo's check of the password before the settings open
		back();
		click(R.id.item_car_info);
		click(R.id.btn_alter);
		type(R.id.et_pwd, "123");
		click(R.id.btn_enter);
		// Car info's own check refuses "123" before any request.
		assertEquals("请输入长度大于4位的密码！", latestToast());
		type(R.id.et_pwd, "654321");
		click(R.id.btn_enter);
		waitForToast("密码错误");
		// A wrong password keeps the dialog open and the settings closed.
		assertNotNull(shownDialog());
		assertFalse(view(R.id.btn_save).isShown());
	}

	@Test
	public void bankCardIsBoundAndReadBack() {
		openUserCenter();
		click(R.id.item_card_management);
		waitFor("the binding", () -> "绑定银行卡".equals(title()), 15000);
		assertEquals("张师傅", text(R.id.et_name));
		assertEquals("绑定", text(R.id.btn_enter));
		((Spinner) view(R.id.spinner1)).setSelection(5);
		// Spinner position 5, chosen above, is the bank that is later read back as bankName and as
		// the spinner's selected item.
		type(R.id.et_card_number, "6225880012345678");
		click(R.id.btn_enter);
		waitForToast("绑定成功");
		assertTrue(topFragment() instanceof UserCenter);
		assertEquals("6225880012345678", binding(0).account);
		assertEquals("招商银行", binding(0).bankName);
		assertEquals("张师傅", binding(0).accountName);

		click(R.id.item_card_management);
		// With a binding stored, the same item opens with the "修改银行卡" title and the fields filled.
		waitFor("the binding read back", () -> "修改银行卡".equals(title()), 15000);
		assertEquals("6225880012345678", text(R.id.et_card_number));
		assertEquals("招商银行", ((Spinner) view(R.id.spinner1)).getSelectedItem());
		// The read-back card number is locked; the first click on the button unlocks it and
		// changes the button text to "保存".
		assertFalse(view(R.id.et_card_number).isEnabled());
		click(R.id.btn_enter);
		assertEquals("保存", text(R.id.btn_enter));
		assertTrue(view(R.id.et_card_number).isEnabled());
	}

	@Test
	public void alipayAccountIsBoundAndReadBack() {
		openUserCenter();
		click(R.id.item_alipay);
		waitFor("the binding", () -> "绑定支付宝".equals(title()), 15000);
		type(R.id.et_alipay, "zhang@example.com");
		click(R.id.btn_enter);
		waitForToast("绑定成功");
		assertTrue(topFragment() instanceof UserCenter);
		assertEquals("zhang@example.com", binding(1).account);

		click(R.id.item_alipay);
		waitFor("the binding read back", () -> "修改支付宝".equals(title()), 15000);
		assertEquals("zhang@example.com", text(R.id.et_alipay));
		assertEquals("修改", text(R.id.btn_enter));
		assertFalse(view(R.id.et_alipay).isEnabled());
	}

	@Test
	public void accountChecksRefuseShortCardsUnknownCardsAndEmptyAlipay() {
		openUserCenter();
		click(R.id.item_card_management);
		waitFor("the binding", () -> "绑定银行卡".equals(title()), 15000);
		// A 15-digit number is refused locally, with no request.
		type(R.id.et_card_number, "622588001234567");
		click(R.id.btn_enter);
		assertEquals("请输入正确的银行卡号！", latestToast());
		// A 20-digit number passes the local check but the reply refuses it, so the screen stays
		// and the stored account stays empty.
		type(R.id.et_card_number, "62258800123456789012");
		click(R.id.btn_enter);
		waitForToast("银行卡号无效");
		assertTrue(topFragment() instanceof CardManagement);
		assertEquals("", binding(0).account);

		back();
		click(R.id.item_alipay);
		waitFor("the binding", () -> "绑定支付宝".equals(title()), 15000);
		// An empty Alipay field is refused locally and the screen stays.
		click(R.id.btn_enter);
		assertEquals("请输入正确的支付宝账号！", latestToast());
		assertTrue(topFragment() instanceof AlipayManagement);
	}

	@Test
	public void driverUnderReviewCannotChangePasswordAccountsOrCar() {
		synchronized (data()) {
			// Set before login so the driver loads with this status; every item below then shows
			// the same toast, and its inputs stay disabled.
			data().driverByPhone(PHONE).verifyStatus = 1;
		}
		openUserCenter();
		String underReview = "正在审核您的资料，暂无法操作";
		click(R.id.item_update_password);
		assertEquals(underReview, latestToast());
		assertFalse(view(R.id.et_old_pwd).isEnabled());
		back();
		click(R.id.item_card_management);
		assertEquals(underReview, latestToast());
		assertFalse(view(R.id.et_card_number).isEnabled());
		back();
		click(R.id.item_alipay);
		assertEquals(underReview, latestToast());
		assertFalse(view(R.id.et_alipay).isEnabled());
		back();
		click(R.id.item_car_info);
		click(R.id.btn_alter);
		assertEquals(underReview, latestToast());
		// For car info the refusal comes instead of the password dialog.
		assertNull(shownDialog());
	}
}
