/*
 * Builds outgoing frames from hex strings: the checksum is appended first, then bytes are escaped,
 * then 7E flags wrap the result. Also converts hex to bytes and decodes GBK.
 */
package com.elnevan.android.taxi.driver.driver_utils;

import java.io.UnsupportedEncodingException;

/**
 * 发送报文的转换：校验码、7E/7D转义、标识位、十六进制与字节互转
 */
public class ConvertUtil {

	/**
	 * 在报文后加校验码：从消息ID到消息体末尾每个字节的异或
	 */
	public static String addCheckCode(String hex) {
		int check = 0;
		// Example: "0B05" gives 0x0B ^ 0x05 = 0x0E, appended as lowercase "0e".
		for (byte b : stringToByte(hex)) {
			check ^= b & 0xFF;
		}
		return hex + String.format("%02x", check);
	}

	/**
	 * 按字节转义：7E → 7D02，7D → 7D01
	 */
	public static String replace7E7d(String hex) {
		StringBuilder sb = new StringBuilder();
		// Reads two characters at a time, so an odd trailing character is dropped. Example:
		// "127e34" becomes "127D0234".
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			String b = hex.substring(i, i + 2);
			if (b.equalsIgnoreCase("7e")) {
				sb.append("7D02");
			} else if (b.equalsIgnoreCase("7d")) {
				sb.append("7D01");
			} else {
				sb.append(b);
			}
		}
		return sb.toString();
	}

	/**
	 * 报文前后加标识位 7E
	 */
	public static String addInstruction(String hex) {
		return "7E" + hex + "7E";
	}

	public static byte[] stringToByte(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		// Each pair of hex characters becomes one byte, and an odd final character is ignored.
		// Non-hex text throws NumberFormatException.
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * 十六进制字符串按GBK解码为文字
	 */
	public static String hexToStringGBK(String hex) {
		try {
			return new String(stringToByte(hex), "GBK");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
