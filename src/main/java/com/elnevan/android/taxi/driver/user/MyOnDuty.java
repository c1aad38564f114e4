/*
 * Runs the driver's on-duty screen: a live on-duty timer, the weekday and weather, the count of
 * orders taken, an order-mode toggle, and a pager of upcoming appointment orders shown two per
 * page. Orders are read from the local history_order table on a background thread and handed
 * through mHandler to the main thread, which fills listOrder and builds one ViewOrderOnDuty per
 * page for MyPageAdapter. A Timer task started in onResume and cancelled in onPause posts a tick
 * each second to the same handler, which refreshes the duration, fetches weather at most hourly
 * and reloads orders every ten minutes. Broadcast receivers reload orders when order data changes
 * and stop or restart the location service's socket as the network drops or returns.
 */
package com.elnevan.android.taxi.driver.user;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.elnevan.android.socket.DownCountCmd;
import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.DriverApp;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.ServiceLocation;
import com.elnevan.android.taxi.driver.driver_utils.Constants;
import com.elnevan.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elnevan.android.taxi.driver.driver_utils.Order;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewOrderOnDuty;
import com.elnevan.android.taxi.driver.order.NewOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*"我的"-->"我的出车"界面*/
public class MyOnDuty extends Fragment {

	private DriverApp myApp;
	private ActivityMain activity;
	/**
	 * Filters the order query; it is an empty string when "register_phone_num" was never stored.
	 */
	private String driverPhoneNum;
	private View fragmentContainer;
	private TextView tvOrderCount;
	private TextView tvWeekDay, tvWeather;
	private TextView tvOndutyHour, tvOndutyMinute, tvOndutyOrderCount;
	private Button btnChangeMode;
	protected ViewPager mPager;
	/**
	 * Upcoming orders sorted by time, soonest first, and changed only on the main thread by
	 * mHandler; page p shows the entries at indices 2p and 2p+1.
	 */
	private ArrayList<Order> listOrder = new ArrayList<Order>();
	/**
	 * One prebuilt page view per pair of orders, so it holds (n+1)/2 views for n orders.
	 */
	private ArrayList<ViewOrderOnDuty> listViewOrder = new ArrayList<ViewOrderOnDuty>();
	/**
	 * The button label doubles as the mode state: the click handler reads the current label to
	 * decide which value to store.
	 */
	private final String ORDER_MODE_REAL_TIME = "实时";
	private final String ORDER_MODE_BOTH = "全部";
	private ProgressDialog mProgressDialog;

	private ImageButton ibtnPre, ibtnNex;
	/**
	 * One Timer lives for the fragment's whole life; each resume schedules a fresh TimerTask on
	 * it, and onDestroy cancels it.
	 */
	private Timer mTimer = new Timer();
	private TimerTask taskOndutyTime;

	private final int WHAT_ON_TIME_DUTY = 101;
	private final int WHAT_LOAD_DATA = 102;
	/**
	 * Epoch millis read from "on_duty_time"; 0 means no start time is known, and the tick then
	 * shows 0 hours.
	 */
	private long onDutyStartTime = 0;
	private int orderCount = 0;
	/**
	 * Both start at 0, so the first timer tick always triggers a weather fetch and an order
	 * reload.
	 */
	private long lastChkOrderTime,lastWeatherTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplicationContext();

		if (activity != null && activity.prefs != null)
			driverPhoneNum = activity.prefs.getString("register_phone_num", "");
		if (activity != null && activity.prefs != null) {
			onDutyStartTime = activity.prefs.getLong("on_duty_time", 0);
			orderCount = activity.prefs.getInt("on_duty_order_coumt", 0);
		}

		// The three receivers registered here stay active while the fragment is paused and are
		// unregistered only in onDestroy; a second onCreate without onDestroy would register them
		// twice.
		activity.registerReceiver(receiver, new IntentFilter("action_order_data_changed"));
		activity.registerReceiver(noNetworkReceiver, new IntentFilter("no_network_broadcast"));
		activity.registerReceiver(okNetworkReceiver, new IntentFilter("ok_network_broadcast"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		fragmentContainer = inflater.inflate(R.layout.my_on_duty, container, false);

		tvOrderCount = (TextView) fragmentContainer.findViewById(R.id.tv_appointment_order_count);
		showOrderCount(0);

		mPager = (ViewPager) fragmentContainer.findViewById(R.id.viewpager);

		tvWeekDay = (TextView) fragmentContainer.findViewById(R.id.tv_weekday_name);
		tvWeather = (TextView) fragmentContainer.findViewById(R.id.tv_weather);
		Time time = new Time();
		time.setToNow();
		String weekDayName;
		// Time.weekDay counts from 0 for Sunday, so the final else covers 6, Saturday.
		if (time.weekDay == 0) {
			weekDayName = "周日";
		} else if (time.weekDay == 1) {
			weekDayName = "周一";
		} else if (time.weekDay == 2) {
			weekDayName = "周二";
		} else if (time.weekDay == 3) {
			weekDayName = "周三";
		} else if (time.weekDay == 4) {
			weekDayName = "周四";
		} else if (time.weekDay == 5) {
			weekDayName = "周五";
		} else {
			weekDayName = "周六";
		}
		tvWeekDay.setText(weekDayName);

		ibtnPre = (ImageButton) fragmentContainer.findViewById(R.id.ibtn_order_pre);
		ibtnPre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log("onClick(" + v + ")");
				// The arrow buttons are hidden at the first and last page by onPageSelected, so a
				// click normally moves by exactly one page.
				mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
			}
		});
		ibtnNex = (ImageButton) fragmentContainer.findViewById(R.id.ibtn_order_next);
		ibtnNex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log("onClick(" + v + ")");
				mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
			}
		});

		tvOndutyHour = (TextView) fragmentContainer.findViewById(R.id.tv_onduty_hour);
		tvOndutyMinute = (TextView) fragmentContainer.findViewById(R.id.tv_onduty_minute);
		tvOndutyOrderCount = (TextView) fragmentContainer.findViewById(R.id.tv_count_order);
		tvOndutyOrderCount.setText(String.valueOf(orderCount));

		fragmentContainer.findViewById(R.id.btn_go_off_work).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Going off duty sends a command over the socket, so it is refused while the app
				// reports no network.
				if (!myApp.isNetworkAvailable()) {
					Utils.toast(activity, "您的网络异常，请检查！", Toast.LENGTH_SHORT);
				} else {
					goOffDuty();
				}
			}
		});

		btnChangeMode = (Button) fragmentContainer.findViewById(R.id.btn_change_mode);
		// A missing preference defaults to 10, and any stored value other than 0 shows the
		// combined mode; the toggle below only ever writes 0 or 10.
		int orderMode = activity.prefs.getInt("order_mode", 10);
		if (orderMode == 0) {
			btnChangeMode.setText(ORDER_MODE_REAL_TIME);
		} else {
			btnChangeMode.setText(ORDER_MODE_BOTH);
		}
		btnChangeMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.equals(btnChangeMode.getText().toString(), ORDER_MODE_BOTH)) {
					btnChangeMode.setText(ORDER_MODE_REAL_TIME);
					activity.prefs.edit().putInt("order_mode", 0)
							.commit();
				} else {
					btnChangeMode.setText(ORDER_MODE_BOTH);
					activity.prefs.edit().putInt("order_mode", 10)
							.commit();
				}
			}
		});

		loadOrderData();
		// The location service is started and bound here if it is not already bound. The bind
		// completes after this method returns, and ActivityMain sends "00" once its token check
		// passes, as on_duty_time is set.
		if (activity != null && !activity.mBound) {// 连接一下ServiceLocation
			activity.startService(new Intent(activity, ServiceLocation.class));
			activity.bindService();
			if (activity.mBound) {
				activity.mService.onOffDuty("00");
			}
		}
		return fragmentContainer;
	}

	/**
	 * Colours only the digits between the parentheses: for size 12 the text is "(12)", length 4,
	 * and the range 1 to 3 covers "12".
	 */
	protected void showOrderCount(int size) {
		String orderCountText = "(" + size + ")";
		tvOrderCount.setText(Utils.colorString(1, orderCountText.length() - 1, orderCountText,
				Color.parseColor("#97FF71")));
	}

	public void goOffDuty() {
		// The "01" command is sent only while the service is bound; ActivityMain.goOffDuty runs
		// either way.
		if (activity != null && activity.mBound)
			activity.mService.onOffDuty("01");
		activity.goOffDuty();
	}

	/**
	 * A new adapter is built on every load; its constructor registers it as the pager's page
	 * listener, so the latest adapter drives the arrow buttons.
	 */
	class MyPageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
		public MyPageAdapter() {
			if (mPager != null)
				mPager.setOnPageChangeListener(this);
		}

		@Override
		public int getCount() {
			return listViewOrder.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Reuses the view built in mHandler rather than inflating one, and returns it so
			// isViewFromObject can match by identity.
			final ViewOrderOnDuty view = listViewOrder.get(position);
			// The listeners read listOrder when clicked, not when built: page 1 opens orders 2 and
			// 3 of whatever list is current at that moment.
			view.findViewById(R.id.layout_order_pre).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle data = new Bundle();
					data.putInt("appointment_order_id", listOrder.get(position * 2).id);
					// The NewOrder fragment receives the order id and from_history set to true.
					data.putBoolean("from_history", true);
					NewOrder fragment = new NewOrder();
					fragment.setArguments(data);
					activity.addFragment(fragment);
				}
			});
			view.findViewById(R.id.layout_order_next).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle data = new Bundle();
					data.putInt("appointment_order_id", listOrder.get(position * 2 + 1).id);
					data.putBoolean("from_history", true);
					NewOrder fragment = new NewOrder();
					fragment.setArguments(data);
					activity.addFragment(fragment);
				}
			});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The list can shrink after a reload while the pager is still destroying pages of the
			// old adapter, so out-of-range positions are skipped.
			if (position < listViewOrder.size()) {
				container.removeView(listViewOrder.get(position));
			}
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			log("onPageSelected(" + position + ")");
			if (listOrder.size() > 0) {
				int posNext = ((position + 1) * 2);
				if (posNext + 1 > listOrder.size()) {
					ibtnNex.setVisibility(View.INVISIBLE);
				} else {
					if (listOrder.size() > 2) {
						ibtnNex.setVisibility(View.VISIBLE);
					} else {
						ibtnNex.setVisibility(View.INVISIBLE);
					}
				}

				if (position == 0) {
					ibtnPre.setVisibility(View.INVISIBLE);
				} else {
					ibtnPre.setVisibility(View.VISIBLE);
				}
			} else {
				ibtnPre.setVisibility(View.GONE);
				ibtnNex.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	/**
	 * Runs on a new thread each call, so ticks, broadcasts and resumes can start overlapping
	 * loads; whichever message reaches the handler last decides what is shown.
	 */
	private void loadOrderData() {
		log("loadOrderData()");
		new Thread() {
			@Override
			public void run() {
				SQLiteDatabase db = null;
				Cursor cursor = null;
				try {
					String whereCause = null;
					String[] selectionArgs = null;
					String sortOrder = "time DESC";
					db = new DatabaseHelper(activity).getWritableDatabase();
					// Matches this driver's type 1 orders whose status is at most 2 or at least 7,
					// newest first; the list is re-sorted later.
					whereCause = "driver_phone_num=? and type=? and (status <=2 or status >=7 )";
					selectionArgs = new String[] { driverPhoneNum, "1" };
					cursor = db.query("history_order", null, whereCause, selectionArgs, null, null, sortOrder);

					// Each load fills a list of its own, so loads that overlap do not mix.
					ArrayList<Order> listOrderTemp = new ArrayList<Order>();

					// One snapshot of the clock is taken before the loop, so every row is compared
					// with the same instant.
					long currentTime = System.currentTimeMillis();
					while (cursor.moveToNext()) {
						long orderId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						cursor.getInt(cursor.getColumnIndexOrThrow("type"));
						long orderTime = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
						String orderAddrStart = cursor.getString(cursor.getColumnIndexOrThrow("addr_start"));
						String orderAddrEnd = cursor.getString(cursor.getColumnIndexOrThrow("addr_end"));
						double orderAddrStartLatitude = cursor
								.getDouble(cursor.getColumnIndexOrThrow("addr_start_latitude"));
						double orderAddrStartLongitude = cursor
								.getDouble(cursor.getColumnIndexOrThrow("addr_start_longitude"));
						double orderAddrEndLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("addr_end_latitude"));
						double orderAddrEndLongitude = cursor
								.getDouble(cursor.getColumnIndexOrThrow("addr_end_longitude"));
						double orderFee = cursor.getDouble(cursor.getColumnIndexOrThrow("fee"));
						int orderStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
						String orderPhoneNum = cursor.getString(cursor.getColumnIndexOrThrow("phone_num"));
						String operateId = cursor.getString(cursor.getColumnIndexOrThrow("operate_id"));
						String voiceUrl = cursor.getString(cursor.getColumnIndexOrThrow("voice_url"));
						String distance = cursor.getString(cursor.getColumnIndexOrThrow("distance"));
						if (orderTime > currentTime) {// 过滤掉已经超时的
							// The id is narrowed from the long column to int, and the type is
							// fixed at 1 to match the query.
							Order order = new Order((int) orderId, null, 1, orderTime, orderAddrStart,
									orderAddrEnd, orderAddrStartLatitude, orderAddrStartLongitude, orderAddrEndLatitude,
									orderAddrEndLongitude, orderFee, orderStatus, orderPhoneNum, operateId, voiceUrl);
							order.distance = distance;
							listOrderTemp.add(order);
						}
					}

					// The cursor is closed and nulled on the normal path so the finally block does
					// not close it a second time.
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
					if (db != null) {
						db.close();
						db.close();
					}

					// Sorts ascending so the soonest appointment is first; comparing with < and ==
					// avoids the int overflow that subtracting two long times could cause.
					Collections.sort(listOrderTemp, new Comparator<Order>() {
						@Override
						public int compare(Order lhs, Order rhs) {
							return lhs.time < rhs.time ? -1 : (lhs.time == rhs.time ? 0 : 1);
						}
					});
					// The list is built on this worker thread and handed to the handler, which
					// copies it into listOrder and builds the views on the main thread.
					mHandler.obtainMessage(WHAT_LOAD_DATA, listOrderTemp).sendToTarget();
				} catch (Exception e) {
					// Any failure, such as a column missing for getColumnIndexOrThrow, is only
					// logged; no message is sent, so the list already on screen stays.
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
					if (db != null) {
						db.close();
						db.close();
					}
				}
			}
		}.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		log("onResume()");
		activity.registerReceiver(commonReplyReceiver, new IntentFilter("socket_broadcast_common_reply"));
		if (activity != null && activity.prefs != null) {
			// The order count is read again here so a value changed elsewhere while paused shows
			// on return.
			orderCount = activity.prefs.getInt("on_duty_order_coumt", 0);
			if (tvOndutyOrderCount != null)
				tvOndutyOrderCount.setText(String.valueOf(orderCount));
		}
		taskOndutyTime = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(WHAT_ON_TIME_DUTY);
			}
		};
		// No delay, then every 1000 ms; the task only posts to mHandler, so all UI work happens on
		// the main thread.
		mTimer.schedule(taskOndutyTime, 0, 1000);
		loadOrderData();
	}

	@Override
	public void onPause() {
		super.onPause();
		activity.unregisterReceiver(commonReplyReceiver);
		if (taskOndutyTime != null) {
			taskOndutyTime.cancel();
			taskOndutyTime = null;
		}
	}

	/**
	 * Built without a looper argument, so it handles messages on the looper of the thread that
	 * creates the fragment.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_ON_TIME_DUTY:
				if (onDutyStartTime > 0) {
					// Adds 60 seconds before truncating, which rounds the minutes up: 59 s elapsed
					// gives 119 s, shown as 0 h 1 min, and 3,599 s gives 3,659 s, shown as 1 h 0
					// min.
					long onDutyTime = (System.currentTimeMillis() - onDutyStartTime) / 1000 + 60;
					int onDutyHour = (int) (onDutyTime / 3600);
					int onDutyMin = (int) ((onDutyTime % 3600) / 60);
					if (tvOndutyHour != null)
						tvOndutyHour.setText(String.valueOf(onDutyHour));
					if (tvOndutyMinute != null)
						tvOndutyMinute.setText(String.valueOf(onDutyMin));
				} else {
					// Only the hour view is reset here; the minute view keeps its last text.
					tvOndutyHour.setText("0");
				}
				
				// The timestamp is updated even when the service is unbound or has no location, so
				// a skipped fetch waits another hour.
				if(System.currentTimeMillis()-lastWeatherTime>1*60*60*1000){
					if(activity!=null&&activity.mBound){
						BDLocation location=activity.mService.getCurrentlocation();
						if(location!=null){
							new TaskWeather().execute(location.getLatitude(),location.getLongitude());
						}
					}
					lastWeatherTime=System.currentTimeMillis();
				}
				
				// The periodic reload also drops orders whose time has passed since the last load.
				if(System.currentTimeMillis()-lastChkOrderTime>10*60*1000){
					loadOrderData();
					lastChkOrderTime=System.currentTimeMillis();
				}
				break;
			case WHAT_LOAD_DATA:
				// The copy is made on the main thread, so the adapter and the click listeners
				// never see a list that is still being filled.
				listOrder.clear();
				for (Order order : (ArrayList<Order>) msg.obj) {
					listOrder.add(order);
				}
				if (listOrder.size() > 0) {
					listViewOrder.clear();
					// 每页显示两个订单
					for (int position = 0; position < (listOrder.size() + 1) / 2; position++) {
						log("position:" + position);
						ViewOrderOnDuty view = new ViewOrderOnDuty(activity);
						int posPre = position * 2;
						Order orderPre = listOrder.get(posPre);
						view.setPreOrderTime(Utils.formatTime(orderPre.time));
						view.setPreOrderAddrStart(orderPre.addrStart);
						view.setPreOrderAddrEnd(orderPre.addrEnd);
						// Positions are 1-based over the whole list, such as "3/5" for the first
						// slot of page 1.
						view.setPreOrderPosition((posPre + 1) + "/" + listOrder.size());
						int posNext = posPre + 1;
						if (posNext >= listOrder.size()) {
							view.hideNextOrder();
						} else {
							Order orderNext = listOrder.get(posNext);
							view.setNextOrderTime(Utils.formatTime(orderNext.time));
							view.setNextOrderAddrStart(orderNext.addrStart);
							view.setNextOrderAddrEnd(orderNext.addrEnd);
							view.setNextOrderPosition((posNext + 1) + "/" + listOrder.size());
						}
						listViewOrder.add(view);
					}
					mPager.setVisibility(View.VISIBLE);
					// Same rule as onPageSelected for page 0: a second page exists only with three
					// or more orders.
					if (listOrder.size() > 2) {// 列表个数大于2才显示下一个列表
						ibtnNex.setVisibility(View.VISIBLE);
					} else {
						ibtnNex.setVisibility(View.INVISIBLE);
					}
					ibtnPre.setVisibility(View.INVISIBLE);
					// Setting a new adapter returns the pager to its first page, which is why the
					// previous arrow is hidden just above.
					mPager.setAdapter(new MyPageAdapter());
				} else {
					mPager.setVisibility(View.GONE);
					ibtnPre.setVisibility(View.INVISIBLE);
					ibtnNex.setVisibility(View.INVISIBLE);
				}
				// The count follows listOrder, so it reads (0) when every order has expired.
				showOrderCount(listOrder.size());
				break;
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any "action_order_data_changed" broadcast triggers a full reload from the database.
			loadOrderData();
		}
	};

	BroadcastReceiver noNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log("noNetworkReceiver onReceive()");
			// Stops the location service and unbinds only while bound, so a repeated broadcast
			// does nothing after the first.
			if (activity.mBound) {
				activity.mService.stopSelf();
				activity.unbindService();
			}
		}
	};

	BroadcastReceiver okNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log("okNetworkReceiver onReceive()");
			Utils.toast(context, "重新连接中...", Toast.LENGTH_SHORT);
			// Rebuilds the pending countdown commands, dropping those of type "0002" and resetting
			// the rest to a 20 countdown with no resends before the socket restarts.
			List<DownCountCmd> list = ServiceLocation.getDownCountCmdList();
			if (list.size() > 0) {
				List<DownCountCmd> newlist = new ArrayList<DownCountCmd>();
				int len = list.size();
				for (int i = 0; i < len; i++) {
					DownCountCmd downCountCmd = list.get(i);
					if (!downCountCmd.getCmdType().equals("0002")) {
						downCountCmd.setDownCountTime(20);
						downCountCmd.setResendCount(0);
						newlist.add(downCountCmd);
					}
				}
				ServiceLocation.setDownCountCmdList(newlist);
			}
			// The socket is stopped and started again, then the service is bound, to reconnect
			// after the network returns.
			activity.mService.stopSocket();
			activity.mService.startSocket();
			activity.bindService();
		}
	};

	BroadcastReceiver commonReplyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log("commonReplyReceiver onReceive()");
			int socketOperate = intent.getExtras().getInt("socketOperate");
			// Reacts only to the reply for the on/off-duty operation; other socket replies are
			// ignored.
			if (socketOperate == Constants.SocketOperate.ON_OFF_DUTY.getValue().intValue()) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// The exit waits for the server's reply to the off-duty command and runs only if
				// the activity has marked itself as waiting to exit.
				if (activity.wait2exit) {
					activity.exit();// 最后步骤，退出
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The Timer is cancelled and nulled so no tick task can run after the fragment is
		// destroyed.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		activity.unregisterReceiver(receiver);
		activity.unregisterReceiver(noNetworkReceiver);
		activity.unregisterReceiver(okNetworkReceiver);
	}

	private void log(String msg) {
		// Logs at error level, tagged with the runtime class's simple name.
		Log.e(this.getClass().getSimpleName(), msg);
	}
	
	/**
	 * Fetches weather for a latitude and longitude passed to execute in that order and shows the
	 * first forecast entry in tvWeather.
	 */
	private class TaskWeather extends AsyncTask<Double, Integer, JSONObject> {
		
		@Override
		protected JSONObject doInBackground(Double... params) {
			String url = "https://203.0.113.10:8065/" + "BKingAPI.ashx" + "?__from=android" + "&module=Driver"
					+ "&action=" + "GetWeatherInfo" + "&lat=" + params[0]+"&lng="+params[1]
					+ "&terminal=";
			// Utils.doHttpsGet returns the parsed JSON response, which onPostExecute reads on the
			// main thread.
			return Utils.doHttpsGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在删除，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			String resultCode = null;
			try {
				// A response without "Result" leaves resultCode null, which the next check reports
				// as a server error.
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				try {
					// Reads Msg.results[0].weather_data[0] and shows "weather temperature"; any
					// missing level is caught and only logged, leaving the previous text.
					JSONObject obj = result.getJSONObject("Msg");
					JSONArray jArrayResults = obj.getJSONArray("results");
					JSONObject firstResult = jArrayResults.getJSONObject(0);
					JSONArray weatherArray = firstResult.getJSONArray("weather_data");
					JSONObject weatherObject = weatherArray.getJSONObject(0);
					String temperature = weatherObject.getString("temperature");
					String weather = weatherObject.getString("weather");
					tvWeather.setText(weather + " " + temperature);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
