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
		assertEquals(SAMPLE, ConvertUtil.addCheckCode(SAMPLE.substring(0, SAMPLE.length() - 2)));
		String escaped = ConvertUtil.replace7E7d("0a7e7d7e");
		assertEquals("0a7D027D017D02", escaped);
		assertEquals("0a7e7d7e", ReverseConvertUtil.convertOld(escaped.toLowerCase()));
		assertEquals("宝安区溪山", ReverseConvertUtil.hexToStringGBK("b1a6b0b2c7f8cfaac9bd"));
		assertEquals(2, ReverseConvertUtil.end00StringToArray(SAMPLE.substring(46, SAMPLE.length() - 2)).size());
	}

	@Test
	public void sampleNewOrderIsShown() {
		launch();
		login();
		goOnDuty();
		ServiceLocation.getSocketThreadManager().testNewOrder();
		waitFor("the sample order's page", () -> newOrderPage(0x2557e8faL) != null, 15000);
		assertEquals("宝安区民宝路4-2", text(R.id.tv_addr_start));
		assertEquals("宝安区溪山", text(R.id.tv_addr_end));
		assertEquals("乘客距离您1260米", text(R.id.tv_distance));
	}
}
