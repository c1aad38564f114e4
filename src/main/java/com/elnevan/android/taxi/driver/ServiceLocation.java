/*
 * Long-lived service that owns the link to the dispatch center, location tracking and speech.
 * onCreate sets up TTS, the location client and geocoder, opens the socket and starts a one-second
 * timer. Driver actions are framed by sendCmd and written on the single sender thread. The socket
 * manager and the pending-command list are static, so other classes can reach them. resendCmds
 * walks that list on each tick, resending commands until they expire or run out of retries.
 */
package com.elnevan.android.taxi.driver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.elnevan.android.entity.OrderInfo;
import com.elnevan.android.socket.DownCountCmd;
import com.elnevan.android.socket.RenrenSocket;
import com.elnevan.android.socket.ThreadManager;
import com.elnevan.android.taxi.driver.driver_utils.Constants;
import com.elnevan.android.taxi.driver.driver_utils.ConvertUtil;
import com.elnevan.android.taxi.driver.driver_utils.Order;
import com.elnevan.android.taxi.driver.driver_utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 后台服务：维持与调度中心的socket，发送司机的各项操作，重发未应答的指令，播报语音，定位
 */
public class ServiceLocation extends Service {

	/**
	 * Replaced by startSocket and set to null by stopSocket. Readers copy it into a local first,
	 * because it can turn null between a check and its use.
	 */
	private static ThreadManager socketThreadManager;
	/**已发送、等待中心应答的指令*/
	private static List<DownCountCmd> downCountCmdList = Collections.synchronizedList(new ArrayList<DownCountCmd>());
	/**最多重发次数*/
	private static final int MAX_RESEND_COUNT = 3;

	private final IBinder mBinder = new LocalBinder();
	/**socket写操作依次在此线程进行，避免在主线程访问网络；空闲时线程结束*/
	private ExecutorService sender = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	private Timer mTimer;
	private SharedPreferences prefs;

	private TextToSpeech tts;
	/**
	 * Set only when TTS init reports success. Until then speak says nothing and clears playing.
	 */
	private boolean ttsReady = false;
	/**
	 * Set by newOrder and cleared when the utterance finishes or fails, or through setPlayingFalse
	 * and stopSound.
	 */
	private boolean playing = false;

	private LocationClient mLocationClient;
	private GeoCoder mGeoCoder;
	/**
	 * Stays null until the first GPS or network fix arrives.
	 */
	private BDLocation currentLocation;
	/**
	 * Stays null until a reverse geocode succeeds.
	 */
	private String thisCity;

	public class LocalBinder extends Binder {
		public ServiceLocation getService() {
			return ServiceLocation.this;
		}
	}

	public static ThreadManager getSocketThreadManager() {
		return socketThreadManager;
	}

	public static List<DownCountCmd> getDownCountCmdList() {
		return downCountCmdList;
	}

	/**
	 * Wraps a copy of the argument, so later changes to the caller's list do not reach the pending
	 * set.
	 */
	public static void setDownCountCmdList(List<DownCountCmd> list) {
		downCountCmdList = Collections.synchronizedList(new ArrayList<DownCountCmd>(list));
	}

	public static String getSerialNumber(int serial) {
		return ThreadManager.getSerialNumber(serial);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		log("onCreate()");
		// The same preferences file supplies register_phone_num and register_token to sendCmd and
		// checkToken.
		prefs = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
		// TTS starts up asynchronously, and onInit reports the result later.
		tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				ttsReady = status == TextToSpeech.SUCCESS;
			}
		});
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				playing = false;
			}

			@Override
			public void onError(String utteranceId) {
				playing = false;
			}
		});
		// initLocation runs first, so mLocationClient and mGeoCoder exist before anything,
		// including onDestroy, touches them.
		initLocation();
		startSocket();
		mTimer = new Timer();
		// The first tick comes after 1 s, then one every second. Each tick lowers every pending
		// countdown by one.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				resendCmds();
			}
		}, 1000, 1000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed. The intent is
		// ignored, so a null redelivery does no harm.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		log("onDestroy()");
		// Cancelling the timer first stops further resend ticks before the socket is torn down.
		mTimer.cancel();
		stopSocket();
		mLocationClient.stop();
		mGeoCoder.destroy();
		tts.shutdown();
		super.onDestroy();
	}

	/**
	 * 连接调度中心并启动socket线程，原来的socket线程停止
	 */
	public void startSocket() {
		// Stopping first keeps only one ThreadManager alive. Connecting happens on the sender
		// thread, not the main thread. sender runs one task at a time in queue order, so commands
		// queued after this run only once getSocket and start have finished.
		stopSocket();
		final ThreadManager threadManager = new ThreadManager(this);
		socketThreadManager = threadManager;
		sender.execute(new Runnable() {
			@Override
			public void run() {
				threadManager.getSocket();
				threadManager.start();
			}
		});
	}

	public void stopSocket() {
		// The field is cleared before stop, so concurrent readers see null instead of a manager
		// that is shutting down.
		ThreadManager threadManager = socketThreadManager;
		socketThreadManager = null;
		if (threadManager != null) {
			threadManager.stop();
		}
	}

	/**
	 * 倒数每条未应答指令的等待时间，到时重发，超过次数后放弃；心跳不重发；未连接时等待
	 */
	private void resendCmds() {
		ThreadManager threadManager = socketThreadManager;
		if (threadManager == null) {
			return;
		}
		// Holding the synchronized list's own lock blocks other users of the list for the whole
		// pass. Iterating over a copy lets remove run inside the loop without a
		// ConcurrentModificationException.
		synchronized (downCountCmdList) {
			for (DownCountCmd cmd : new ArrayList<DownCountCmd>(downCountCmdList)) {
				cmd.setDownCountTime(cmd.getDownCountTime() - 1);
				// Example: a countdown of 3 drops to 2 and then 1 on the next ticks, and acts on
				// the third tick, about 3 s later.
				if (cmd.getDownCountTime() > 0) {
					continue;
				}
				// Heartbeats are never resent. Each other command is resent at expiry while
				// resendCount is below 3, so at most 4 copies go out; at the next expiry after the
				// third resend it is removed.
				if (RenrenSocket.UP_HEART.equals(cmd.getCmdType()) || cmd.getResendCount() >= MAX_RESEND_COUNT) {
					downCountCmdList.remove(cmd);
				} else {
					log("resend " + cmd.getCmd());
					cmd.setResendCount(cmd.getResendCount() + 1);
					cmd.setDownCountTime(RenrenSocket.RESEND_WAIT_TIME);
					// Runs on the timer thread, not on sender.
					RenrenSocket.reWriteSocket(threadManager.getSocket(), cmd.getCmd());
				}
			}
		}
	}

	/**
	 * 返回当前流水号，并为调用者占用下一个流水号
	 */
	public int getOrderSerial() {
		// Example: if the stored serial is 5, this returns 5 and stores 6. sendCmd adds 1, so that
		// frame carries 6.
		ThreadManager threadManager = socketThreadManager != null ? socketThreadManager : new ThreadManager(this);
		int serial = threadManager.getOrderSerial();
		threadManager.setOrderSerial(serial + 1);
		return serial;
	}

	/**
	 * null is treated as an empty string. An encoding failure yields an empty result.
	 */
	private static String gbkHex(String text) {
		try {
			return ThreadManager.bytesToHex((text == null ? "" : text).getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * 组装报文（消息ID、消息体长度、终端号、流水号、消息体、校验码）并发送
	 */
	private void sendCmd(final String msgId, final String body, final Constants.SocketOperate operate) {
		// Frame layout: msgId, then the body length in bytes as four hex digits, then "0" plus the
		// phone number, then the serial, then the body. Example: body "00" (2 hex chars, 1 byte)
		// gives the length field "0001". The body must be hex with an even number of characters.
		sender.execute(new Runnable() {
			@Override
			public void run() {
				ThreadManager threadManager = socketThreadManager;
				if (threadManager == null) {
					return;
				}
				String cmd = msgId + String.format("%04x", body.length() / 2)
						+ "0" + prefs.getString("register_phone_num", "00000000000")
						+ getSerialNumber(getOrderSerial() + 1) + body;
				// The order matters. The checksum covers the unescaped bytes, escaping then also
				// covers the checksum, and the 7E flags are added last so they are not escaped.
				cmd = ConvertUtil.addInstruction(ConvertUtil.replace7E7d(ConvertUtil.addCheckCode(cmd)));
				if (operate != null) {
					// Records which operation the next general reply belongs to. A null operate
					// leaves the previous value in place.
					threadManager.curSocketOperate = operate.getValue();
				}
				RenrenSocket.writeSocket(threadManager.getSocket(), cmd);
			}
		});
	}

	public void checkToken(String versionName) {
		// Token and version are GBK strings, each ended by a 00 byte. This is the layout that
		// end00StringToArray splits.
		sendCmd(Constants.SocketCmd.CHECK_TOKEN_MSG_ID,
				gbkHex(prefs.getString("register_token", "")) + "00" + gbkHex(versionName) + "00",
				Constants.SocketOperate.CHECK_TOKEN);
	}

	public void sendHeart() {
		// The empty body gives the length field "0000".
		sendCmd(RenrenSocket.UP_HEART, "", null);
	}

	/**
	 * @param state "00" 上班，"01" 下班
	 */
	public void onOffDuty(String state) {
		sendCmd(Constants.SocketCmd.DRIVER_ON_OFF_DUTY_MSG_ID, state, Constants.SocketOperate.ON_OFF_DUTY);
	}

	public void acceptOrder(final OrderInfo order) {
		// RenrenSocket builds and writes this frame itself instead of going through sendCmd. It
		// still runs on sender, so it stays in order with the other commands.
		sender.execute(new Runnable() {
			@Override
			public void run() {
				ThreadManager threadManager = socketThreadManager;
				if (threadManager != null) {
					threadManager.curSocketOperate = Constants.SocketOperate.GET_ORDER.getValue();
					RenrenSocket.acceptOrder(threadManager.getSocket(), order, ServiceLocation.this);
				}
			}
		});
	}

	public void gotoGetPassenger(OrderInfo order) {
		sendCmd(Constants.SocketCmd.DRIVER_GO_TO_GET_PASSENGER_MSG_ID, order.getOrderId(),
				Constants.SocketOperate.GO_TO_GET_PASSENGER);
	}

	public void getPassenger(OrderInfo order) {
		sendCmd(Constants.SocketCmd.DRIVER_GET_PASSENGER_MSG_ID, order.getOrderId(),
				Constants.SocketOperate.GET_PASSENGER);
	}

	public void finishOrder(OrderInfo order) {
		sendCmd(Constants.SocketCmd.DRIVER_FINISH_ORDER_MSG_ID, order.getOrderId(),
				Constants.SocketOperate.FINISH_ORDER);
	}

	public void cancelOrder(OrderInfo order) {
		// "01" follows the order id in the cancel body.
		sendCmd(Constants.SocketCmd.DRIVER_CANCEL_ORDER_MSG_ID, order.getOrderId() + "01",
				Constants.SocketOperate.CANCEL_ORDER);
	}

	/**
	 * 提交车费：订单号、支付方式（01 线上，02 现金）、加密的车费和小费
	 */
	public void submitPrice(Order order) {
		sendCmd(Constants.SocketCmd.DRIVER_SUBMIT_PRICE_MSG_ID,
				order.operateId + order.payType + gbkHex(order.feeDesEncrypt) + "00" + gbkHex(order.tipPriceDesEncrypt) + "00",
				Constants.SocketOperate.SUBMIT_PRICE);
	}

	/**
	 * 播报新订单，并下载订单语音供订单界面播放
	 */
	public void newOrder(final OrderInfo order) {
		// Set before speaking, and speak clears it again when nothing can be spoken.
		playing = true;
		speak(order.getDescription());
		if (!TextUtils.isEmpty(order.getVoiceUrl())) {
			// The download needs the network, so it runs off the calling thread. The returned
			// local path is discarded.
			new Thread() {
				@Override
				public void run() {
					Utils.doHttpDownload2(ServiceLocation.this, order.getVoiceUrl());
				}
			}.start();
		}
	}

	public boolean isplaying() {
		return playing;
	}

	public void setPlayingFalse() {
		playing = false;
	}

	public void speak(String text) {
		if (ttsReady && !TextUtils.isEmpty(text)) {
			// QUEUE_FLUSH cuts off any utterance already playing. The text also serves as the
			// utterance id.
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
		} else {
			playing = false;
		}
	}

	public void stopSound(String orderId) {
		// Stops speech whatever orderId is passed.
		tts.stop();
		playing = false;
	}

	private void initLocation() {
		mLocationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setProdName(getResources().getString(R.string.app_name));
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Fixes of any type other than GPS or network are ignored, so currentLocation only
				// holds those two kinds.
				if (location == null || (location.getLocType() != BDLocation.TypeGpsLocation
						&& location.getLocType() != BDLocation.TypeNetWorkLocation)) {
					return;
				}
				currentLocation = location;
				// Saved as strings under the keys shown. commit writes synchronously on the
				// callback thread.
				prefs.edit().putString("location_last_latitude", location.getLatitude() + "")
						.putString("location_last_longtitude", location.getLongitude() + "").commit();
				// The result arrives asynchronously and updates thisCity.
				mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(
						new LatLng(location.getLatitude(), location.getLongitude())));
				Intent intent = new Intent("action_location_received");
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}
		});
		// Created before start below because the location callback uses mGeoCoder.
		mGeoCoder = GeoCoder.newInstance();
		mGeoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
					thisCity = result.getAddressDetail().city;
				}
			}
		});
		mLocationClient.start();
	}

	/**
	 * 定位一次，结果以广播 action_location_received 通知
	 * @param showToast 是否提示正在定位
	 */
	public void startLocating(boolean showToast) {
		if (showToast) {
			Utils.toast(this, "正在定位，请稍候…", Toast.LENGTH_SHORT);
		}
		// The fix arrives through the listener registered in initLocation, which sends the
		// broadcast.
		mLocationClient.requestLocation();
	}

	public BDLocation getCurrentlocation() {
		return currentLocation;
	}

	public String getThisCity() {
		return thisCity;
	}

	private static void log(String msg) {
		Log.e("ServiceLocation", msg);
	}
}
