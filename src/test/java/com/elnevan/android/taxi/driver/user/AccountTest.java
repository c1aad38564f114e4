package com.elnevan.android.taxi.driver.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.elnevan.android.taxi.driver.AppTest;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Constants;
import com.elnevan.android.taxi.driver.History;
import com.elnevan.android.taxi.driver.info_center.InfoCenter;
import com.elnevan.android.taxi.driver.map.Map;
import com.elnevan.android.taxi.driver.settings.Settings;
import com.elnevan.android.taxi.driver.user_center.UserCenter;
import com.elnevan.android.taxi.driver.wallet.Wallet;

import org.junit.Test;

import standin.Data;

public class AccountTest extends AppTest {

	@Test
	public void logInShowsTheDriverOnTheOffDutyHome() {
		launch();
		login();
		// Name and portrait load asynchronously; the portrait counts as loaded once a bitmap 16 px
		// wide is shown.
		waitFor("the driver's name and portrait", () -> topFragment() instanceof MyOffDuty
				&& "张师傅".equals(text(R.id.tv_name))
				&& ((ImageView) view(R.id.iv_portrait)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) view(R.id.iv_portrait)).getDrawable()).getBitmap().getWidth() == 16, 15000);
		assertEquals(4, ((RatingBar) view(R.id.ratingBar1)).getNumStars());
		assertEquals("我的人人", title());
	}

	@Test
	public void loginRefusesAShortNumberAndAWrongPassword() {
		launch();
		// Ten digits are refused locally, so the toast is already there; the wrong password needs
		// the server, hence the wait.
		type(R.id.et_phone_num, "1380013800");
		type(R.id.et_pwd, PASSWORD);
		click(R.id.btn_login);
		assertEquals("请输入正确的手机号码！", latestToast());

		type(R.id.et_phone_num, PHONE);
		type(R.id.et_pwd, "654321");
		click(R.id.btn_login);
		waitForToast("密码错误");
		// A wrong password clears the password field.
		assertEquals("", text(R.id.et_pwd));
		assertTrue(topFragment() instanceof Login);
	}

	@Test
	public void numbersUsedBeforeDropDownAndCanBePicked() {
		launch();
		login();
		// Exit and confirm log out back to Login, where the number just used is remembered.
		click(R.id.btn_exit);
		click(R.id.btn_enter);
		type(R.id.et_phone_num, "");
		ListView list = view(R.id.listview);
		View field = view(R.id.et_phone_num);
		long t = SystemClock.uptimeMillis();
		// Down and up at the same time near the field's right edge, width minus 5, form a tap on
		// its dropdown control.
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, field.getWidth() - 5, 10, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, field.getWidth() - 5, 10, 0));
		idle();
		assertTrue(list.isShown());
		assertEquals(PHONE, list.getAdapter().getItem(0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(PHONE, text(R.id.et_phone_num));
		assertFalse(list.isShown());
	}

	@Test
	public void registerInThreeSteps() {
		String phone = "13700137000";
		launch();
		click(R.id.btn_register);
		// step 1: the phone is checked, a code sent, and a wrong code refused
		type(R.id.et_phone_num, phone);
		click(R.id.btn_get_vercode);
		// Waits for both the code at the server and the button's countdown, whose text ends in the
		// seconds character.
		waitFor("the SMS code", () -> data().lastAuthCode(phone) != null && text(R.id.btn_get_vercode).endsWith("秒"), 15000);
		String code = data().lastAuthCode(phone);
		// Types a code sure to differ from the real one: "4321" when the code is "1234", otherwise
		// "1234".
		type(R.id.et_vercode, code.equals("1234") ? "4321" : "1234");
		type(R.id.et_pwd, "abc123");
		((CheckBox) view(R.id.checkBox1)).setChecked(true);
		click(R.id.btn_next);
		waitForToast("验证码错误");
		type(R.id.et_vercode, code);
		click(R.id.btn_next);
		waitFor("Register2", () -> topFragment() instanceof Register2, 15000);

		// step 2: companies, field checks, the portrait
		Spinner companies = view(R.id.spinner_company_name);
		waitFor("the company list", () -> companies.getCount() == 3, 15000);
		type(R.id.et_name, "李四");
		type(R.id.et_yyz_number, "YY123");
		// This plate is refused, while "粤B54321" below passes.
		type(R.id.et_plate_number, "粤B123");
		type(R.id.et_id_number, "440301199001011234");
		click(R.id.btn_next);
		assertEquals("请输入您的车牌号码！", latestToast());
		type(R.id.et_plate_number, "粤B54321");
		click(R.id.btn_next);
		assertEquals("请设置头像！", latestToast());
		click(R.id.btn_set_portrait);
		// Choosing a picture runs in its own activity; after the answer the main activity is back
		// on top.
		assertTrue(top() instanceof ActivityPictureChoice);
		click(R.id.btn_take_photo);
		answerPicture();
		waitForToast("头像上传成功！");
		assertTrue(top() instanceof com.elnevan.android.taxi.driver.ActivityMain);
		click(R.id.btn_next);
		waitFor("Register3", () -> topFragment() instanceof Register3, 5000);

		// step 3: the permit photo and the registration
		click(R.id.btn_enter_and_upload);
		assertEquals("请设置运营资格证照片！", latestToast());
		click(R.id.btn_take_photo);
		click(R.id.btn_take_photo);
		answerPicture();
		waitForToast("上传成功！");
		click(R.id.btn_enter_and_upload);
		waitForToast("注册成功，请等待审核！");
		assertTrue(topFragment() instanceof Login);
		Data.Driver driver = data().driverByPhone(phone);
		assertEquals("李四", driver.name);
		assertEquals("粤B54321", driver.carNo);
		assertEquals("abc123", driver.pwd);
		// The new driver has the typed details and verifyStatus 1.
		assertEquals(1, driver.verifyStatus);
	}

	/** Registration step 1 for that number with the password abc123, on to Register2. */
	private void registerFirstStep(String phone) {
		click(R.id.btn_register);
		type(R.id.et_phone_num, phone);
		click(R.id.btn_get_vercode);
		waitFor("the SMS code", () -> data().lastAuthCode(phone) != null, 15000);
		type(R.id.et_vercode, data().lastAuthCode(phone));
		type(R.id.et_pwd, "abc123");
		((CheckBox) view(R.id.checkBox1)).setChecked(true);
		click(R.id.btn_next);
		waitFor("Register2", () -> topFragment() instanceof Register2, 15000);
	}

	/** Types the driver's details of registration step 2. */
	private void typeSecondStepFields() {
		type(R.id.et_name, "李四");
		type(R.id.et_yyz_number, "YY123");
		type(R.id.et_plate_number, "粤B54321");
		type(R.id.et_id_number, "440301199001011234");
	}

	/** Fills registration step 2 (once the company list is in) and sets the portrait. */
	private void fillSecondStep() {
		typeSecondStepFields();
		click(R.id.btn_set_portrait);
		click(R.id.btn_take_photo);
		answerPicture();
		waitForToast("头像上传成功！");
	}

	@Test
	public void registrationKeepsNoPlainPassword() {
		launch();
		registerFirstStep("13700137000");
		// No stored pref value equals the typed password.
		assertFalse(activity.prefs.getAll().containsValue("abc123"));
	}

	@Test
	public void backFromTheLastRegistrationStepThePortraitCanBeSetAgain() {
		launch();
		registerFirstStep("13700137000");
		waitFor("the company list", () -> ((Spinner) view(R.id.spinner_company_name)).getCount() == 3, 15000);
		fillSecondStep();
		// The portrait URL is kept so the wait below can see a new upload change it.
		String portrait = activity.prefs.getString("register_portrait_image_url", "");
		click(R.id.btn_next);
		waitFor("Register3", () -> topFragment() instanceof Register3, 5000);
		back();
		click(R.id.btn_set_portrait);
		click(R.id.btn_take_photo);
		answerPicture();
		waitFor("the new portrait", () -> !portrait.equals(activity.prefs.getString("register_portrait_image_url", "")), 15000);
		click(R.id.btn_next);
		waitFor("Register3", () -> topFragment() instanceof Register3, 5000);
	}

	@Test
	public void companyListThatCouldNotLoadIsAskedFor() {
		launch();
		registerFirstStep("13700137000");
		waitFor("the company list", () -> ((Spinner) view(R.id.spinner_company_name)).getCount() == 3, 15000);
		fillSecondStep();
		back();
		// Back from step 2 to step 1, then with the server stopped the next click opens Register2
		// but the company list cannot load.
		api.stop();
		click(R.id.btn_next);
		waitFor("Register2", () -> topFragment() instanceof Register2, 5000);
		waitForToast("网络出错，请检查网络");
		typeSecondStepFields();
		click(R.id.btn_next);
		// With no company to pick, step 2 is refused and stays open.
		assertEquals("请选择公司！", latestToast());
		assertTrue(topFragment() instanceof Register2);
	}

	@Test
	public void forgottenPasswordIsReset() {
		launch();
		click(R.id.tv_forgot_password);
		type(R.id.et_phone_num, PHONE);
		click(R.id.btn_get_vercode);
		waitFor("the SMS code", () -> data().lastAuthCode(PHONE) != null, 15000);
		type(R.id.et_vercode, data().lastAuthCode(PHONE));
		click(R.id.btn_next);
		waitFor("ResetPassword2", () -> topFragment() instanceof ResetPassword2, 15000);
		type(R.id.et_new_pwd, "654321");
		type(R.id.et_chk_new_pwd, "654321");
		click(R.id.btn_next);
		waitForToast("修改成功！");
		assertTrue(topFragment() instanceof Login);

		type(R.id.et_phone_num, PHONE);
		type(R.id.et_pwd, PASSWORD);
		click(R.id.btn_login);
		waitForToast("密码错误");
		type(R.id.et_pwd, "654321");
		click(R.id.btn_login);
		// Login with the new password gets as far as setting the token check flag.
		waitFor("the token check", () -> Constants.CHECK_TOKEN, 15000);
	}

	@Test
	public void resetCodeRefusedByTheServerIsShownAndCanBeAskedAgain() {
		launch();
		click(R.id.tv_forgot_password);
		// A number beginning with 2 is refused by the server; the code button stays enabled so it
		// can be asked again.
		type(R.id.et_phone_num, "23800138000");
		click(R.id.btn_get_vercode);
		waitForToast("手机号码格式错误");
		assertTrue(view(R.id.btn_get_vercode).isEnabled());
	}

	@Test
	public void offDutyHomeShowsTodaysIncomeAndLeadsToUserCenterAndWallet() {
		// Income of 30 dated now shows on the off-duty home as today's "￥30.00".
		data().addIncome("10001", 30, System.currentTimeMillis());
		launch();
		login();
		waitFor("today's income", () -> "￥30.00".equals(text(R.id.tv_balance)), 15000);
		click(R.id.iv_portrait);
		assertTrue(topFragment() instanceof UserCenter);
		back();
		click(R.id.layout_money);
		assertTrue(topFragment() instanceof Wallet);
	}

	@Test
	public void logOutClearsTheDriver() {
		launch();
		login();
		click(R.id.btn_exit);
		assertEquals("您确定要退出出租车司机端？", text(R.id.tv_question));
		click(R.id.btn_enter);
		assertTrue(topFragment() instanceof Login);
		assertEquals("登录", title());
		assertEquals("", activity.prefs.getString("driver_unique_code", ""));
		// Logout clears the static CHECK_TOKEN flag.
		assertFalse(Constants.CHECK_TOKEN);
	}

	@Test
	public void backOnTheLastScreenExitsOrAsksFirst() {
		launch();
		// Back before login exits at once; after login it only asks, and confirming exits.
		assertTrue(exits(this::back));
		launch();
		login();
		waitFor("MyOffDuty", () -> topFragment() instanceof MyOffDuty, 5000);
		assertFalse(exits(this::back));
		assertEquals("您确定要退出出租车司机端？", text(R.id.tv_question));
		assertTrue(exits(() -> click(R.id.btn_enter)));
	}

	@Test
	public void menuEntriesAskForLoginThenOpenTheirScreens() {
		int[] entries = {R.id.tv_profiles, R.id.tv_wallet, R.id.tv_message, R.id.tv_map, R.id.tv_history, R.id.tv_settings};
		Class<?>[] screens = {UserCenter.class, Wallet.class, InfoCenter.class, Map.class, History.class, Settings.class};
		launch();
		// Logged out, each entry toasts and stays on Login.
		for (int entry : entries) {
			click(R.id.menu_menu);
			click(entry);
			assertEquals("请先登录", latestToast());
			assertTrue(topFragment() instanceof Login);
		}
		login();
		// Entries and screens pair by index.
		for (int i = 0; i < entries.length; i++) {
			click(R.id.menu_menu);
			click(entries[i]);
			assertEquals(screens[i], topFragment().getClass());
		}
	}
}
