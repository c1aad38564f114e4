/*
 * Shows the off-duty home screen: the driver's portrait, name, star count and today's income, plus
 * buttons to go on duty or log out. onCreate caches the host activity and driver phone number and
 * builds the broadcast receiver. onCreateView wires the views and, when setLoadLastNoFinish(true)
 * was called and the activity holds an unfinished order id, opens that order in NewOrder. onResume
 * registers both receivers and starts TaskTodayBalance to fetch income from the server, and
 * onPause unregisters them, so the two calls must stay paired. refreshBalance is a local
 * alternative that sums today's fees from the history_order table and posts the total through
 * mHandler.
 */
package com.elnevan.android.taxi.driver.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.DriverApp;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Constants;
import com.elnevan.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elnevan.android.taxi.driver.driver_utils.Order;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.order.NewOrder;
import com.elnevan.android.taxi.driver.user_center.UserCenter;
import com.elnevan.android.taxi.driver.wallet.Wallet;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页:未上班
 * 
 */
public class MyOffDuty extends Fragment {

	/**
	 * Set in onCreate and used by every click handler, receiver and task, so the fragment must be
	 * attached before onCreateView runs.
	 */
	private ActivityMain activity;
	private DriverApp myApp;
	private ImageView ivPortrait;
	private RatingBar ratingBar;
	private TextView tvName;
	private TextView tvBalance;
	
	/**
	 * Read from the prefs key register_phone_num in onCreate, defaulting to empty, and used by
	 * refreshBalance to filter history rows to this driver.
	 */
	private String driverPhoneNum;//登陆司机注册电话号码
	/**
	 * Passed as the ORDER BY of the history query; it cannot change the total because the fees are
	 * only summed.
	 */
	private String sortOrder = "time DESC";// "增序" 或 "降序"
	
	/**
	 * Dismissed and cleared when an on/off-duty socket reply arrives; it is null-checked there
	 * because it may not be showing.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * 是否加载最后一个未完成的订单
	 */
	private boolean loadLastNoFinish;
	
	/**
	 * Only onCreateView reads this flag, so it must be set before the view is created to have any
	 * effect.
	 */
	public void setLoadLastNoFinish(boolean loadLastNoFinish) {
		this.loadLastNoFinish = loadLastNoFinish;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.my_off_duty, container, false);

		ivPortrait = (ImageView)layout.findViewById(R.id.iv_portrait);
		ivPortrait.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new UserCenter());
			}
		});
		
		// Called only after ivPortrait is looked up, since loadImage writes to it.
		loadImage();
		
		RelativeLayout layoutMoney = (RelativeLayout)layout.findViewById(R.id.layout_money);
		layoutMoney.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new Wallet());
			}
		});
		ratingBar = (RatingBar) layout.findViewById(R.id.ratingBar1);
		tvName =  (TextView) layout.findViewById(R.id.tv_name);
		tvBalance = (TextView)layout.findViewById(R.id.tv_balance);
		// Needs ratingBar and tvName, so it must come after their lookups.
		setDriverInfo();
		

		layout.findViewById(R.id.btn_go_to_work).setOnClickListener(
			new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 检查网络异常
				if (!myApp.isNetworkAvailable()) {
					Utils.toast(activity, "您的网络异常，请检查！", Toast.LENGTH_SHORT);
					return;
				}
				
				// Stores the on-duty start time in prefs before MyOnDuty replaces this screen.
				activity.prefs.edit().putLong("on_duty_time", System.currentTimeMillis()).commit();
				activity.replaceFragment(new MyOnDuty());
				// The service call runs on its own thread so the click returns at once; when the
				// activity is not bound to the service, the on-duty code "00" is not sent.
				new Thread(){
					@Override
					public void run() {
						if (activity != null
								&& activity.mBound)
						activity.mService.onOffDuty("00");//上班
					};
				}.start();
			}
		}
		);

		layout.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//显示确认对话框
				showDialogConfirmLogout();
			}
		});
		
		// 检测是否有未完成的订单
		String currentRealOrderInfoId = activity.getCurrentRealOrderInfoId();
		log("=====currentRealOrderInfoId:" + currentRealOrderInfoId);
		log("=====currentRealOrderInfoId:" + loadLastNoFinish);
		
		// Both conditions are required: an id remembered by the activity and a request from the
		// caller. The id is cleared first, so recreating this view later does not reopen the same
		// order.
		if (currentRealOrderInfoId != null && loadLastNoFinish) {
			// 重置
			activity.setCurrentRealOrderInfoId(null);
			
			// 显示订单详情UI
			// 订单实体信息
			DatabaseHelper dbHelper = new DatabaseHelper(activity);
			Order order = dbHelper.queryForId(currentRealOrderInfoId);
			if (order != null) {
				Bundle data = new Bundle();
				// NewOrder takes the local database id under the appointment key, and from_history
				// marks it as a past order.
				data.putInt("appointment_order_id", order.id);//查看最后一个订单，也用appointment_order_id，在 NewOrder中查询或显示
				data.putBoolean("from_history", true);
				NewOrder fragment = new NewOrder();
				fragment.setArguments(data);
				activity.addFragment(fragment);
			}
		}
		
		return layout;
	}
	
	/**
	 * Reads the file name stored under register_portrait_image and decodes that file from
	 * app-private storage. If the pref is missing, the file cannot be read or the data cannot be
	 * decoded, the bitmap stays null and the layout's default image is kept.
	 */
	public void loadImage() {
		String imagePortraitName = activity.prefs.getString("register_portrait_image", null);
		Bitmap bitmapPortrait = null;
		if (imagePortraitName != null) {
			try {
				FileInputStream fileInputStream = activity.openFileInput(imagePortraitName);
				bitmapPortrait = BitmapFactory.decodeStream(fileInputStream);
				fileInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bitmapPortrait != null) {
			ivPortrait.setImageBitmap(bitmapPortrait);
		}
	}
	
	/**
	 * 刷新今日收入
	 */
	public void refreshBalance() {
		// Queries on a background thread and hands the total to mHandler, because views may only
		// be changed on the main thread.
		new Thread() {
			@Override
			public void run() {

				DatabaseHelper dbHelper = new DatabaseHelper(activity);
				SQLiteDatabase db = null;
				Cursor cursor = null;

				try {
					// 获取格式化时间
					long beginTime;
					Time time = new Time();
					time.setToNow();
					// Moves the time to local midnight of the same day, e.g. 14:35 on the 9th
					// becomes 00:00:00 on the 9th; toMillis then gives the epoch milliseconds the
					// time column is compared with.
					time.set(0, 0, 0, time.monthDay, time.month, time.year);
					beginTime = time.toMillis(false);

					db = dbHelper.getWritableDatabase();
					cursor = db.query("history_order", null, "driver_phone_num=? and time >= ? ", new String[] { driverPhoneNum, beginTime+"" }, null, null, sortOrder);
					double totalFee = 0;

					// Only the fee column adds to the total, e.g. rows with fees 12.5 and 30 give
					// 42.5; no rows give 0.
					while (cursor.moveToNext()) {
						long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						long timeTemp = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
						String addrStart = cursor.getString(cursor.getColumnIndexOrThrow("addr_start"));
						String addrEnd = cursor.getString(cursor.getColumnIndexOrThrow("addr_end"));
						double addrStartLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("addr_start_latitude"));
						double addrStartLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("addr_start_longitude"));
						double addrEndLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("addr_end_latitude"));
						double addrEndLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("addr_end_longitude"));
						double fee = cursor.getDouble(cursor.getColumnIndexOrThrow("fee"));
						int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
						String phoneNum = cursor.getString(cursor.getColumnIndexOrThrow("phone_num"));
						String operateId = cursor.getString(cursor.getColumnIndexOrThrow("operate_id"));
						String voiceUrl = cursor.getString(cursor.getColumnIndexOrThrow("voice_url"));
						
						totalFee += fee;
					}

					if (cursor != null) {
						cursor.close();
						cursor = null;
					}

					if (db != null) {
						db.close();
						db.close();
					}
					
					// Posted only when the query succeeds; on an exception nothing is sent and the
					// balance label keeps its previous text.
					Message msg = mHandler.obtainMessage(WHAT_REFRESH_BALANCE);
					msg.obj = totalFee;
					msg.sendToTarget();

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closes the cursor if an exception skipped the normal close; on success it
					// was already set to null above.
					if (cursor != null) {
						cursor.close();
					}
					if (db != null) {
						db.close();
						db.close();
					}
				}
			}
		}.start();
	}
	
	private final int WHAT_REFRESH_BALANCE = 101;
	/**
	 * msg.obj carries the boxed Double total from refreshBalance, which is unboxed and formatted
	 * into the balance label.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_REFRESH_BALANCE:
				double balance = (Double) msg.obj;
				tvBalance.setText(Utils.formatMoney(balance));
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be an ActivityMain, or this cast throws.
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplicationContext();
		
		if (activity != null && activity.prefs != null) {
			driverPhoneNum = activity.prefs.getString("register_phone_num", "");
		}
		
		// Built once here so that onResume and onPause register and unregister the same receiver
		// instance.
		initReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		log("onResume()");

		activity.registerReceiver(commonReplyReceiver, new IntentFilter("socket_broadcast_common_reply"));
		
		// A new task is created on every resume because an AsyncTask instance can execute only
		// once.
		new TaskTodayBalance().execute();//今日收入
		registerReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		activity.unregisterReceiver(commonReplyReceiver);
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so this
		// relies on onResume having registered both.
		activity.unregisterReceiver(receiver);
	}
	
	private void log(String msg) {
		// Logs at error level, tagged with the runtime class name.
		Log.e(getClass().getSimpleName(), msg);
	}

	BroadcastReceiver commonReplyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			log("commonReplyReceiver onReceive()");
			
			// Only replies to the on/off-duty operation are handled; any other operation is
			// ignored.
			int socketOperate = intent.getExtras().getInt("socketOperate");
			if (socketOperate == Constants.SocketOperate.ON_OFF_DUTY.getValue()) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a dialog that is still showing from outliving the fragment.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	private AlertDialog dialog;

	@SuppressLint("NewApi")
	private void showDialogConfirmLogout() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}

		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);

		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("您确定要退出"
				+ getResources().getString(R.string.app_name) + "？");

		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				// Logs out through the activity first, then swaps in the Login screen.
				activity.logout();
				activity.replaceFragment(new Login());
			}
		});

		dialog.setView(layout);
		dialog.show();
		// Sets the width to 60% of the screen after showing, e.g. 1080 px wide gives 648 px, with
		// height fitting the content.
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.6f), ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	public BroadcastReceiver  receiver;

	private void initReceiver() {
		// on_duty_broadcast resends the on-duty code when the service is bound, and
		// driver_info_broadcast reloads the name and stars. Unlike the button path, the service
		// call here runs on the receiver's thread.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context arg0, Intent intent) {
				log("onReceive(" + intent + ")");
				if (TextUtils.equals(intent.getAction(), "on_duty_broadcast")) {
					log("----------------上班-----------------");

					if (activity.mBound) {
						activity.mService.onOffDuty("00");
					}
				} else if (TextUtils.equals(intent.getAction(),"driver_info_broadcast")) {
					setDriverInfo();
				}
			}
		};
	}
	
	/**
	 * Reads driver_star with default "1"; an empty or non-numeric value leaves one star, and "4"
	 * gives four. setNumStars sets how many stars are drawn, not the rating.
	 */
	private void setDriverInfo(){
		String driverStar =activity.prefs.getString("driver_star", "1");
		String name = activity.prefs.getString("register_name", "");
		int star = 1;
		try {
			if(driverStar.length() > 0) {
				star = Integer.parseInt(driverStar);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ratingBar.setNumStars(star);
		tvName.setText(name);
		System.out.println("------login name:"+name);
	}
	
	
	/**
	 * A single receiver serves both actions and is told apart by the intent action in onReceive.
	 */
	private void registerReceiver() {
		log("registerReceiver");
		IntentFilter filter = new IntentFilter();
		filter.addAction("on_duty_broadcast");
		filter.addAction("driver_info_broadcast");
		activity.registerReceiver(receiver, filter);
	}
	
	
	/**
	 * 获取今日营业收入
	 * 异步任务
	 */
	private class TaskTodayBalance extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {

			// Triggers onProgressUpdate on the main thread so the label shows "..." while the
			// request runs.
			publishProgress(1);

			// An empty id is still sent if the driver code was never stored.
			String driverId = activity.prefs.getString("driver_unique_code", "");

			// 向服务器请求的链接
			String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=GetDriverTodayInfo&driverID=" + driverId;
			// Utils.doHttpsGet returns the reply as JSON, and onPostExecute uses its Result field
			// to choose how to proceed.
			return Utils.doHttpsGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// 显示加载中
			tvBalance.setText("...");
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			
			String resultCode = null;
			// Stays "0" on every path except a successful OK reply, so a failure shows a zero
			// amount.
			String income = "0";
			try {
				// If Result is missing, resultCode stays null and is treated as a server error
				// below.
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// An empty or server_error result shows the server-error toast, network_error shows
			// the network toast, OK reads Msg.Income, and any other code is shown as raw toast
			// text.
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				try {
					JSONObject msg = result.getJSONObject("Msg");
					income = msg.getString("Income");
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				}
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
			
			// 显示今日营业额
			tvBalance.setText("￥"+Utils.formatMoney(income));
		}
	}

}
