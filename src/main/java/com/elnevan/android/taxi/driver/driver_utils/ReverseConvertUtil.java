/*
 * Undoes the sending-side transforms on received hex. It reverses the 7D escapes, splits a body
 * into strings ended by 00 bytes, and decodes GBK through ConvertUtil.
 */
package com.elnevan.android.taxi.driver.driver_utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 接收报文的转换：反转义、按00结束符拆分、GBK解码
 */
public class ReverseConvertUtil {

	/**
	 * 按字节反转义：7D02 → 7E，7D01 → 7D，保留原来的大小写
	 */
	public static String convertOld(String hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			String b = hex.substring(i, i + 2);
			// Only a 7D that has a following pair is examined. Other pairs, including a 7D
			// followed by something other than 01 or 02, are copied as they are.
			if (b.equalsIgnoreCase("7d") && i + 3 < hex.length()) {
				String next = hex.substring(i + 2, i + 4);
				// Example: "7d02" yields "7e", and "7D01" yields "7D". The case follows the 7D's
				// second character.
				if (next.equals("02")) {
					sb.append(Character.isUpperCase(b.charAt(1)) ? "7E" : "7e");
					i += 2;
					continue;
				}
				if (next.equals("01")) {
					sb.append(b);
					i += 2;
					continue;
				}
			}
			sb.append(b);
		}
		return sb.toString();
	}

	/**
	 * 把以字节00结尾的多个字符串拆开，结果不含结束符
	 */
	public static List<String> end00StringToArray(String hex) {
		List<String> list = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			// Only pairs at even offsets count as bytes. Example: "41000043" gives "41", then ""
			// for the second 00, then "43".
			if (hex.substring(i, i + 2).equals("00")) {
				list.add(hex.substring(start, i));
				start = i + 2;
			}
		}
		// A trailing piece with no 00 after it is still returned.
		if (start < hex.length()) {
			list.add(hex.substring(start));
		}
		return list;
	}

	public static String hexToStringGBK(String hex) {
		return ConvertUtil.hexToStringGBK(hex);
	}
}
