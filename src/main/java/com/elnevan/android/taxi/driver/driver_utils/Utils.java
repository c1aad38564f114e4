/*
 * Static helpers used across the app. HTTP requests pass through open, which encodes the URL and
 * applies the driver.server host override. readJson then turns every outcome into a JSONObject,
 * and download feeds both file downloaders. The rest covers toasts that move to the main thread,
 * money and date formatting, DES encryption to and from hex, phone, camera and install intents,
 * alarms, and QR code bitmaps.
 */
package com.elnevan.android.taxi.driver.driver_utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.widget.Toast;

import com.elnevan.android.entity.OrderInfo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 工具类：网络请求、提示、格式化、加密、拍照、闹钟等
 */
public class Utils {

	/**代码中写定的服务器地址*/
	private static final String SERVER_HOST = "203.0.113.10";
	/**与服务器约定的DES密钥*/
	private static final String DES_KEY = "Rr$Taxi8";

	/**
	 * 服务器主机：系统属性 driver.server 可把程序指向另一台主机（例如本机上的替身服务器，
	 * 用不加密的 http 访问），未设置时用代码中写定的地址
	 */
	public static String serverHost(String defaultHost) {
		String host = System.getProperty("driver.server");
		// A missing or empty property selects defaultHost.
		return TextUtils.isEmpty(host) ? defaultHost : host;
	}

	/**
	 * 按 driver.server 改写代码中写定的服务器地址
	 */
	public static String serverUrl(String url) {
		String host = serverHost(SERVER_HOST);
		// With no override the URL is returned unchanged.
		if (SERVER_HOST.equals(host)) {
			return url;
		}
		return url.replaceFirst("^https?://" + SERVER_HOST.replace(".", "\\."), "http://" + host);
	}

	public static void toast(final Context context, final CharSequence text, final int duration) {
		// Toast must be shown on the main thread, so calls from other threads are posted to the
		// main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}

	public static void toastServerError(Context context) {
		toast(context, "服务器出错，请稍后重试", Toast.LENGTH_SHORT);
	}

	public static void toastNetworkError(Context context) {
		toast(context, "网络出错，请检查网络", Toast.LENGTH_SHORT);
	}

	public static JSONObject getNetworkErrorJson() {
		return result("network_error");
	}

	private static JSONObject result(String result) {
		JSONObject json = new JSONObject();
		try {
			// Produces {"Result": value}, which callers check the same way as a server reply.
			json.put("Result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Reports false when there is no active network or it is not connected.
		return info != null && info.isConnected();
	}

	/**
	 * GET请求，返回服务器的JSON；网络不通时 Result 为 network_error，服务器应答异常时为 server_error，不返回null
	 */
	public static JSONObject doHttpsGet(Context context, String url) {
		try {
			return readJson(open(url));
		} catch (IOException e) {
			e.printStackTrace();
			return getNetworkErrorJson();
		}
	}

	/**
	 * 以表单方式POST，结果同 doHttpsGet
	 */
	public static JSONObject doHttpsPost(Context context, String url, List<NameValuePair> params) {
		try {
			// Example: the pairs (a, "x y") and (b, null) give "a=x+y&b=". Names and values are
			// UTF-8 form-encoded, and null becomes empty.
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = open(url);
			// These settings must come before getOutputStream. readJson reads the status only
			// after the body has been written.
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			return readJson(conn);
		} catch (IOException e) {
			e.printStackTrace();
			return getNetworkErrorJson();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i = url.offsetByCodePoints(i, 1)) {
			String c = url.substring(i, url.offsetByCodePoints(i, 1));
			// Works per code point, so a surrogate pair is encoded as one character. Non-ASCII
			// characters and spaces are encoded, while reserved characters such as ? and & are
			// kept.
			sb.append(c.charAt(0) > 127 || c.equals(" ") ? URLEncoder.encode(c, "UTF-8") : c);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(sb.toString())).openConnection();
		// Timeouts surface as IOException, which the callers turn into network_error.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		return conn;
	}

	private static JSONObject readJson(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		// Any status other than 200, or a body that is not a JSON object, gives server_error.
		if (code != HttpURLConnection.HTTP_OK) {
			return result("server_error");
		}
		try {
			return new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
		} catch (JSONException e) {
			return result("server_error");
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Reads until end of stream, then closes the stream.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection conn = open(url);
		// A status other than 200 is raised as IOException, so the downloaders report failure.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode());
		}
		return readAll(conn.getInputStream());
	}

	/**
	 * 下载文件到程序私有目录（openFileInput 可读）
	 */
	public static boolean doHttpDownload(Context context, String url, String fileName) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		try {
			byte[] data = download(url);
			// MODE_PRIVATE overwrites any existing file with the same name.
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(data);
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 下载文件到 getExternalPathPrefix 目录，文件名取URL最后一个 / 之后的部分；返回本地路径，失败返回""
	 */
	public static String doHttpDownload2(Context context, String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		try {
			byte[] data = download(url);
			// Example: ".../voice/a1.mp3" is saved as a1.mp3. A URL with no / uses the whole URL
			// as the name.
			String path = getExternalPathPrefix(context) + url.substring(url.lastIndexOf("/") + 1);
			FileOutputStream out = new FileOutputStream(path);
			out.write(data);
			out.close();
			return path;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getExternalPathPrefix(Context context) {
		File dir = context.getExternalFilesDir(null);
		// Falls back to internal storage when external storage is unavailable. The trailing
		// separator lets callers append a file name.
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath() + File.separator;
	}

	public static String getSdcardDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 订单类型："00"实时 0，"01"预约 1，"02"指派 2
	 */
	public static int getOrderType(OrderInfo order) {
		try {
			return Integer.parseInt(order.getType());
		} catch (Exception e) {
			return -1;
		}
	}

	public static String formatOrderStatus2Str(int status) {
		switch (status) {
		case 2:
			return "乘客已上车";
		case 3:
			return "已完成";
		case 5:
			return "乘客已取消";
		case 6:
			return "司机已取消";
		case 9:
		case 10:
			return "已接单";
		case 12:
			return "已到达目的地";
		default:
			return "未知";
		}
	}

	public static String formatMoney(double money) {
		// The CHINA locale keeps "." as the decimal point. Example: 3.5 gives "3.50".
		return String.format(Locale.CHINA, "%.2f", money);
	}

	public static String formatMoney(String money) {
		try {
			return formatMoney(Double.parseDouble(money));
		} catch (Exception e) {
			return "0.00";
		}
	}

	public static String formatTime(long time) {
		// Formats in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
	}

	public static long convertStrToCalendar(String str, String pattern) {
		try {
			// Returns epoch milliseconds, or 0 if parsing fails.
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(str).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	public static String format2Pos(int value) {
		// Values below 10 get a leading zero, for example 7 gives "07".
		return value < 10 ? "0" + value : "" + value;
	}

	/**
	 * 保存的地址的显示形式
	 */
	public static String formatString2Addr(String addr) {
		return addr == null ? "" : addr;
	}

	public static SpannableStringBuilder colorString(int start, int end, String text, int color) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		// start and end must lie within text, with start no greater than end.
		builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	private static byte[] des(int mode, byte[] data) throws Exception {
		// Creates a new Cipher on each call, in ECB mode with PKCS5 padding.
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(DES_KEY.getBytes("UTF-8"), "DES"));
		return cipher.doFinal(data);
	}

	/**
	 * DES加密，结果为十六进制（可直接放进URL）
	 */
	public static String desEncrypt(Context context, String text) {
		try {
			StringBuilder sb = new StringBuilder();
			// PKCS5 pads to 8-byte blocks. Example: "abc" (3 bytes) becomes 8 bytes, which is 16
			// uppercase hex characters. Any failure, including null text, gives "".
			for (byte b : des(Cipher.ENCRYPT_MODE, text.getBytes("UTF-8"))) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String desEncryptPost(Context context, String text) {
		// Gives the same output as desEncrypt.
		return desEncrypt(context, text);
	}

	/**
	 * DES解密十六进制密文，失败返回null
	 */
	public static String desDecryptPost(Context context, String text) {
		try {
			// Expects hex such as desEncrypt produces. Bad padding, wrong length or non-hex input
			// gives null.
			return new String(des(Cipher.DECRYPT_MODE, ConvertUtil.stringToByte(text)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public static void call(Context context, String phoneNum) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
		// NEW_TASK lets a non-Activity context, such as the service, start the dialer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 本机号码，取不到时返回""
	 */
	public static String getPhoneNum(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String num = tm.getLine1Number();
			if (num == null) {
				return "";
			}
			// A leading "+86" is removed, and other numbers are returned unchanged.
			return num.startsWith("+86") ? num.substring(3) : num;
		} catch (Exception e) {
			return "";
		}
	}

	public static PackageInfo getPackageInfo(Context context) {
		try {
			// Gives null if the lookup throws.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 读取程序私有目录中的图片，没有时返回null
	 */
	public static Bitmap getBitmap(Context context, String fileName) {
		if (TextUtils.isEmpty(fileName)) {
			return null;
		}
		try {
			InputStream in = context.openFileInput(fileName);
			// decodeStream returns null for data that is not an image, and this method passes that
			// on.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 程序私有目录中文件的Base64，再经URL编码
	 */
	public static String File2StrByBase64AfterEncoded(Context context, String fileName) {
		try {
			// NO_WRAP avoids line breaks. URL encoding protects the +, / and = that Base64 can
			// produce.
			String base64 = Base64.encodeToString(readAll(context.openFileInput(fileName)), Base64.NO_WRAP);
			return URLEncoder.encode(base64, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 拍照，返回的Intent带缩略图 "data"
	 */
	public static void takePhoto(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
	}

	/**
	 * 从相册选图并裁剪，返回的Intent带图片 "data"
	 */
	public static void chooseFromGallery(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// Requests a square 200 by 200 crop returned inline.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void showInstall(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK allows starting from a non-Activity context.
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static PendingIntent alarmIntent(Context context, Intent intent, int id) {
		// The package restricts delivery to this app. FLAG_UPDATE_CURRENT replaces the extras of
		// an existing PendingIntent with the same id and matching intent, and FLAG_IMMUTABLE stops
		// receivers from changing it.
		intent.setPackage(context.getPackageName());
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * 在 time 时刻发出广播 intent
	 */
	public static void setAlarmTime(Context context, long time, Intent intent, int id) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// time is wall-clock milliseconds, and RTC_WAKEUP wakes the device when it fires.
		am.set(AlarmManager.RTC_WAKEUP, time, alarmIntent(context, intent, id));
	}

	public static void cancelAlarm(Context context, Intent intent, int id) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Only cancels an alarm set with the same id and an intent that matches apart from extras.
		am.cancel(alarmIntent(context, intent, id));
	}

	/**
	 * 生成二维码图片
	 */
	public static Bitmap create2DCode(String text) {
		try {
			// Renders a 300 by 300 matrix pixel by pixel, with black for set modules and white
			// elsewhere. Any failure gives null.
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
			for (int x = 0; x < matrix.getWidth(); x++) {
				for (int y = 0; y < matrix.getHeight(); y++) {
					bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
