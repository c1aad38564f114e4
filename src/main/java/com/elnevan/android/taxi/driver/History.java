/*
 * Shows the driver's order history as a paged list that supports pull-to-refresh and auto
 * load-more, grouped by day with a per-day order count and fee sum, and can play an order's voice
 * recording. onCreateView creates the adapter and the page counter, then starts the first load.
 * loadOrderData fetches one page on a worker thread and hands it to mHandler, which appends it to
 * listHistoryOrder, swaps in the day totals and clears the loading flags. Refresh and the
 * history-changed broadcast both go through gotoFirstPage, while load-more advances the page. The
 * voice button downloads the file with TaskVoice and plays it through one MediaPlayer under audio
 * focus.
 */
package com.elnevan.android.taxi.driver;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevan.android.entity.OrderInfo;
import com.elnevan.android.entity.PageList;
import com.elnevan.android.socket.RenrenSocket;
import com.elnevan.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elnevan.android.taxi.driver.driver_utils.Order;
import com.elnevan.android.taxi.driver.driver_utils.PullDownListView;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewLoading;
import com.elnevan.android.taxi.driver.order.NewOrder;
import com.elnevan.android.taxi.driver.order.OrderFee;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PullDownListView calls onRefresh and onLoadMore through this listener; the two handlers check
 * each other's flag so only one kind of load runs at a time.
 */
public class History extends Fragment implements PullDownListView.OnRefreshListioner {

	private ViewLoading viewLoading;
	private PullDownListView listView;
	private ListView mListView;
	private MyAdapter adapter;
	/**
	 * Shown by TaskVoice while a voice file downloads, and dismissed when it finishes or in
	 * onDestroy.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * The only message code mHandler acts on; any other code falls to its empty default branch.
	 */
	private final int WHAT_LOAD_DATA = 101;
	private final int WHAT_ARG1_ERROR = 201;
	private final int WHAT_ARG1_OK = 202;

	/**
	 * Orders currently shown, in the order the server returned them; the adapter and the item
	 * click index into it. Only mHandler appends to it and only gotoFirstPage clears it, both on
	 * the main thread.
	 */
	private ArrayList<Order> listHistoryOrder = new ArrayList<Order>();
	/**
	 * Filled by the fetch thread with the current page and read by mHandler once the message
	 * arrives, so two fetches must not overlap.
	 */
	private ArrayList<Order> listHistoryOrderTemp = new ArrayList<Order>();
	/**
	 * Replaced as a whole by mHandler after each load; getDayTotal searches it by day of year.
	 */
	private ArrayList<DayTotal> listDayTotal = new ArrayList<DayTotal>();

	/**
	 * The running voice download, if any; the voice button cancels the previous one before
	 * starting a new one.
	 */
	private TaskVoice mTaskVoice;
	private ActivityMain activity;
	/**
	 * Created in initMediaPlayer; released by the voice button, by onCompletion and in onDestroy.
	 */
	MediaPlayer mMediaPlayer = null;

	String sortOrder = "time DESC";

	private String driverPhoneNum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = (ActivityMain) getActivity();
		if (activity != null && activity.prefs != null) {
			// Falls back to an empty string when the phone number was never stored.
			driverPhoneNum = activity.prefs.getString("register_phone_num", "");
		}

		IntentFilter filter = new IntentFilter("action_history_data_changed");
		// Registered here and unregistered in onDestroy, so reload broadcasts are heard for the
		// fragment's whole lifetime.
		activity.registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		activity.unregisterReceiver(receiver);

		if (mTaskVoice != null) {
			// With cancel(true) the AsyncTask skips onPostExecute, so nothing tries to play after
			// the fragment is gone.
			mTaskVoice.cancel(true);
			mTaskVoice = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with this action reloads from page 1; gotoFirstPage defers it if a
			// fetch is still running.
			gotoFirstPage();
		}
	};

	/**
	 * Holds 10 rows per page, set in onCreateView. onLoadMore moves curPage forward, gotoFirstPage
	 * resets it to 1, and mHandler moves it back by one after an empty load-more page.
	 */
	private PageList pageList;

	/**
	 * Fetches the current page on a worker thread into listHistoryOrderTemp and builds new day
	 * totals from the orders shown so far and this page. It then posts WHAT_LOAD_DATA so mHandler appends the page and takes the totals on the main
	 * thread. pageList must exist first, which onCreateView ensures.
	 */
	private void loadOrderData() {
		isLoading = true;
		new Thread() {

			@Override
			public void run() {
				// Views may only be touched on the main thread, so the spinner is posted there
				// from the worker.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						viewLoading.showLoading();
					}
				});
				listHistoryOrderTemp.clear();

				Message message = null;
				try {
					// Obtained before anything that can throw, so the finally block can always
					// send it and mHandler always clears the loading flags, even after a failed
					// request.
					message = mHandler.obtainMessage(WHAT_LOAD_DATA);
					String driverId = activity.prefs.getString("driver_unique_code", "");
					// The page is selected by size and 1-based page number; for example pageSize
					// 10 and curPage 3 ask for orders 21 to 30.
					String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android" + "&module=Driver" + "&action=GetHistoryOrderByDriver" + "&driverId=" + driverId
							+ "&pageSize=" + pageList.getRowPerPage() + "&curPage=" + pageList.getCurPage();
					JSONObject result = Utils.doHttpsGet(activity, url);
					String resultCode = null;
					try {
						// If Result is missing, resultCode stays null. Any value other than OK
						// adds no orders, yet the totals are still rebuilt and the message is
						// still marked OK.
						resultCode = result.getString("Result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// 成功
					if (TextUtils.equals(resultCode, "OK")) {
						String msg = null;
						try {
							msg = result.getString("Msg");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Msg carries the payload as JSON text inside a string, so it is parsed a
						// second time to reach OrderList.
						JSONObject jsonMsg = new JSONObject(msg);
						JSONArray arr = jsonMsg.getJSONArray("OrderList");
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);

							long orderTime = Utils.convertStrToCalendar(obj.getString("CreateDate"), "yyyy/MM/dd HH:mm:ss");
							String orderAddrStart = obj.getString("StartAddr");
							String orderAddrEnd = obj.getString("EndAddr");
							int orderType = obj.getInt("OrderAttritute");
							// An empty coordinate or fee string becomes 0 instead of failing.
							// Other unparsable text throws into the outer catch: orders already
							// added stay in listHistoryOrderTemp, while message.obj stays null.
							double orderAddrStartLatitude = Double.parseDouble(TextUtils.isEmpty(obj.getString("StartLat")) ? "0" : obj
							        .getString("StartLat"));
							double orderAddrStartLongitude = Double.parseDouble(TextUtils.isEmpty(obj.getString("StartLng")) ? "0" : obj
							        .getString("StartLng"));
							double orderAddrEndLatitude = Double.parseDouble(TextUtils.isEmpty(obj.getString("EndLat")) ? "0" : obj
							        .getString("EndLat"));
							double orderAddrEndLongitude = Double.parseDouble(TextUtils.isEmpty(obj.getString("EndLng")) ? "0" : obj
							        .getString("EndLng"));
							double orderFee = Double
							        .parseDouble(TextUtils.isEmpty(obj.getString("PayTotal")) ? "0" : obj.getString("PayTotal"));
							int orderStatus = obj.getInt("Status");
							String orderPhoneNum = obj.getString("MobilePhone");
							// operateId is the key the item click later uses to find this order in
							// the local database.
							String operateId = RenrenSocket.orderIdToOperateId(obj.getString("OrderID"));
							String voiceUrl = obj.getString("VoiceID");

							// The server's order type is shifted down by one; OrderAttritute 1
							// becomes type 0.
							Order order = new Order(0, null, orderType - 1, orderTime, orderAddrStart, orderAddrEnd, orderAddrStartLatitude,
							        orderAddrStartLongitude, orderAddrEndLatitude, orderAddrEndLongitude, orderFee, orderStatus,
							        orderPhoneNum, operateId, voiceUrl);
							listHistoryOrderTemp.add(order);
						}
					}

					// Only adjacent orders with the same day of year are merged into one run.
					// Example with days 5, 5, 4: 5 differs from the initial 0 but the count is 0,
					// so nothing is added and a run (5, 1) starts; the second 5 makes (5, 2); 4
					// adds (5, 2) and starts (4, 1); the last index then adds (4, 1). An order on
					// day 0 first matches the initial 0 and counts from 0 to 1 correctly.
					int lastYearDay = 0;
					int yearDay = 0;

					int totalOrderCount = 0;
					double totalOrderFee = 0;
					// dayTotals holds totals for the pages shown so far and this one. The rows shown
					// read listDayTotal meanwhile, so mHandler puts dayTotals in its place.
					ArrayList<Order> listLoaded = new ArrayList<Order>(listHistoryOrder);
					listLoaded.addAll(listHistoryOrderTemp);
					ArrayList<DayTotal> dayTotals = new ArrayList<DayTotal>();
					for (int i = 0; i < listLoaded.size(); i++) {
						Order order = listLoaded.get(i);
						// day of year
						yearDay = getYearDay(order.time);
						if (yearDay == lastYearDay) {
							totalOrderCount++;
							totalOrderFee += order.fee;
						} else {
							if (totalOrderCount > 0) {
								dayTotals.add(new DayTotal(lastYearDay, totalOrderCount, totalOrderFee));
							}
							// reset
							lastYearDay = yearDay;
							totalOrderCount = 1;
							totalOrderFee = order.fee;
						}
						// Flushes the last run. With no orders at all no DayTotal is added.
						if (i == listLoaded.size() - 1) {
							dayTotals.add(new DayTotal(lastYearDay, totalOrderCount, totalOrderFee));
						}
					}
					// Left null when an exception occurs before this point, so mHandler then keeps
					// the previous totals.
					message.obj = dayTotals;
					// mHandler does not read arg1, so success and failure run the same UI update.
					// That update ends the spinners.
					message.arg1 = WHAT_ARG1_OK;
				} catch (Exception e) {
					e.printStackTrace();
					message.arg1 = WHAT_ARG1_ERROR;
				} finally {
					message.sendToTarget();
				}
			}

		}.start();

	}

	/**
	 * Returns the day of year, 0 to 365, in the device's default time zone. Grouping and row
	 * lookup both use it, so they always agree.
	 */
	private int getYearDay(long timeLong) {
		Time time = new Time();
		time.set(timeLong);
		return time.yearDay;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View layout = inflater.inflate(R.layout.history, container, false);
		viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);
		listView = (PullDownListView) layout.findViewById(R.id.pullDownlistView);
		listView.setRefreshListioner(this);
		// The adapter and click listener go on the inner ListView that PullDownListView exposes.
		mListView = listView.mListView;
		listView.setAutoLoadMore(true);
		adapter = new MyAdapter(activity);
		mListView.setAdapter(adapter);
		
		// Must exist before loadOrderData below, which reads its page size and page number.
		pageList = new PageList(10);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				log("onItemClick(" + position + ")");
				// One is taken off the clicked position before indexing, so position 1 opens the
				// first order.
				Order order = listHistoryOrder.get(position - 1);
				log("--------->order.type:" + order.type);
				log("--------->order.status:" + order.status);

				if (ActivityMain.currentRealOrderInfoId != null) {
					try {
						new StringBuilder(String.valueOf(Integer.parseInt(ActivityMain.currentRealOrderInfoId, 16))).toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (activity != null) {
					Bundle data = new Bundle();
					// The server row only supplies the operateId key. What opens depends on the
					// status stored locally, and an order missing from the local database opens
					// nothing.
					DatabaseHelper dbHelper = new DatabaseHelper(activity);
					Order orderTemp = dbHelper.query(order.operateId);
					log("--------->orderTemp:" + orderTemp);
					if (orderTemp != null) {
						log("--------->orderTemp.status(本地数据库):" + orderTemp.status);
						// status as stored in the local database
						switch (orderTemp.status) {
						// Statuses 2, 9 and 10 open NewOrder with the local id, status 12 opens
						// OrderFee with the stored order, and any other status does nothing.
						case 2:
						case 9:
						case 10:
							data.putInt("appointment_order_id", orderTemp.id);
							data.putBoolean("from_history", true);

							NewOrder fragment = new NewOrder();
							fragment.setArguments(data);
							activity.addFragment(fragment);
							break;

						case 12:
							if (orderTemp != null) {
								OrderFee orderFee = new OrderFee();
								orderFee.setOrder(orderTemp);
								activity.addFragment(orderFee);
							}
							break;
						default:
							break;
						}
					}
				}
			}
		});
		loadOrderData();

		return layout;
	}

	public void showCurrentOrder(OrderInfo orderInfo) {
		log("showCurrentOrder(" + orderInfo + ")");
		if (activity != null) {
			Bundle data = new Bundle();
			// The order id must be a decimal integer string; anything else throws
			// NumberFormatException.
			data.putInt("appointment_order_id", Integer.parseInt(orderInfo.getOrderId()));
			data.putBoolean("from_history", true);

			NewOrder fragment = new NewOrder();
			fragment.setArguments(data);
			activity.addFragment(fragment);
		}
	}

	/**
	 * One row per entry of listHistoryOrder. Each row has its own day header bar, shown only on
	 * the first row of each day.
	 */
	class MyAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listHistoryOrder.size();
		}

		@Override
		public Object getItem(int position) {
			return listHistoryOrder.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Child views are looked up once per inflated row and kept in the tag, so recycled
			// rows skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_history, null);

				ViewHolder holder = new ViewHolder();
				holder.layoutTitleBar = (LinearLayout) convertView.findViewById(R.id.layout_title_bar);
				holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
				holder.tvAddrStart = (TextView) convertView.findViewById(R.id.tv_addr_start);
				holder.tvAddrEnd = (TextView) convertView.findViewById(R.id.tv_addr_end);
				holder.tvFee = (TextView) convertView.findViewById(R.id.tv_fee);
				holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
				holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
				holder.tvOrderCount = (TextView) convertView.findViewById(R.id.tv_order_count);
				holder.tvFeeSum = (TextView) convertView.findViewById(R.id.tv_fee_sum);
				holder.ibtnCall = (ImageButton) convertView.findViewById(R.id.ibtn_call);
				holder.ibtnVoice = (ImageButton) convertView.findViewById(R.id.ibtn_voice);

				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();

			// The previous order is needed to decide whether this row starts a new day.
			final Order order = listHistoryOrder.get(position);
			Order orderPre = null;
			if (position > 0) {
				orderPre = listHistoryOrder.get(position - 1);
			}

			Time time = new Time();
			time.set(order.time);
			// Formats the date as month-day with two digits each, such as 03-07.
			holder.tvDate.setText(time.format("%m-%d"));

			DayTotal dayTotal = getDayTotal(time.yearDay);
			// If no total exists for this day, the count and sum views are left as they are.
			if (dayTotal != null) {
				holder.tvOrderCount.setText(dayTotal.totalOrderCount + "");
				holder.tvFeeSum.setText(Utils.formatMoney(dayTotal.totalOrderFee));
			}

			// AddrEnd or Voice
			holder.tvAddrStart.setText(order.addrStart);
			// There are three cases: show the destination text if present, else the voice button
			// if a voice URL exists, else an empty destination.
			if (!TextUtils.isEmpty(order.addrEnd)) {
				// text
				holder.tvAddrEnd.setVisibility(View.VISIBLE);
				holder.tvAddrEnd.setText(order.addrEnd);
				holder.ibtnVoice.setVisibility(View.GONE);
			} else {
				if (!TextUtils.isEmpty(order.voiceUrl)) {
					// voice
					holder.tvAddrEnd.setVisibility(View.GONE);
					holder.tvAddrEnd.setText("");
					holder.ibtnVoice.setVisibility(View.VISIBLE);
				} else {
					// address is null
					holder.tvAddrEnd.setVisibility(View.VISIBLE);
					holder.tvAddrEnd.setText("");
					holder.ibtnVoice.setVisibility(View.GONE);
				}
			}

			holder.tvFee.setText(Utils.formatMoney(order.fee));
			holder.tvStatus.setText(Utils.formatOrderStatus2Str(order.status));

			// Listeners are set again on every bind because rows are recycled; each one captures
			// this row's order.
			holder.ibtnCall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Utils.call(activity, order.phoneNum);
				}
			});

			holder.ibtnVoice.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancels any earlier download so only one voice task runs at a time, and
					// releases the earlier voice's player so that this voice gets its own.
					if (mTaskVoice != null) {
						mTaskVoice.cancel(true);
						mTaskVoice = null;
					}
					if (mMediaPlayer != null) {
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
					mTaskVoice = new TaskVoice();
					mTaskVoice.execute(order.voiceUrl);
				}
			});

			// title bar
			Time timePre = new Time();
			// The header shows on the first row or when the previous order falls on another day;
			// orders on days 40, 40, 39 show headers on rows 0 and 2.
			if (orderPre != null) {
				timePre.set(orderPre.time);
			}
			if (orderPre != null && timePre.yearDay == time.yearDay) {
				holder.layoutTitleBar.setVisibility(View.GONE);
			} else {
				holder.layoutTitleBar.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
	}

	/**
	 * Runs on the main thread and appends copies of the fetched page to listHistoryOrder.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_LOAD_DATA:
				if (msg.obj != null) {
					// A null obj, as after a parse failure, keeps the previous totals.
					listDayTotal = (ArrayList<DayTotal>) msg.obj;
				}
				for (Order order : listHistoryOrderTemp) {
					Order orderEx = new Order(order.id, null, order.type, order.time, order.addrStart, order.addrEnd, order.addrStartLatitude,
					        order.addrStartLongitude, order.addrEndLatitude, order.addrEndLongitude, order.fee, order.status, order.phoneNum,
					        order.operateId, order.voiceUrl);
					listHistoryOrder.add(orderEx);
				}

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				// With an empty list the loading view stays up; on page 1 it becomes the no-result
				// view just below.
				if (listHistoryOrder.size() > 0) {
					viewLoading.hide();
				}
				// An empty page shows a toast when loading more, and is asked for again next time
				// (it may have failed); an empty list shows the no-result view only on page 1.
				if (isLoadingMore && listHistoryOrderTemp.isEmpty()) {
					Utils.toast(activity, "没有更多了", Toast.LENGTH_LONG);
					pageList.setCurPage(pageList.getCurPage() - 1);
				}
				if (pageList.getCurPage() == 1 && listHistoryOrder.size() == 0) {
					viewLoading.showNoResult("没有订单");
				}

				// Ends whichever indicator started this load: pull-down or footer.
				if (isRefreshing) {
					listView.onRefreshComplete();
				}
				if (isLoadingMore) {
					listView.onLoadMoreComplete();
				}

				isRefreshing = false;
				isLoadingMore = false;
				isLoading = false;
				// A reload asked for during this fetch starts now.
				if (reloadPending) {
					reloadPending = false;
					gotoFirstPage();
				}
				break;
			default:
				break;
			}

		}
	};

	private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Runs once prepareAsync has finished, so playback starts only on a prepared player.
			log("onPrepared(" + mp + ")");
			mp.start();
		}
	};

	private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			log("onError(" + mp + "," + what + "," + extra + ")");
			// Returning true marks the error as handled, so MediaPlayer does not then call
			// onCompletion; focus is given back here instead.
			mp.reset();
			((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(onAudioFocusChangeListener);
			return true;
		}
	};

	private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// After release, mMediaPlayer still points at this player until the next voice button
			// releases it again, which is harmless, and drops it.
			mp.release();
			((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(onAudioFocusChangeListener);
		}
	};

	private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};

	private void playOrder(String voicePath) {
		// Requests focus on the music stream for as long as the recording plays.
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Playback happens only if audio focus is granted. Focus changes afterwards are ignored;
		// the focus is given back when playback completes or fails.
		int result = audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

			initMediaPlayer(voicePath);

			mMediaPlayer.setOnPreparedListener(onPreparedListener);
			mMediaPlayer.setOnErrorListener(onErrorListener);
			mMediaPlayer.setOnCompletionListener(onCompletionListener);
			mMediaPlayer.prepareAsync();
		}
	}

	private void initMediaPlayer(String voiceUrl) {
		mMediaPlayer = new MediaPlayer();
		try {
			// The player reads the downloaded copy: the local external prefix plus the text after
			// the last slash, so a/b/c becomes prefix + c. With no slash the whole string is used.
			// An IOException leaves the player without a data source.
			int lastsign = voiceUrl.lastIndexOf("/");
			String filename = voiceUrl.substring(lastsign + 1);
			mMediaPlayer.setDataSource(Utils.getExternalPathPrefix(activity) + filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private DayTotal getDayTotal(int yearDay) {
		// Linear search; the first entry with a matching day wins.
		for (DayTotal dayTotal : listDayTotal) {
			if (dayTotal.yearDay == yearDay) {
				return dayTotal;
			}
		}
		return null;
	}

	/**
	 * Downloads the voice URL in the background. Its result is a local path, or empty on failure.
	 */
	class TaskVoice extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// Asks for the progress dialog, which onProgressUpdate shows on the main thread.
			publishProgress(1);
			return Utils.doHttpDownload2(activity, params[0]);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog can be cancelled, and cancelling it cancels the download.
			mProgressDialog = ProgressDialog.show(activity, null, "正在获取，请稍候…", false, true, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskVoice != null) {
						mTaskVoice.cancel(true);
					}
				}
			});
		}

		@Override
		protected void onPostExecute(String result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (!TextUtils.isEmpty(result)) {
				// The voice button nulls mMediaPlayer before starting this task, so playOrder
				// usually runs. If a player does exist, start is tried first, and any exception
				// falls back to playOrder.
				if (mMediaPlayer != null) {
					try {
						mMediaPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
						playOrder(result);
					}
				} else {
					playOrder(result);
				}
			} else {
				Utils.toast(activity, "下载失败", Toast.LENGTH_SHORT);
			}
		}
	}

	static class ViewHolder {
		public LinearLayout layoutTitleBar;
		public TextView tvDate;
		public TextView tvOrderCount;
		public TextView tvFeeSum;

		public TextView tvAddrStart;
		public TextView tvAddrEnd;
		public TextView tvFee;
		public TextView tvStatus;
		public ImageButton ibtnCall;
		public ImageButton ibtnVoice;
	}

	class DayTotal {
		/**
		 * Holds one run of same-day orders: its day of year, how many orders it has and their
		 * summed fee.
		 */
		public int yearDay;
		public int totalOrderCount;
		public double totalOrderFee;

		public DayTotal(int yearDay, int totalOrderCount, double totalOrderFee) {
			this.yearDay = yearDay;
			this.totalOrderCount = totalOrderCount;
			this.totalOrderFee = totalOrderFee;
		}
	}

	private void log(String msg) {
		// Logs at error level, tagged with the class's simple name.
		Log.e(getClass().getSimpleName(), msg);
	}

	/**
	 * isRefreshing is set by gotoFirstPage and isLoadingMore by onLoadMore; mHandler clears both
	 * when the load ends.
	 */
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;
	/**
	 * Set while a fetch runs, cleared by mHandler. A reload asked for meanwhile waits for it, as
	 * the fetches share listHistoryOrderTemp.
	 */
	private boolean isLoading = false;
	/**
	 * Set when gotoFirstPage is called during a fetch; mHandler then runs the reload once that
	 * fetch ends.
	 */
	private boolean reloadPending = false;

	private void gotoFirstPage() {
		if (isLoading) {
			reloadPending = true;
			return;
		}
		// Cleared first because mHandler only appends, so the list is rebuilt starting from page
		// 1. The list view is told at once, as it may be touched or laid out before the fetch ends.
		listHistoryOrder.clear();
		adapter.notifyDataSetChanged();
		pageList.setCurPage(1);
		isRefreshing = true;
		loadOrderData();
	}

	@Override
	public void onRefresh() {
		// A pull-down during load-more only closes the pull indicator and does not reload.
		if (isLoadingMore) {
			listView.onRefreshComplete();
		} else {
			gotoFirstPage();
		}
	}

	@Override
	public void onLoadMore() {
		if (isRefreshing) {
			listView.onLoadMoreComplete();
		} else {
			// The page number moves forward before the fetch; mHandler moves it back if the page
			// comes back empty.
			pageList.setCurPage(pageList.getCurPage() + 1);
			isLoadingMore = true;
			loadOrderData();
		}
	}
}
