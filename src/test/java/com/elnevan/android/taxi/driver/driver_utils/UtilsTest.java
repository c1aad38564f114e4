/*
 * Checks two helpers. doHttpsGet returns a JSON object whose Result is "OK" for a server answer,
 * "server_error" when the body is not JSON (here a PNG file) and "network_error" when the server
 * is stopped. DES encryption gives upper-case hex that decrypts back to the text, non-ASCII
 * characters included, and decrypting a string that is not a cipher text gives null.
 */
package com.elnevan.android.taxi.driver.driver_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnevan.android.taxi.driver.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UtilsTest extends AppTest {

	private static final String API = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android";

	@Test
	public void httpAnswersAreNeverNull() throws Exception {
		JSONObject ok = Utils.doHttpsGet(RuntimeEnvironment.getApplication(), API + "&module=Driver&action=GetCompanyList&keywords=");
		assertEquals("OK", ok.getString("Result"));
		JSONObject notJson = Utils.doHttpsGet(RuntimeEnvironment.getApplication(), "https://203.0.113.10:8065/files/portrait10001.png");
		assertEquals("server_error", notJson.getString("Result"));
		api.stop();
		JSONObject down = Utils.doHttpsGet(RuntimeEnvironment.getApplication(), API + "&module=Driver&action=GetCompanyList&keywords=");
		assertEquals("network_error", down.getString("Result"));
		// Restarts the server on the same data and ports after the stop above.
		api = standin.ApiServer.start(data(), System.getProperty("driver.server"), 8065, 8061);
	}

	@Test
	public void desCipherTextIsHexAndDecrypts() {
		// A null context is passed to both the encrypt and the decrypt helpers.
		String cipher = Utils.desEncrypt(null, "12.5元");
		assertTrue(cipher.matches("[0-9A-F]+"));
		assertEquals("12.5元", Utils.desDecryptPost(null, cipher));
		assertNull(Utils.desDecryptPost(null, "0123"));
	}
}
