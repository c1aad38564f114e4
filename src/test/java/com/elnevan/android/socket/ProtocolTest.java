package com.elnevan.android.socket;

import static org.junit.Assert.assertEquals;

import com.elnevan.android.taxi.driver.AppTest;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.ServiceLocation;
import com.elnevan.android.taxi.driver.driver_utils.ConvertUtil;
import com.elnevan.android.taxi.driver.driver_utils.ReverseConvertUtil;

import org.junit.Test;

public class ProtocolTest extends AppTest {

	/** ThreadManager.testNewOrder's message, as the centre sent it (unescaped, without the 7E flags). */
	private static final String SAMPLE = "8b00004a01342868087200b22557e8fa00150626160700b3cbbfcdbee0c0ebc4fa31323630c3d7a3acb3cbb3b5b5e3a3bab1a6b0b2c7f8c3f1b1a6c2b7342d32a3acc4bfb5c4b5d8a3bab1a6b0b2c7f8cfaac9bd00004d";

	@Test
	public void framingMatchesTheSampleMessage() {
		// The sample's last two hex digits are its check code: recomputing the code over the rest
		// must give back the whole sample.
		assertEquals(SAMPLE, ConvertUtil.addCheckCode(SAMPLE.substring(0, SAMPLE.length() - 2)));
		String escaped = ConvertUtil.replace7E7d("0a7e7d7e");
		// Each 7e becomes 7D02 and each 7d becomes 7D01 in upper case, and convertOld undoes this
		// on the lowercased text.
		assertEquals("0a7D027D017D02", escaped);
		assertEquals("0a7e7d7e", ReverseConvertUtil.convertOld(escaped.toLowerCase()));
		assertEquals("宝安区溪山", ReverseConvertUtil.hexToStringGBK("b1a6b0b2c7f8cfaac9bd"));
		assertEquals(2, ReverseConvertUtil.end00StringToArray(SAMPLE.substring(46, SAMPLE.length() - 2)).size());
	}

	/** A message framed as the centre sends it, as ReadText hands it on. */
	private static String frame(String message) {
		return ConvertUtil.addInstruction(ConvertUtil.replace7E7d(message)).toLowerCase();
	}

	/** On duty, once the app has taken the centre's reply: nothing more comes from the centre unasked. */
	private ThreadManager onDuty() {
		launch();
		login();
		goOnDuty();
		ThreadManager socketThread = ServiceLocation.getSocketThreadManager();
		// The tests below feed dealCenterMsg directly, so they start only once curSocketOperate is
		// back to 0.
		waitFor("the on-duty reply", () -> socketThread.curSocketOperate == 0, 15000);
		return socketThread;
	}

	@Test
	public void twoMessagesInOneReadAreBothHandled() {
		// Both frames arrive in a single string; the heart_time check shows the first was handled
		// and the order page shows the second.
		onDuty().dealCenterMsg(frame(ConvertUtil.addCheckCode("8b05000601342868087200b300010000001e")) + frame(SAMPLE));
		waitFor("the sample order's page", () -> newOrderPage(0x2557e8faL) != null, 15000);
		assertEquals(30, activity.prefs.getInt("heart_time", 0));
	}

	@Test
	public void messageSplitOverTwoReadsIsHandled() {
		ThreadManager socketThread = onDuty();
		// The cut at character 60 falls inside the framed message, so the page appears only if the
		// first part is kept until the second arrives.
		socketThread.dealCenterMsg(frame(SAMPLE).substring(0, 60));
		socketThread.dealCenterMsg(frame(SAMPLE).substring(60));
		waitFor("the sample order's page", () -> newOrderPage(0x2557e8faL) != null, 15000);
	}

	@Test
	public void driverCancelReachesTheCentre() {
		ThreadManager socketThread = onDuty();
		long id = pushOrder(0, "市民中心", "东门", 0);
		win(id);
		socketThread.cancelOrder();
		waitFor("the centre to take the cancel", () -> data().order(id).status == 6, 15000);
	}

	@Test
	public void commandAfterSerial9999ReachesTheCentre() {
		launch();
		login();
		// No assertion follows: goOnDuty fails the test unless the centre sees the driver on duty
		// after the serial is set to 9999.
		activity.prefs.edit().putInt("orderSerial", 9999).commit();
		goOnDuty();
	}

	@Test
	public void sampleNewOrderIsShown() {
		launch();
		login();
		goOnDuty();
		// testNewOrder handles the sample message inside the app, so no frame is fed in here.
		ServiceLocation.getSocketThreadManager().testNewOrder();
		waitFor("the sample order's page", () -> newOrderPage(0x2557e8faL) != null, 15000);
		assertEquals("宝安区民宝路4-2", text(R.id.tv_addr_start));
		assertEquals("宝安区溪山", text(R.id.tv_addr_end));
		assertEquals("乘客距离您1260米", text(R.id.tv_distance));
	}
}
