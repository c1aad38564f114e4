package com.elnevan.android.taxi.driver.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.baidu.location.LocationClient;
import com.elnevan.android.taxi.driver.AppTest;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.user.Login;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;

import standin.Data;

public class SettingsTest extends AppTest {

	private Data.Duty duty(int type) {
		// Duties of driver 10001 as the server holds them; type is 0, 1 or 2.
		return data().driverById("10001").duties[type];
	}

	private void openSettings() {
		launch();
		login();
		click(R.id.menu_menu);
		// The last dialog is kept from before the click, so the wait can tell the new loading
		// dialog from one shown earlier.
		Dialog before = ShadowDialog.getLatestDialog();
		click(R.id.tv_settings);
		// the loading dialog has come and gone
		waitFor("the settings loaded", () -> ShadowDialog.getLatestDialog() != before && shownDialog() == null, 15000);
	}

	private boolean checked(int toggle) {
		return ((ToggleButton) view(toggle)).isChecked();
	}

	/** Types into the address field and picks the first suggestion once the screen knows the city. */
	private void pickAddress(String typed) {
		// The address search needs the located city, so typing waits for the location toast.
		waitForToast("定位成功，当前城市：深圳市");
		type(R.id.et_addr, typed);
		// Waits until the popup shows a first row that is not the searching placeholder.
		waitFor("the suggestions", () -> ShadowListPopupWindow.getLatestListPopupWindow() != null
				&& ShadowListPopupWindow.getLatestListPopupWindow().isShowing()
				&& ShadowListPopupWindow.getLatestListPopupWindow().getListView().getCount() > 0
				&& !"正在搜索…".equals(ShadowListPopupWindow.getLatestListPopupWindow().getListView().getItemAtPosition(0)), 15000);
		ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
		// Picking the first suggestion fills the address; idle lets that fill run.
		popup.performItemClick(0);
		idle();
	}

	@Test
	public void switchesOpenTheirSettingsFirstThenTurnOnAndOff() {
		openSettings();
		// With nothing set up, the switch opens its setup screen instead of turning on, and is
		// still off after going back.
		click(R.id.tbtn_offcar_order);
		assertTrue(topFragment() instanceof OffCarOrder);
		back();
		assertFalse(checked(R.id.tbtn_offcar_order));
		click(R.id.tbtn_return);
		assertTrue(topFragment() instanceof ReturnOrder);
		back();
		// The shifts switch with nothing set only toasts and stays off.
		click(R.id.tbtn_change_shifts);
		assertEquals("请首先设置换班地点、换班时间和提前时间！", latestToast());
		assertFalse(checked(R.id.tbtn_change_shifts));

		click(R.id.item_off_car_order);
		type(R.id.et_phone_num, "13900139999");
		click(R.id.btn_save);
		waitForToast("设置成功！");
		click(R.id.tbtn_offcar_order);
		// Turning on writes settings_offcar_enabled and sets isOn to 1 at the server; turning off
		// undoes both.
		waitFor("the switch on", () -> activity.prefs.getBoolean("settings_offcar_enabled", false), 15000);
		assertEquals(1, duty(0).isOn);
		click(R.id.tbtn_offcar_order);
		waitFor("the switch off", () -> !activity.prefs.getBoolean("settings_offcar_enabled", true), 15000);
		assertEquals(0, duty(0).isOn);
	}

	@Test
	public void switchTurnsBackWhenTheServerIsOutOfReach() {
		synchronized (data()) {
			duty(0).set = true;
			duty(0).phone = "13900139999";
		}
		openSettings();
		// With the server stopped the switch request fails, so the toggle turns back and the pref
		// stays false.
		api.stop();
		click(R.id.tbtn_offcar_order);
		waitForToast("网络出错，请检查网络");
		assertFalse(checked(R.id.tbtn_offcar_order));
		assertFalse(activity.prefs.getBoolean("settings_offcar_enabled", true));
	}

	@Test
	public void switchesAreLoadedFromTheServer() {
		synchronized (data()) {
			duty(0).set = true;
			duty(0).phone = "13900139999";
			duty(0).isOn = 1;
			duty(1).set = true;
			// The address is stored as name^latitude^longitude; the return screen shows only the
			// name part.
			duty(1).address = "福田区市民中心^22.5474^114.066";
			duty(1).radius = 3;
			duty(1).isOn = 1;
		}
		openSettings();
		assertTrue(checked(R.id.tbtn_offcar_order));
		assertTrue(checked(R.id.tbtn_return));
		assertFalse(checked(R.id.tbtn_change_shifts));
		click(R.id.item_back_way);
		assertEquals("福田区市民中心", text(R.id.et_addr));
		// The stored radius of 3 becomes seek bar progress 3.
		assertEquals(3, ((SeekBar) view(R.id.seekBar1)).getProgress());
	}

	@Test
	public void offCarOrderSavesThePhoneNumber() {
		openSettings();
		click(R.id.item_off_car_order);
		assertEquals("离车接单", title());
		type(R.id.et_phone_num, "13900139999");
		click(R.id.btn_save);
		waitForToast("设置成功！");
		assertTrue(topFragment() instanceof Settings);
		assertEquals("13900139999", duty(0).phone);
		click(R.id.item_off_car_order);
		assertEquals("13900139999", text(R.id.et_phone_num));
	}

	@Test
	public void returnOrderSavesTheSuggestedAddressAndRadius() {
		LocationClient.setStandInPosition(22.55, 114.10);
		openSettings();
		click(R.id.item_back_way);
		assertEquals("返程", title());
		pickAddress("市民");
		assertEquals("福田区市民中心", text(R.id.et_addr));
		((SeekBar) view(R.id.seekBar1)).setProgress(5);
		// Half a second lets the seek bar change settle before saving.
		pass(500);
		click(R.id.btn_save);
		waitForToast("设置成功！");
		assertTrue(topFragment() instanceof Settings);
		// The saved address is rebuilt from the picked suggestion as name^latitude^longitude, with
		// radius 5.
		assertEquals("福田区市民中心^22.5474^114.066", duty(1).address);
		assertEquals(5, duty(1).radius);
	}

	@Test
	public void changeShiftsOrderSavesThePlaceTheTimeAndTheLead() {
		LocationClient.setStandInPosition(22.55, 114.10);
		openSettings();
		click(R.id.item_change_driver);
		assertEquals("换班", title());
		pickAddress("科技");
		assertEquals("17:20", text(R.id.et_time));
		touch(R.id.et_time);
		TimePicker picker = view(R.id.timePicker);
		assertEquals(17, (int) picker.getCurrentHour());
		picker.setCurrentHour(8);
		picker.setCurrentMinute(5);
		click(R.id.btn_enter);
		// Hour 8 and minute 5 are written zero-padded as "08:05".
		assertEquals("08:05", text(R.id.et_time));
		type(R.id.et_time_in_advance, "30");
		pass(500);
		click(R.id.btn_save);
		waitForToast("设置成功！");
		assertEquals("南山区科技园^22.5464^113.9531", duty(2).address);
		assertEquals("08:05", duty(2).changeTime);
		// The lead time is saved as the string "30".
		assertEquals("30", duty(2).sliceTime);
		click(R.id.tbtn_change_shifts);
		waitFor("the switch on", () -> duty(2).isOn == 1, 15000);
	}

	@Test
	public void settingsScreensCheckTheirFields() {
		LocationClient.setStandInPosition(22.55, 114.10);
		openSettings();
		click(R.id.item_off_car_order);
		// Ten digits, one short of a full number, are refused.
		type(R.id.et_phone_num, "1390013999");
		click(R.id.btn_save);
		assertEquals("请输入正确的手机号码！", latestToast());
		back();

		click(R.id.item_back_way);
		// An address typed by hand without picking a suggestion is refused.
		type(R.id.et_addr, "市民中心");
		click(R.id.btn_save);
		assertEquals("请输入有效的返程地址！", latestToast());
		back();

		click(R.id.item_change_driver);
		pickAddress("科技");
		// An empty lead time is refused first; the address is checked only on the next save.
		type(R.id.et_time_in_advance, "");
		click(R.id.btn_save);
		assertEquals("请输入换班接单提前时间！", latestToast());
		type(R.id.et_addr, "南山区科技园");
		click(R.id.btn_save);
		assertEquals("请输入换班地点！", latestToast());
		// None of the refused saves reached the server.
		assertFalse(duty(0).set || duty(1).set || duty(2).set);
		back();

		// the server out of reach
		api.stop();
		// Both the upgrade check and reopening settings fail with the server down; reopening
		// leaves no loading dialog up.
		click(R.id.item_upgrade);
		waitForToast("网络出错，请检查网络");
		click(R.id.menu_menu);
		click(R.id.tv_settings);
		waitForToast("network_error");
		assertTrue(shownDialog() == null);
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() {
		openSettings();
		assertEquals("V1.0", text(R.id.tv_version));
		click(R.id.item_upgrade);
		waitForToast("已是最新版");

		// 300000 bytes are published; the dialog shows 300000 / 1024 = 292.97, rounded to
		// "293.0KB".
		data().publishVersion("1.1", "修正若干问题", new byte[300000]);
		click(R.id.item_upgrade);
		waitFor("the upgrade dialog", () -> shownDialog() != null && view(R.id.tv_version_name) != null, 15000);
		assertEquals("1.1", text(R.id.tv_version_name));
		assertEquals("293.0KB", text(R.id.tv_file_size));
		assertEquals("修正若干问题", text(R.id.tv_question));
		ProgressBar progress = view(R.id.progressBar_upgrade);
		click(R.id.btn_enter);
		// The installer intent is recorded in externalIntents, not started, and its file holds all
		// 300000 bytes.
		waitFor("the installer", () -> !externalIntents.isEmpty(), 15000);
		Intent install = externalIntents.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(300000, new File(install.getData().getPath()).length());
		pass(200);
		// Progress reaches 100 and the dialog has closed within 200 ms.
		assertEquals(100, progress.getProgress());
		assertTrue(shownDialog() == null);
	}

	@Test
	public void hotlineAboutAndLogout() {
		openSettings();
		click(R.id.item_phone);
		assertEquals("您要拨打出租车司机端客服电话吗？", text(R.id.tv_question));
		click(R.id.btn_enter);
		// Confirming the hotline records a call intent with a tel URI.
		assertEquals(Intent.ACTION_CALL, externalIntents.get(0).getAction());
		assertEquals("tel:4008000000", externalIntents.get(0).getData().toString());

		click(R.id.item_about);
		assertEquals("关于软件", title());
		assertEquals("出租车司机端\n版本 V1.0", text(R.id.tv_about));
		back();

		click(R.id.btn_logout);
		assertEquals("您确定要退出当前账号？", text(R.id.tv_question));
		click(R.id.btn_enter);
		assertTrue(topFragment() instanceof Login);
		// Logout clears driver_unique_code.
		assertEquals("", activity.prefs.getString("driver_unique_code", ""));
	}
}
