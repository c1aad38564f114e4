/*
 * Hosts the driver app's whole UI: one FragmentActivity whose fragments are stacked in
 * R.id.framelayout, with a left menu bar, a pop-up menu and a title bar showing the date and time.
 * Navigation goes through addFragment, replaceFragment and removeFragment, which keep the support
 * FragmentManager back stack and the static listFragment list in step and set the title from
 * listFragmentInfo. Broadcasts from the location service and socket layer reach one
 * BroadcastReceiver, which opens order, fee and cancel screens or posts codes to mHandler so UI
 * work runs on the main thread. Login and duty state live in SharedPreferences under keys such as
 * "driver_unique_code" and "on_duty_time". The onSaveInstanceState flag makes fragment changes and
 * handler messages no-ops after state is saved, and some broadcasts are queued in listIntent and
 * replayed in onResume.
 */
package com.elnevan.android.taxi.driver;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevan.android.entity.OrderInfo;
import com.elnevan.android.taxi.driver.driver_utils.Constants;
import com.elnevan.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elnevan.android.taxi.driver.driver_utils.ErrorMsg;
import com.elnevan.android.taxi.driver.driver_utils.FragmentInfo;
import com.elnevan.android.taxi.driver.driver_utils.Order;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.info_center.InfoCenter;
import com.elnevan.android.taxi.driver.info_center.ReportMissings;
import com.elnevan.android.taxi.driver.map.Map;
import com.elnevan.android.taxi.driver.order.NewOrder;
import com.elnevan.android.taxi.driver.order.OrderCanceled;
import com.elnevan.android.taxi.driver.order.OrderContainer;
import com.elnevan.android.taxi.driver.order.OrderFee;
import com.elnevan.android.taxi.driver.settings.About;
import com.elnevan.android.taxi.driver.settings.ChangeShiftsOrder;
import com.elnevan.android.taxi.driver.settings.OffCarOrder;
import com.elnevan.android.taxi.driver.settings.ReturnOrder;
import com.elnevan.android.taxi.driver.settings.Settings;
import com.elnevan.android.taxi.driver.user.Login;
import com.elnevan.android.taxi.driver.user.MyOffDuty;
import com.elnevan.android.taxi.driver.user.MyOnDuty;
import com.elnevan.android.taxi.driver.user.Register1;
import com.elnevan.android.taxi.driver.user.Register2;
import com.elnevan.android.taxi.driver.user.Register3;
import com.elnevan.android.taxi.driver.user.ResetPassword1;
import com.elnevan.android.taxi.driver.user.ResetPassword2;
import com.elnevan.android.taxi.driver.user_center.AlipayManagement;
import com.elnevan.android.taxi.driver.user_center.CarBasicInfo;
import com.elnevan.android.taxi.driver.user_center.CarDeviceStatus;
import com.elnevan.android.taxi.driver.user_center.CarInfo;
import com.elnevan.android.taxi.driver.user_center.CardManagement;
import com.elnevan.android.taxi.driver.user_center.HowToUpgrade;
import com.elnevan.android.taxi.driver.user_center.Rating;
import com.elnevan.android.taxi.driver.user_center.UpdatePassword;
import com.elnevan.android.taxi.driver.user_center.UserCenter;
import com.elnevan.android.taxi.driver.user_center.UserInfo;
import com.elnevan.android.taxi.driver.wallet.IncomeDetails;
import com.elnevan.android.taxi.driver.wallet.IncomeStatics;
import com.elnevan.android.taxi.driver.wallet.MonthlyStatics;
import com.elnevan.android.taxi.driver.wallet.Wallet;
import com.elnevan.android.taxi.driver.wallet.WithdrawToAlipay;
import com.elnevan.android.taxi.driver.wallet.WithdrawToBank;
import com.elnevan.android.taxi.driver.wallet.WithdrawalDetails;
import com.elnevan.android.taxi.driver.wallet.YearlyStatics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主Activity
 */
public class ActivityMain extends FragmentActivity {
    /**
     * Error messages loaded by loadErrorMsgList from the raw error_msg resource on a background
     * thread; each entry comes from one line with at least four '#'-separated fields.
     */
    public static LinkedList<ErrorMsg> listErrorMsg = new LinkedList<ErrorMsg>();
	/**
	 * Left menu bar; the WHAT_Z_ORDER message brings it in front of the fragment container once
	 * onCreate finishes.
	 */
	private LinearLayout layoutLeftBar;
	/**
	 * Screen size read in onCreate; every dialog here uses widthPixels to set its window to 60% of
	 * the screen width.
	 */
	public DisplayMetrics mDisplayMetrics;
	/**整个软件的标题*/
	private TextView tvTitle;
	/**标题下方的日期*/
	private TextView tvDate;
	/**标题下方的时间*/
	private TextView tvTime;
	/**弹出菜单*/
	private LinearLayout layoutMenuPopup;
	/**弹出菜单的三角形图标*/
	private ImageView ivMenuPopupArrow;
	/**
	 * Message codes for mHandler; each one maps to a case in handleMessage, so the work runs on
	 * the main thread even when sent from a timer or worker thread.
	 */
	private final int WHAT_ON_DUTY = 101;
	private final int WHAT_OFF_DUTY = 102;
	private final int WHAT_TIME_TICK = 103;
	private final int WHAT_HIDE_MENU_POPUP = 104;
	private final int WHAT_INIT_FRAGMENT = 105;
	private final int WHAT_SHOW_SOFT_KEYBOAD = 106;
	private final int WHAT_LOAD_PORTRAIT = 107;
	private final int WHAT_SHOW_DIALOG_PAY_INFO = 108;
	private final int WHAT_FORCE_OFF_DUTY = 109;
	private final int WHAT_SHOW_DIALOG_ORDER_FINISHED_BY_PASSENGER = 110;
	private final int WHAT_REFRESH_TODAY_MONEY = 111;
	private final int WHAT_ALERT_APPOINTMENT = 112;
	private final int WHAT_Z_ORDER = 113;
	private final int WHAT_CHECK_TOKEN = 114;


	/**
	 * A single Timer thread drives the one-second clock tick and the delayed pop-up hide; its
	 * tasks only post messages to mHandler, because Android views may only be changed on the main
	 * thread.
	 */
	private Timer mTimer = new Timer();
	/**
	 * Pending hide of the pop-up menu, kept so a later touch or a menu-key toggle can cancel it
	 * before it fires.
	 */
	private TimerTask taskHideMenuPopup;
	/**
	 * Read by the menu button to decide whether a press shows or hides the pop-up; hideMenuPopup
	 * and toggleLayoutMenuPopup keep it in step with the view visibility.
	 */
	private boolean layoutMenuPopupShow = false;

	/**
	 * True from onSaveInstanceState until the next onResume or onCreate; while set, fragment
	 * methods return early and handler messages are dropped, because committing a fragment
	 * transaction after state is saved throws IllegalStateException.
	 */
	public boolean onSaveInstanceState = false;


	/**当前显示的Fragment栈*/
	public static ArrayList<Fragment> listFragment = new ArrayList<Fragment>();
	/**
	 * FragmentInfo类包含Fragment的类和它的标题，可以通过传进一个Fragment，在这里找
	 * 出它的标题，然后去setTitle()
	 */
	public static LinkedList<FragmentInfo> listFragmentInfo = new LinkedList<FragmentInfo>();
	/**
	 * Private preferences named after the app_name string, opened in onCreate; they hold the login
	 * code, duty start time, current order id, driver profile and settings.
	 */
	public SharedPreferences prefs;
	/**
	 * Full wake lock taken in onCreate and released in onDestroy, so the screen stays on for as
	 * long as the activity exists.
	 */
	private PowerManager.WakeLock mWakeLock;


	/**
	 * The one dialog slot shared by every show-dialog method; each dismisses the previous dialog
	 * before building a new one, so at most one is on screen.
	 */
	private AlertDialog dialog;

	/**
	 * Enter button of the latest one-button dialog; the pay-info countdown rewrites its label each
	 * second.
	 */
	private Button btnDialogPayInfoEnter;
	public Register1 register1;
	public Register2 register2;
	
	/**
	 * Valid only while mBound is true; set when the service connection reports the binder.
	 */
	public ServiceLocation mService;
	public boolean mBound = false;

	/**
	 * Both spoken through the service and shown in the dialog when an appointment alarm arrives.
	 */
	private final String APPOINTMENT_ORDER_ALERT = "您有预约单未完成，请确认并联系客户";
	
	/**
	 * Set to true when a passenger cancel notice is handled and reset when the next order
	 * container is opened for a new order.
	 */
	private boolean stopNewOrder = false;
	/**
	 * Set just before exit() when the driver quits while on duty.
	 */
	public boolean wait2exit = false;
 
	public boolean isStopNewOrder() {
		return stopNewOrder;
	}

	public void setStopNewOrder(boolean stopNewOrder) {
		this.stopNewOrder = stopNewOrder;
	}

	/**
	 * Static mirror of the "currentRealOrderInfoId" preference; while it is non-empty the receiver
	 * refuses to show new orders.
	 */
	public  static  String currentRealOrderInfoId;
	
	/**
	 * Reloads the value from preferences, refreshing the static copy before returning it; returns
	 * null when no key was ever stored.
	 */
	public String getCurrentRealOrderInfoId() {
		currentRealOrderInfoId = prefs.getString("currentRealOrderInfoId", null);
		return currentRealOrderInfoId;
	}

	/**
	 * Commits the id synchronously so it is saved before the static copy changes; passing null
	 * stores null and reopens new-order intake.
	 */
	public  void setCurrentRealOrderInfoId(String currentRealOrderInfoId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("currentRealOrderInfoId", currentRealOrderInfoId);
		editor.commit();
		ActivityMain.currentRealOrderInfoId = currentRealOrderInfoId;
	}

	/**
	 * Broadcasts received while instance state was saved; onResume replays and clears them.
	 */
	public ArrayList<Intent> listIntent = new ArrayList<Intent>();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Logs whether the activity starts fresh (null bundle) or is being restored.
		log("onCreate(" + savedInstanceState + ")");
		setContentView(R.layout.activity_main);
		layoutLeftBar = (LinearLayout) findViewById(R.id.layout_left_bar);
		// Reset here too, since a recreated activity starts with the flag's default but the setter
		// is also reached from onResume.
		onSaveInstanceState = false;

		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps both screen and keyboard backlight on while held.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyWakelockTag");
		// 保持屏幕常亮
		mWakeLock.acquire();

		// Preferences must be open before setMenus, the init message and the receiver, as all of
		// them read login and duty keys.
		prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);

		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvDate = (TextView) findViewById(R.id.tv_date);
		tvTime = (TextView) findViewById(R.id.tv_time);

		// Wires the back, home and menu buttons and the pop-up entries; it also looks up the
		// pop-up views that dispatchTouchEvent later reads.
		setMenus();

		/**
		 * 把每个Fragment的类和标题放入类FragmentInfo中，然后再把每个FragmentInfo放入
		 * 全局类变量 LinkedList<FragmentInfo> listFragmentInfo 中
		 */
		loadFragmentInfo();

		// A fresh start initialises at once; a restore waits 200 ms so the restored fragment state
		// settles before the base fragment is replaced.
		long delay = 0;
		if (savedInstanceState != null) { // 从保存的状态恢复时，延迟初始化Fragment
			delay = 200;
		}

		/**
		 * 在这里初始化最前面显示的Fragment
		 */
		mHandler.sendEmptyMessageDelayed(WHAT_INIT_FRAGMENT, delay);
		// Ticks every 1000 ms starting immediately, so the date and time labels are filled on the
		// first frame.
		mTimer.schedule(new TimerTask() {
			public void run() {
				mHandler.sendEmptyMessage(WHAT_TIME_TICK);
			}
		}, 0, 1000);

		// Runs in the background, so listErrorMsg may still be empty for a short time after
		// onCreate returns.
		loadErrorMsgList();
		// The receiver is built before it is registered; registerReceiver passes the same field,
		// which onDestroy later unregisters.
		initReceiver();
		registerReceiver();

		// Posted after setContentView so the left bar is raised only once the layout exists.
		mHandler.sendEmptyMessage(WHAT_Z_ORDER);
	}

	/**
	 * Binds only when no connection is recorded; mBound becomes true later, in onServiceConnected,
	 * so the token check starts only once the binder arrives.
	 */
	public void bindService() {
		if (!mBound) {
			Intent service = new Intent(this, ServiceLocation.class);
			bindService(service, mConnection, Context.BIND_AUTO_CREATE);
		}
	}
	/**
	 * Unbinds only a recorded connection and clears the flag so a second call does nothing.
	 */
	public void unbindService() {
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}
	/**
	 * The binder is cast to ServiceLocation.LocalBinder, which requires the service to run in this
	 * process; on connect the token check message is posted.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceLocation.LocalBinder binder = (ServiceLocation.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			mHandler.sendEmptyMessage(WHAT_CHECK_TOKEN);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		log("onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		// Set after the superclass saves state; from here on fragment commits are skipped until
		// onResume clears the flag.
		onSaveInstanceState = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		log("onResume()");
		// Clears the flag first so that replayed broadcasts can again change fragments.
		onSaveInstanceState = false;
		if (mHandler != null) {
			// Replay waits one second after resuming; each intent is sent again with
			// sendBroadcast, so it goes back through the receiver, which now handles it instead of
			// queueing it.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					for (Intent intent : listIntent) {
						sendBroadcast(intent);
						log("sendBroadcast("+intent+")");
					}
					// Cleared after the loop so each queued intent is sent only once.
					listIntent.clear();
				}
			}, 1000);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		log("onPause()");
	}
	
	/**
	 * Maps fragment classes to the titles setTitle(Fragment) shows; lookup compares exact classes,
	 * so the order here only matters when a class appears twice, where the first entry wins.
	 */
	private void loadFragmentInfo() {
		listFragmentInfo.add(new FragmentInfo(MyOnDuty.class, "我的人人"));
        listFragmentInfo.add(new FragmentInfo(MyOffDuty.class, "我的人人"));
		// An empty title, as for some entries below, clears the title bar when that fragment
		// becomes the top one.
		listFragmentInfo.add(new FragmentInfo(History.class, "历史订单"));
		listFragmentInfo.add(new FragmentInfo(InfoCenter.class, "信息中心"));
		listFragmentInfo.add(new FragmentInfo(ReportMissings.class, "失物上报"));
        listFragmentInfo.add(new FragmentInfo(Map.class, "地图导航"));
        listFragmentInfo.add(new FragmentInfo(About.class, "关于软件"));
        listFragmentInfo.add(new FragmentInfo(ChangeShiftsOrder.class, "换班"));
        listFragmentInfo.add(new FragmentInfo(OffCarOrder.class, "离车接单"));
        listFragmentInfo.add(new FragmentInfo(ReturnOrder.class, "返程"));
        listFragmentInfo.add(new FragmentInfo(Settings.class, "设置"));
        
		listFragmentInfo.add(new FragmentInfo(Login.class, "登录"));
		listFragmentInfo.add(new FragmentInfo(Register1.class, "用户注册"));
		listFragmentInfo.add(new FragmentInfo(Register2.class, "用户注册"));
		listFragmentInfo.add(new FragmentInfo(Register3.class, "用户注册"));
		listFragmentInfo.add(new FragmentInfo(ResetPassword1.class, "密码重置"));
		listFragmentInfo.add(new FragmentInfo(ResetPassword2.class, "密码重置"));
		
        listFragmentInfo.add(new FragmentInfo(AlipayManagement.class, "支付宝管理"));
        listFragmentInfo.add(new FragmentInfo(CarBasicInfo.class, ""));
        listFragmentInfo.add(new FragmentInfo(CarDeviceStatus.class, ""));
        listFragmentInfo.add(new FragmentInfo(CardManagement.class, "银行卡管理"));
        listFragmentInfo.add(new FragmentInfo(CarInfo.class, "车辆信息"));
        listFragmentInfo.add(new FragmentInfo(HowToUpgrade.class, "如何提升等级"));
        listFragmentInfo.add(new FragmentInfo(Rating.class, "信誉等级"));
        listFragmentInfo.add(new FragmentInfo(UpdatePassword.class, "修改密码"));
        listFragmentInfo.add(new FragmentInfo(UserCenter.class, "个人中心"));
        listFragmentInfo.add(new FragmentInfo(UserInfo.class, "个人信息"));
        listFragmentInfo.add(new FragmentInfo(IncomeDetails.class, "收入明细"));
        listFragmentInfo.add(new FragmentInfo(IncomeStatics.class, "收入统计"));
        listFragmentInfo.add(new FragmentInfo(MonthlyStatics.class, ""));
        listFragmentInfo.add(new FragmentInfo(Wallet.class, "钱包账户"));
        listFragmentInfo.add(new FragmentInfo(WithdrawalDetails.class, "提现明细"));
        listFragmentInfo.add(new FragmentInfo(WithdrawToAlipay.class, "提现到支付宝"));
        listFragmentInfo.add(new FragmentInfo(WithdrawToBank.class, "提现到银行卡"));
        listFragmentInfo.add(new FragmentInfo(YearlyStatics.class, ""));
	}


    /**
     * Reads the error-message resource line by line into listErrorMsg on its own thread; streams
     * are closed in reverse order of opening in the finally block.
     */
    private void loadErrorMsgList(){
        new Thread(){
            @Override
            public void run() {
                InputStream instream = null;
                InputStreamReader inputreader = null;
                BufferedReader buffreader = null;
                try {
                    instream = getResources().openRawResource(R.raw.error_msg);
                    if (instream != null) {
                        inputreader = new InputStreamReader(instream);
                        if (inputreader != null) {
                            buffreader = new BufferedReader(inputreader);
                            String line = "";
                            // Cleared before refilling so a recreated activity does not duplicate
                            // the static entries.
                            listErrorMsg.clear();
                            while (true) {
                                line = buffreader.readLine();
                                // A line such as a#b#c#d gives four fields stored in order; fields
                                // after the fourth are ignored, and the first line with fewer than
                                // four fields ends the read.
                                String[] arr = line.trim().split("#");
                                if (arr.length < 4) {
                                    break;
                                }else{
                                    // ErrorMsg receives the first four fields in their file order.
                                    listErrorMsg.add(new ErrorMsg(arr[0],arr[1],arr[2],arr[3]));
                                }
                                if(line == null){
                                    break;
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    // 读到文件末尾或读取失败时结束
                }finally {
                    if(buffreader != null){
                        try {
                            buffreader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if(inputreader != null){
                        try {
                            inputreader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if(instream != null){
                        try {
                            instream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }.start();
    }
	
	/**
	 * Sets click handlers for the three left-bar buttons and the six pop-up entries; every pop-up
	 * entry checks login first.
	 */
	private void setMenus()
	{
		findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		// Home drops every fragment above the base one, then sets the title from the new top of
		// listFragment.
		findViewById(R.id.menu_home).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				clearMenuFragments();
				refreshTitle();
			}
		});
		findViewById(R.id.menu_menu).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Decides from the flag, not from the view, so the flag must stay in step with the
				// pop-up visibility.
				if (layoutMenuPopupShow)
				{
					layoutMenuPopup.setVisibility(View.GONE);
					layoutMenuPopupShow = false;
					ivMenuPopupArrow.setVisibility(View.GONE);
				}
				else
				{
					layoutMenuPopup.setVisibility(View.VISIBLE);
					layoutMenuPopupShow = true;
					ivMenuPopupArrow.setVisibility(View.VISIBLE);
				}
				// Hides the keyboard on each menu press so it does not cover the pop-up.
				hideSoftKeyboard();
			}
		});
		
		// popup menus
		layoutMenuPopup = (LinearLayout) findViewById(R.id.layout_menu_popup);
		ivMenuPopupArrow = (ImageView) findViewById(R.id.iv_menu_popup_arrow);
		findViewById(R.id.tv_profiles).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// Each entry opens a screen on top of the base fragment only when a driver code is
				// stored; otherwise a toast asks the driver to log in and the pop-up closes.
				if (isLoginedIn()) {
					clearMenuFragments();
					addFragment(new UserCenter());
					hideMenuPopup();
				}else{
					toastLoginFirst();
				}
			}
		});
		findViewById(R.id.tv_wallet).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				if (isLoginedIn()) {
					clearMenuFragments();
					addFragment(new Wallet());
					hideMenuPopup();
				}else{
					toastLoginFirst();
				}
			}
		});
		findViewById(R.id.tv_message).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				if (isLoginedIn()) {
					clearMenuFragments();
					addFragment(new InfoCenter());
					hideMenuPopup();
				}else{
					toastLoginFirst();
				}
			}
		});
		findViewById(R.id.tv_map).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				if (isLoginedIn()) {
					clearMenuFragments();
					addFragment(new Map());
					hideMenuPopup();
				}else{
					toastLoginFirst();
				}
			}
		});
		findViewById(R.id.tv_history).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				if (isLoginedIn()) {
					clearMenuFragments();
					addFragment(new History());
					hideMenuPopup();
                }else{
					toastLoginFirst();
				}
			}
		});
		findViewById(R.id.tv_settings).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				if (isLoginedIn()) {
					clearMenuFragments();
					addFragment(new Settings());
					hideMenuPopup();
                }else{
					toastLoginFirst();
				}
			}
		});

	}
	
	/**
	 * 将栈里面最底层之上的其它Fragment移除
	 */
	public void clearMenuFragments()
	{
		hideSoftKeyboard();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		List<Fragment> listFragments = fm.getFragments();
		// Walks the manager's fragment list from the top down to index 1, so index 0, the base
		// fragment, stays.
		for (int i = listFragments.size() - 1; i > 0; i--)
		{
			Fragment fragment = listFragments.get(i);
			if (fragment != null)
			{
				fragmentTransaction.remove(fragment);
				// Each removal also pops one back-stack entry and drops the last listFragment
				// entry, so both stacks shrink by one per fragment removed.
				getSupportFragmentManager().popBackStackImmediate();
				if (listFragment.size() > 0) {
					listFragment.remove(listFragment.size() - 1);
				}
			}
		}
		// The collected removals are committed together after the loop.
		fragmentTransaction.commit();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// On each finger-down while the pop-up shows, a hide is scheduled 50 ms later, replacing
		// any earlier pending hide; the event itself is still dispatched below.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			 if (layoutMenuPopup.getVisibility() == View.VISIBLE)
			 {
				 if (taskHideMenuPopup != null) taskHideMenuPopup.cancel();
				 taskHideMenuPopup = new TimerTask()
				 {
				 	@Override
				 	public void run()
				 	{
				 		mHandler.sendEmptyMessage(WHAT_HIDE_MENU_POPUP);
				 	}
				 };
				 // The delay lets the touched pop-up entry get the event before the pop-up is
				 // hidden through mHandler on the main thread.
				 mTimer.schedule(taskHideMenuPopup, 50);
			 }
		}
		// Runs for every touch event, so the soft keyboard closes whenever the screen is touched.
		hideSoftKeyboard();
		return super.dispatchTouchEvent(ev);
	}

	protected void toastLoginFirst() {
		// Shows the login prompt and closes the pop-up so the driver sees the login screen.
		Utils.toast(this, "请先登录", Toast.LENGTH_SHORT);
		hideMenuPopup();
	}

	/**
	 * Login is judged only by a non-empty "driver_unique_code" preference; an absent key reads as
	 * "" and counts as logged out.
	 */
	protected boolean isLoginedIn() {
		String code = prefs.getString("driver_unique_code", "");
		boolean loginedIn = TextUtils.isEmpty(code) ? false : true;
		return loginedIn;
	}

	protected void hideMenuPopup() {
		layoutMenuPopup.setVisibility(View.GONE);
		layoutMenuPopupShow = false;
		ivMenuPopupArrow.setVisibility(View.GONE);
	}
	
	/**
	 * 显示或隐藏主菜单
	 */
	protected void toggleLayoutMenuPopup()
	{
		 // Cancelling first stops a pending delayed hide from closing the pop-up just opened here.
		 if (taskHideMenuPopup != null) taskHideMenuPopup.cancel();
		 // Unlike the menu button, this path checks the view's visibility rather than the flag,
		 // then updates both.
		 if (layoutMenuPopup.getVisibility() == View.GONE)
		 {
			 layoutMenuPopup.setVisibility(View.VISIBLE);
			 layoutMenuPopupShow = true;
			 ivMenuPopupArrow.setVisibility(View.VISIBLE);
		 }
		 else
		 {
			 layoutMenuPopup.setVisibility(View.GONE);
			 layoutMenuPopupShow = false;
			 ivMenuPopupArrow.setVisibility(View.GONE);
		 }

	}
	
	/**
	 * 加入Fragment入 ArrayList<Fragment>，同时会加入Fragment栈
	 * @param fragment
	 */
	public void addFragment(Fragment fragment)
	{
		// Adds the fragment on top and records it in back stack and listFragment; skipped entirely
		// after state is saved, so the fragment is never shown.
		if (!onSaveInstanceState)
		{
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			// Uses the class name as both tag and back-stack name; findFragmentByTag calls
			// elsewhere depend on this tag.
			fragmentTransaction.add(R.id.framelayout, fragment, fragment.getClass().getName());
			fragmentTransaction.addToBackStack(fragment.getClass().getName());
			fragmentTransaction.commit();
			// listFragment gets the fragment at once, though the transaction itself is committed
			// asynchronously.
			listFragment.add(fragment);
			setTitle(fragment);
		}
	}
	
	/**
	 * 替换栈中顶Fragment入 用 fragment 替换之
	 * @param fragment
	 */
	public void replaceFragment(Fragment fragment)
	{
        // Swaps the fragment in the container without adding a back-stack entry, so back does not
        // return to the replaced fragment.
        if (onSaveInstanceState)
			return;
		else {
             try {
                 FragmentManager fm = getSupportFragmentManager();

                 FragmentTransaction fragmentTransaction = fm.beginTransaction();
                 // replace removes every fragment currently in R.id.framelayout, not only the top
                 // one.
                 fragmentTransaction.replace(R.id.framelayout, fragment, fragment.getClass().getName());
                 fragmentTransaction.commit();
                 // Overwrites the last listFragment slot, or adds one when the list is empty,
                 // keeping one entry for the new screen.
                 if (listFragment.size() > 0) {
                     listFragment.set(listFragment.size() - 1, fragment);
                 } else {
                     listFragment.add(fragment);
                 }
                 setTitle(fragment);
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }
	}

	/**
	 * 从当前栈里面的Fragment移出，同时移除Fragment栈中一个Fragment
	 * @param fragment
	 */
	public void removeFragment(Fragment fragment)
	{
        log("removeFragment("+fragment+")");
		// Null and saved-state calls return before any change, so listFragment stays untouched in
		// those cases.
		if (fragment == null) {
			return;
		}
		if (onSaveInstanceState) {
			return;
		}
		// Removes the given fragment, but the back-stack pop and listFragment shrink always take
		// the top entry, so callers pass the top fragment to keep the stacks aligned.
		getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		getSupportFragmentManager().popBackStackImmediate();
		if (listFragment.size() > 0) {
			listFragment.remove(listFragment.size() - 1);
		}

		// The new top's title is shown, and a Login fragment on top is re-shown in case it was
		// hidden.
		refreshTitle();

	}
	public void hiddenFragment(Fragment fragment)
	{
        log("hiddenFragment("+fragment+")");
		if (fragment == null) {
			return;
		}
		if (onSaveInstanceState) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// Hiding keeps the fragment in the manager and in listFragment; showFragment or
		// refreshTitle makes it visible again.
		fragmentTransaction.hide(fragment).commit();
	}

	public void showFragment(Fragment fragment)
	{
        log("showFragment("+fragment+")");
        if (fragment == null) {
            return;
        }
        if (onSaveInstanceState) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.show(fragment).commit();
	}
	
	/**
	 * 移除当前栈顶的Fragment
	 */
	public void removeTopFragment()
	{
		// Requires a non-empty listFragment; an empty list makes get(-1) throw.
		Fragment fragment = listFragment.get(listFragment.size() - 1);
		if (fragment == null) {
			return;
		}
		if (onSaveInstanceState) {
			return;
		}
		getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		getSupportFragmentManager().popBackStackImmediate();
		if (listFragment.size() > 0) {
			listFragment.remove(listFragment.size() - 1);
		}
		refreshTitle();
	}
	
	public void setTitle(String title)
	{
		tvTitle.setText(title);
	}
	
	/**
	 * 根据Fragment的类找到对应的标题并显示
	 * @param fragment
	 */
	public void setTitle(Fragment fragment)
	{
		// Matches the exact runtime class, so a subclass finds no entry and the title stays
		// unchanged.
		for (FragmentInfo fragmentInfo : listFragmentInfo)
		{
			if (fragment.getClass() == fragmentInfo.fragment)
			{
				setTitle(fragmentInfo.title);
				break;
			}
		}
	}
	
	/**
	 * 拿出栈顶的 Fragment，根据它找到它的标题，然后 setTitle
	 */
	public void refreshTitle()
	{
		// Does nothing on an empty list; otherwise sets the title from the top fragment.
		if (listFragment.size() > 0) {
			setTitle(listFragment.get(listFragment.size()-1));
			Fragment fragment = listFragment.get(listFragment.size()-1);
			//如果栈顶是登录界面，则重新显示它
			if(fragment instanceof  Login){
				showFragment(fragment);
			}
		}
	}

	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The hardware menu key toggles the pop-up and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			toggleLayoutMenuPopup();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed()
	{
		log("ActivityMain onBackPressed()");
		hideSoftKeyboard();
		// Back first closes an open pop-up and does nothing else.
		if (layoutMenuPopup.getVisibility() == View.VISIBLE) // 如果弹出菜单正显示
		{
			hideMenuPopup();
			return;
		}
		else
		{
			synchronized (listFragment)
			{
				if (listFragment.size() > 0)
				{
					Fragment topFragment = listFragment.get(listFragment.size() - 1);
					// When the wallet's second layout is showing, back returns to the first layout
					// instead of leaving the screen.
					if (topFragment instanceof Wallet)
					{
						Wallet wallet = (Wallet) topFragment;
						if (wallet.layoutWallet1.getVisibility() == View.GONE)
						{
							wallet.layoutWallet1.setVisibility(View.VISIBLE);
							wallet.layoutWallet2.setVisibility(View.GONE);
							return;
						}
					}
				}
				// With more than one fragment, the top listFragment entry is dropped here and
				// super.onBackPressed pops the matching back-stack entry.
				if (listFragment.size() > 1)
				{
					listFragment.remove(listFragment.size() - 1);
					refreshTitle();
				}else{
					// 最后一个Fragment，正在退出
					String driverCode = prefs.getString("driver_unique_code", "");
					// At the last fragment a logged-out user exits at once; a logged-in driver is
					// asked to confirm first.
					if(TextUtils.isEmpty(driverCode)){
						exit();
					}else{
						showDialogConfirmExit();
					}
					return ;
				}
			}
		}

		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops the timer and dialog before releasing the wake lock, unregistering the receiver
		// and unbinding the service.
		super.onDestroy();
		log("onDestroy()");
		if (taskHideMenuPopup != null) {
			taskHideMenuPopup.cancel();
			taskHideMenuPopup = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			// Nulled so later checks see no timer; tasks already queued can no longer run after
			// cancel.
			mTimer = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		// Matches the single acquire in onCreate.
		mWakeLock.release();
		unregisterReceiver(receiver);
		unbindService();
	}

	public void exit(){
		
		SharedPreferences.Editor editor = prefs.edit();
		// Duty time and order count are reset so the next start opens the off-duty screen.
		editor.putLong("on_duty_time", 0);
		editor.putInt("on_duty_order_coumt", 0);
		editor.commit();
		
		finish();
		// Ends the whole process after finishing the activity, so static lists such as
		// listFragment are also cleared.
		System.exit(0);
	}
	
	private void log(String text)
	{
		// Logged at error level under the "ActivityMain" tag.
		Log.e("ActivityMain", text);
	}

	/**
	 * 查询司机详细信息
	 */
	public void queryDriverDetails(){
		// Runs the profile request off the main thread; results are stored in onPostExecute.
		new TaskQueryDriverDetailedInfo().execute();
	}

	public void logout(){
		SharedPreferences.Editor editor = prefs.edit();
		// Removes the login code and all stored profile, wallet, car, location and settings keys,
		// so isLoginedIn returns false afterwards.
		editor.remove("register_company_name");
		editor.remove("driver_unique_code");
		editor.remove("driver_verify_status");
		editor.remove("register_phone_num");
		editor.remove("register_pwd");
		editor.remove("register_name");
		editor.remove("register_yyz_number");
		editor.remove("register_plate_number");
		editor.remove("register_id_number");
		editor.remove("register_company_name");
		editor.remove("register_portrait_image");
		editor.remove("register_portrait_image_url");
		editor.remove("register_yyz_image");
		editor.remove("register_yyz_image_url");
		editor.remove("wallet_bank_type");
		editor.remove("wallet_bank_number");
		editor.remove("wallet_alipay");
		editor.remove("car_settings_device_number");
		editor.remove("car_settings_server_ip");
		editor.remove("car_settings_server_port");
		editor.remove("car_settings_dial_account");
		editor.remove("car_settings_dial_pwd");
		editor.remove("location_last_latitude");
		editor.remove("location_last_longtitude");
		editor.remove("settings_change_shifts_addr");
		editor.remove("settings_change_shifts_enabled");
		editor.remove("settings_change_shifts_time");
		editor.remove("settings_change_shifts_time_in_advance");
		editor.remove("settings_offcar_enabled");
		editor.remove("settings_offcar_phone_num");
		editor.remove("settings_return_addr");
		editor.remove("settings_return_enabled");
		editor.remove("settings_return_radius");

		// Duty counters are reset rather than removed so readers keep finding a zero value.
		editor.putLong("on_duty_time", 0);
		editor.putInt("on_duty_order_coumt", 0);
		editor.commit();
		// A bound location service is stopped and unbound; an unbound one is left alone.
		if (mBound) {
			mService.stopSelf();
			unbindService();
		}
		// Clears the token flag that the check-token broadcast sets on success.
		Constants.CHECK_TOKEN = false;
	}

	/**
	 * Fetches the driver's profile over HTTPS in doInBackground and stores it in preferences in
	 * onPostExecute on the main thread.
	 */
	public class TaskQueryDriverDetailedInfo extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {

            String company = "";
            try {
                // Encoding an empty string yields an empty string, so the request carries an empty
                // companyid parameter.
                company = URLEncoder.encode(company, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String driverId = prefs.getString("driver_unique_code", "");
            String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=GetDriverDetail"+"&driverId="+driverId+"&companyid="+company;
            // The driver id comes from the stored login code; an empty code still sends the
            // request.
            return Utils.doHttpsGet(ActivityMain.this, url);
        }

        //请求结束后调用
        @Override
        protected void onPostExecute(JSONObject json) {
            log("onPostExecute(" + json + ")");
            String operateResult = null;
            try {
                // A missing "Result" leaves operateResult null, which the next check treats like
                // an error.
                operateResult = json.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Empty, "server_error" and "network_error" results are ignored, and only "OK" stores
            // data; any other value does nothing.
            if (TextUtils.isEmpty(operateResult) || TextUtils.equals(operateResult, "server_error")
                    || TextUtils.equals(operateResult, "network_error")) {
                // 服务器或网络错误，不处理
            }else if (TextUtils.equals(operateResult, "OK"))
            {
                try {
                    JSONObject resultMsg = json.getJSONObject("Msg");
                    /**司机验证状态*/
                    int verify_status = resultMsg.getInt("VerifyStatus");
                    /**司机唯一标识*/
                    String driver_unique_code = resultMsg.getString("WorkNo");
                    /**司机头像URL*/
                    final String portrait_image_url = resultMsg.getString("HeadImg");
                    /**司机姓名*/
                    String register_name = resultMsg.getString("Name");
                    /**运营证号*/
                    String register_yyz_number = resultMsg.getString("TaxiDriverPermitNumber");
                    String register_gender = resultMsg.getString("Sex");
                    String driver_balance = resultMsg.getString("RMBMoney");
                    String driver_credits = resultMsg.getString("Credits");
                    final String driver_star = resultMsg.getString("ServiceLevel");
                    String register_plate_number = resultMsg.getString("CarNo");
                    String register_terminal = resultMsg.getString("Terminal");
                    // 终端号左补0到10位
                    if (register_terminal != null && register_terminal.trim().length() > 0) {
                    	String zeros = "";
                    	for (int i=0;i<10-register_terminal.length();i++) {	
							zeros = zeros + "0";
						}
                    	register_terminal= zeros + register_terminal;
                    	
                    }

                    final String register_company_id = resultMsg.getString("CompanyId");

                    log("yyzNumber:"+register_yyz_number);
                    log("plateNumber:"+register_plate_number);

                    // An empty balance is stored as "0" so readers always get a number string.
                    if (TextUtils.isEmpty(driver_balance))
                        driver_balance = "0";
                    // Committed synchronously before the worker threads start, so they see the new
                    // driver code and company id.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("driver_unique_code", driver_unique_code); //司机唯一标识
                    editor.putInt("driver_verify_status", verify_status);
                    editor.putString("register_name", register_name); //司机姓名
                    editor.putString("driver_star", driver_star);
                    editor.putString("driver_balance", driver_balance);//司机钱包余额
                    editor.putString("register_yyz_number", register_yyz_number);
                    editor.putString("register_plate_number", register_plate_number);
                    editor.putString("register_company_id", register_company_id);
                    editor.putString("register_terminal", register_terminal);
                    editor.commit();
                    // Looks up the company name in the full company list by matching COMPANYID and
                    // stores the first match; with no match the stored name is left as is.
                    new Thread() {
                        public void run() {
                            try {
                                String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=GetCompanyList&keywords=";
                                JSONObject json = Utils.doHttpsGet(ActivityMain.this, url);
                                if(json.getJSONObject("Msg").has("CompanyList")) {
                                    JSONArray jsonArray = json.getJSONObject("Msg").getJSONArray("CompanyList");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonCompany = jsonArray.getJSONObject(i);
                                        String COMPANYID = jsonCompany.getString("COMPANYID");
                                        if (TextUtils.equals(COMPANYID, register_company_id)) {
                                            String company_name = jsonCompany.getString("COMPANYNAME");
                                            prefs.edit().putString("register_company_name", company_name).commit();
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    }.start();
                    // Downloads the portrait to "portrait.png"; only on success is the file name
                    // stored and the off-duty screen told to reload the image.
                    new Thread() {
                        public void run() {
                            log("portraitURL:"+portrait_image_url);
                            String fileNmae = "portrait.png";
                            boolean rs = Utils.doHttpDownload(ActivityMain.this, portrait_image_url, fileNmae);
                            log("download rs:"+rs);
                            if (rs) {
                                prefs.edit().putString("register_portrait_image", fileNmae).commit();
                                mHandler.sendEmptyMessage(WHAT_LOAD_PORTRAIT);
                            }
                        }
                    }.start();
                    // Sent after the preferences commit, so receivers of "driver_info_broadcast"
                    // read the new values.
                    Intent intent = new Intent("driver_info_broadcast");
                    sendBroadcast(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


	

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void showDialogPayInfo(final Order order) {
		// Counts 11 seconds in 1-second steps, updating the enter button label and dismissing the
		// dialog when done.
		CountDownTimer countDownTimer = new CountDownTimer(11000, 1000) {
			public void onFinish() {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
			public void onTick(long millisUntilFinished) {
				// The cast applies before the division; a tick at 10999 ms left gives 10999 / 1000
				// = 10, so the label counts down from 10.
				final int countDown = (int) millisUntilFinished / 1000;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (btnDialogPayInfoEnter != null) {
							btnDialogPayInfoEnter.setText("确认（"+countDown+"）");
						}
					}
				});
			}
		};
		
		// Any earlier dialog is dismissed first, since the dialog field holds only one.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		// API 14 and above get the dark device theme; older versions use the default builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(this).create();
		}
		View v = getLayoutInflater().inflate(R.layout.dialog_layout_only_enter, null);
		ImageButton ibtnClose = (ImageButton) v.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
			}
		});
		TextView tvQuestion = (TextView) v.findViewById(R.id.tv_question);
		String text1 = "乘客已向您账户支付";
		String text2 = Utils.formatMoney(order.fee);
		String text3 = "元";
		// Colours the amount only: with the 9-character lead text and a 5-character amount, the
		// span runs from 9 to 14.
		tvQuestion.setText(Utils.colorString(text1.length(), text1.length() + text2.length(), text1 + text2 + text3, getResources().getColor(R.color.money_orange)));
		btnDialogPayInfoEnter = (Button) v.findViewById(R.id.btn_enter);
		btnDialogPayInfoEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
			}
		});
		// Every way the dialog can close also cancels the countdown so it stops updating a
		// dismissed dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
			}
		});
		dialog.setView(v);
		dialog.show();
		// Layout is set after show(), since the dialog window size applies once it is displayed;
		// e.g. 1280 px wide gives 768 px.
		dialog.getWindow().setLayout((int) (mDisplayMetrics.widthPixels * 0.6f), LayoutParams.WRAP_CONTENT);
		// Started last, after the button it writes to is set up.
		countDownTimer.start();
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void showDialogAlert(String text) {
		
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(this).create();
		}
		View v = getLayoutInflater().inflate(R.layout.dialog_layout_only_enter, null);
		ImageButton ibtnClose = (ImageButton) v.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView) v.findViewById(R.id.tv_question);
		tvQuestion.setText(text);
		btnDialogPayInfoEnter = (Button) v.findViewById(R.id.btn_enter);
		btnDialogPayInfoEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				
			}
		});
		dialog.setView(v);
		dialog.show();
		dialog.getWindow().setLayout((int) (mDisplayMetrics.widthPixels * 0.6f), LayoutParams.WRAP_CONTENT);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void showDialogAppointmentAlert(String text, final int orderId) {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(this).create();
		}
		View v = getLayoutInflater().inflate(R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) v.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView) v.findViewById(R.id.tv_question);
		tvQuestion.setText(text);
		Button btnDialogCancel = (Button) v.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button) v.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Closes the dialog first, then stacks the order screen with addFragment, which is
				// skipped if state is saved.
				dialog.dismiss();
				Bundle bundle = new Bundle();
				bundle.putInt("appointment_order_id", orderId);
				bundle.putBoolean("from_history", true);
				NewOrder appointmentOrder = new NewOrder();
				appointmentOrder.setArguments(bundle);
				addFragment(appointmentOrder);
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				
			}
		});
		dialog.setView(v);
		dialog.show();
		dialog.getWindow().setLayout((int) (mDisplayMetrics.widthPixels * 0.6f), LayoutParams.WRAP_CONTENT);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void showDialogConfirmExit() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(this).create();
		}
		View v = getLayoutInflater().inflate(R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) v.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView) v.findViewById(R.id.tv_question);
		tvQuestion.setText("您确定要退出" + getResources().getString(R.string.app_name) + "？");
		Button btnDialogCancel = (Button) v.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button) v.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();

				// A positive duty time means the driver is on duty; exit then happens only if the
				// MyOnDuty fragment is found by its class-name tag, otherwise the dialog just
				// closes.
				long onDutyTime = prefs.getLong("on_duty_time", 0);
				if (onDutyTime > 0) {
					Fragment fragment = getSupportFragmentManager().findFragmentByTag(MyOnDuty.class.getName());
					if (fragment != null) {
						MyOnDuty myOnDuty = (MyOnDuty) fragment;
						myOnDuty.goOffDuty();
						wait2exit = true;
						exit();
					}
				}else{
					
					exit();
				}
			}
		});
		dialog.setView(v);
		dialog.show();
		dialog.getWindow().setLayout((int) (mDisplayMetrics.widthPixels * 0.6f), LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Created on the main thread, so all messages run there; it drives fragment swaps, clock
	 * ticks, dialogs and service calls.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Clock ticks are left out of the log because they arrive every second.
			if (msg.what != WHAT_TIME_TICK) {
				log("handleMessage(" + msg + ")");
			}
			// Messages arriving after state is saved are dropped, not deferred.
			if (onSaveInstanceState) {
				return;
			}
			switch (msg.what)
			{
			case WHAT_ON_DUTY:
				replaceFragment(new MyOnDuty());
				break;
			case WHAT_OFF_DUTY:
				replaceFragment(new MyOffDuty());
				break;
			case WHAT_TIME_TICK:
				Time time = new Time();
				time.setToNow();
				tvDate.setText(time.format("%Y-%m-%d"));
				tvTime.setText(time.format("%H:%M"));
				break;
			case WHAT_HIDE_MENU_POPUP:
				layoutMenuPopup.setVisibility(View.GONE);
				ivMenuPopupArrow.setVisibility(View.GONE);
				break;
			// No driver code opens Login; otherwise a zero duty time opens the off-duty screen and
			// a positive one the on-duty screen, and only then is the service bound.
			case WHAT_INIT_FRAGMENT:
				String driverCode = prefs.getString("driver_unique_code", "");
				if (TextUtils.isEmpty(driverCode)) {
					replaceFragment(new Login());
				} else {
					long onDutyTime = prefs.getLong("on_duty_time", 0);
					if (onDutyTime == 0) {
						MyOffDuty offDuty = new MyOffDuty();
						// Only the startup path asks the off-duty screen to load the last
						// unfinished order.
						offDuty.setLoadLastNoFinish(true);
						replaceFragment(offDuty);
					}else{
						replaceFragment(new MyOnDuty());
					}
					bindService();
				}
				break;
			case WHAT_SHOW_SOFT_KEYBOAD:
				// msg.obj must be an EditText; focus is requested, the caret moved to the end and
				// the keyboard shown only if focus was taken.
				EditText view = (EditText) msg.obj;
				if (view.requestFocus()) {
					view.setSelection(view.getText().toString().length());
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(view, 0);
				}
				break;
			case WHAT_LOAD_PORTRAIT:
				// The portrait reload only reaches an off-duty fragment that is currently added
				// under its class-name tag.
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(MyOffDuty.class.getName());
				if (fragment != null) {
					MyOffDuty offDuty = (MyOffDuty) fragment;
					offDuty.loadImage();
				}
				break;
			case WHAT_SHOW_DIALOG_PAY_INFO:
				Order order = (Order) msg.obj;
				showDialogPayInfo(order);
				break;
			// Goes off duty first, then shows the reason string from msg.obj.
			case WHAT_FORCE_OFF_DUTY:
				goOffDuty();
				String reason = (String)msg.obj;
				showDialogAlert(reason);
				break;

			case  WHAT_SHOW_DIALOG_ORDER_FINISHED_BY_PASSENGER:
				//乘客已选择完成订单，请确认
				getBalance();
				// The balance refresh is started on a worker thread before this dialog opens.
				showDialogAlert("乘客已选择完成订单，请确认");
				break;

			case WHAT_REFRESH_TODAY_MONEY:
				
				// Each screen showing a balance refreshes only if it is currently added under its
				// class-name tag.
				Fragment offDutyFragment = getSupportFragmentManager().findFragmentByTag(MyOffDuty.class.getName());
				if (offDutyFragment != null) {
					MyOffDuty offDuty = (MyOffDuty) offDutyFragment;
					offDuty.refreshBalance();
				}

				Fragment walletFragment = getSupportFragmentManager().findFragmentByTag(Wallet.class.getName());
				if (walletFragment != null) {
					Wallet wallet = (Wallet) walletFragment;
					wallet.refreshBalance();
				}
				break;
			// The alert is spoken only while the service is bound; the dialog opens either way
			// with the order id from arg1.
			case WHAT_ALERT_APPOINTMENT:
				if (mBound) {
					mService.speak(APPOINTMENT_ORDER_ALERT);
				}
				int orderId = msg.arg1;
				showDialogAppointmentAlert(APPOINTMENT_ORDER_ALERT, orderId);
				break;
			case WHAT_Z_ORDER:
				layoutLeftBar.bringToFront();
				break;
			// Reads the app version off the main thread and passes it to the service; when package
			// info is null "1.0" is sent. Posted from onServiceConnected, so mService is set.
			case WHAT_CHECK_TOKEN:
				new Thread() {
					public void run() {
						PackageInfo packageInfo = Utils.getPackageInfo(ActivityMain.this);
						String versionName = "1.0";
						if (packageInfo != null) {
							versionName = packageInfo.versionName;
						}
						mService.checkToken(versionName);
					}
				}.start();
    			break;
			}
		}
	};

	/**
	 * Resets duty time and order count, drops every fragment above the base and replaces the base
	 * with the off-duty screen.
	 */
	public void goOffDuty(){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("on_duty_time", 0);
		editor.putInt("on_duty_order_coumt", 0);
		editor.commit();
		
		clearMenuFragments();
		replaceFragment(new MyOffDuty());
	}
	/**
	 * Closes the pop-up when a view consumes a click, so it does not stay over the screen behind.
	 */
	public void preventClickThrough(View view)
	{
		log("preventClickThrough("+view+")");
		hideMenuPopup();
	}
	
	public void showSoftKeyboard(View view)
	{
		// Delayed 500 ms so the view is laid out and focusable when the handler shows the
		// keyboard.
		Message msg = new Message();
		msg.what = WHAT_SHOW_SOFT_KEYBOAD;
		msg.obj = view;
		mHandler.sendMessageDelayed(msg, 500);
	}
	
	/**
	 * 如果键盘是显示的，则隐藏之
	 * @return 是否有可被隐藏的键盘
	 */
	public boolean hideSoftKeyboard()
	{
		// Returns true whenever any view has focus, whether or not a keyboard was actually
		// showing.
		boolean hidden = false; // 是否有已显示的键盘
		View view = getCurrentFocus();
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			hidden = true;
		}
		return hidden;
	}


	/**
	 * Registered in onCreate with eight actions and unregistered in onDestroy; onReceive runs on
	 * the main thread, so runOnUiThread here runs its task at once.
	 */
	public BroadcastReceiver receiver;
	private void initReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, Intent intent) {
				log("onReceive("+intent+")");
				

				// A new order is shown only if it is present, the driver is on duty, the service
				// is bound and not playing audio, no real order is in progress and the order mode
				// allows it.
				if (TextUtils.equals(intent.getAction(), "socket_broadcast_new_order")) {

					log("----------------新订单来了-----------------");
					long onDutyTime = prefs.getLong("on_duty_time", 0);
					final OrderInfo newOrder = (OrderInfo) intent.getSerializableExtra("newOrder");
					log("newOrder:"+newOrder);
					log("mBound:"+mBound);
					log("mService.isplaying():"+ (mBound && mService.isplaying()));
					log("currentRealOrderInfoId:"+ currentRealOrderInfoId);
					
					boolean allowMode = true;
					// Order mode 0 accepts only orders whose type is 0; a missing mode reads as 10
					// and accepts every type.
					if (prefs.getInt("order_mode", 10)==0 && Utils.getOrderType(newOrder) != 0) {
						allowMode = false;
					}
					log("allowMode:"+ allowMode);
					
					// mBound is checked before mService.isplaying(), so the service is only called
					// when bound.
					if (newOrder != null && onDutyTime > 0 && mBound  && !mService.isplaying() && TextUtils.isEmpty(currentRealOrderInfoId) && allowMode) {
						runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								Fragment fragment = getSupportFragmentManager().findFragmentByTag(OrderContainer.class.getName());
								log("fragment:"+fragment);
								OrderContainer orderContainer = null;
								// With no order container yet, one is created with the order as
								// its "order" argument and pushed; otherwise the order is added to
								// the existing container.
								if (fragment == null) {

									if (isStopNewOrder()) {
										log("=========正在处理取消订单，暂停10秒 弹出新订单======");
										setStopNewOrder(false);
									}

									orderContainer = new OrderContainer();
									Bundle bundle = new Bundle();
									bundle.putSerializable("order", newOrder);
									orderContainer.setArguments(bundle);
									addFragment(orderContainer);
									log("===========弹出新订单========");
								}else{
									// The existing container receives the order, so no second
									// container is stacked.
									orderContainer = (OrderContainer)fragment;
									orderContainer.addOrder(newOrder);
									log("===========不弹出新订单========");
								}
							}
						});
					}

				} 
				else if(TextUtils.equals(intent.getAction(), "socket_broadcast_passenger_pay_order")){
					// While state is saved the intent is queued for the onResume replay instead of
					// being handled.
					if (onSaveInstanceState) {
						listIntent.add(intent);
					} else {
						final String operateId = intent.getStringExtra("operateId");
						final String passengerPayResult = intent.getStringExtra("passengerPayResult");
						runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								// The order is looked up by operateId in the local database; an
								// unknown id opens nothing.
								DatabaseHelper dbHelper = new DatabaseHelper(ActivityMain.this);
								Order order = dbHelper.query(operateId);
								if (order != null) {
									OrderFee orderFee = new OrderFee();
									orderFee.setOrder(order);
									orderFee.setPassengerPayNotice(true);
									orderFee.setPassengerPayResult(passengerPayResult);
									addFragment(orderFee);
								}
							}
						});
					}
				}
				else if(TextUtils.equals(intent.getAction(), "socket_broadcast_driver_force_down")) {
					if (onSaveInstanceState) {
						listIntent.add(intent);
					} else {
						// The reason is read from the "driverName" extra and handed to the
						// force-off-duty case.
						Message msg = new Message();
	    				msg.what = WHAT_FORCE_OFF_DUTY;
	    				String reason = intent.getStringExtra("driverName");
	    				msg.obj = reason;
	    				mHandler.sendMessage(msg);
					}
				}else if(TextUtils.equals(intent.getAction(), "socket_broadcast_passenger_send_finish_order")) {
					if (onSaveInstanceState) {
						listIntent.add(intent);
					} else {
						
						// Clears only the static copy; the stored preference keeps its value until
						// the setter is called.
						currentRealOrderInfoId = null;
    					Message msg = new Message();
						msg.what = WHAT_SHOW_DIALOG_ORDER_FINISHED_BY_PASSENGER;
						mHandler.sendMessage(msg);
					}
				}else if (TextUtils.equals(intent.getAction(), "action_appointment_alarm")) {
					// A missing extra gives order id 0.
					int orderId = intent.getIntExtra("appointment_order_id", 0);
					Message msg = new Message();
					msg.what = WHAT_ALERT_APPOINTMENT;
					msg.arg1 = orderId;
					mHandler.sendMessage(msg);
				} else if (TextUtils.equals(intent.getAction(), "socket_broadcast_passenger_cancel_order_notice")) {
                    // The cancel notice carries its id in the "opeateId" extra.
                    String  operateId = intent.getExtras().getString("opeateId");
					log("===order activitymain passenger cancel operateId:"+operateId);

					Fragment fragment = getSupportFragmentManager().findFragmentByTag(OrderContainer.class.getName());
					log("fragment:"+fragment);

					if (fragment != null) {
						if (operateId != null) {
							OrderContainer orderContainer = (OrderContainer)fragment;
							ArrayList<NewOrder> fragmentArrayList =  orderContainer.getListFragment();

							if (fragmentArrayList != null && fragmentArrayList.size() > 0) {
                                NewOrder curOrderFrame =  fragmentArrayList.get(fragmentArrayList.size()-1);
								// The top order screen is removed only when it shows the cancelled
								// order; its id is compared with equals, so a null order id would
								// throw.
								if (curOrderFrame.getNewOrder()!= null && curOrderFrame.getNewOrder().getOrderId().equals(operateId)) {
									currentRealOrderInfoId = null;
									removeTopFragment();
								}
							}
						}
					}


                    if (operateId != null) {
                        // Sets the stop flag and then shows the cancelled order if the local
                        // database has it.
                        setStopNewOrder(true);

                        runOnUiThread(new Runnable() {
                            public void run() {
                                DatabaseHelper dbHelper = new DatabaseHelper(ActivityMain.this);
                                Order order = dbHelper.query(operateId);
                                if (order != null) {
                                    log("===order activitymain:" + order.operateId + " id:" + order.id);
                                    OrderCanceled orderCanceled = new OrderCanceled(order);
                                    addFragment(orderCanceled);
                                }
                            }
                        });
                    }
				}else if (TextUtils.equals(intent.getAction(), "new_order_socket_broadcast_receive_order_price")) {

                    // Only operateId is used below; the other extras are read but the fee screen
                    // takes its data from the stored order.
                    Bundle bundle = intent.getExtras();
                    String operateId = bundle.getString("operateId");
                    String km = bundle.getString("km");
                    String price = bundle.getString("price");
                    String tipPrice = bundle.getString("tipPrice");
                    String useTime = bundle.getString("useTime");

					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							DatabaseHelper dbHelper = new DatabaseHelper(ActivityMain.this);
							Order order = dbHelper.query(operateId);
							if (order != null) {
								log("===order activitymain:"+order.operateId + " id:"+order.id+" km:"+order.distance);
								OrderFee orderFee = new OrderFee();
								orderFee.setOrder(order);
								addFragment(orderFee);
							}
						}
					});
				} else if (TextUtils.equals(intent.getAction(), "check_token_broadcast")) {
					// Result "00" marks the token as valid; on duty, the service is told again
					// with "00" that the driver is on duty.
					Bundle bundle = intent.getExtras();
					String operateResult = bundle.getString("result");
					if (TextUtils.equals(operateResult, "00")) {
						//验证通过
						  Constants.CHECK_TOKEN = true;
						  if (prefs.getLong("on_duty_time", 0) > 0) {
							  mService.onOffDuty("00");//上班中重新连接，告诉中心
						  }
					} else {
						  Constants.CHECK_TOKEN = false;
						//提示重新登录
                           Utils.toast(ActivityMain.this ,"请重新登录", Toast.LENGTH_SHORT);
						   // Any other result logs out, which unbinds the service, and puts the
						   // login screen in place of the base fragment.
						   logout();
						   replaceFragment(new Login());
					}

				}
			}
		};
	}

	private void registerReceiver() {
		log("registerReceiver");
		// The filter lists the same eight actions that onReceive handles.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("socket_broadcast_new_order");
		intentFilter.addAction("socket_broadcast_passenger_send_finish_order");
		intentFilter.addAction("socket_broadcast_passenger_pay_order");
		intentFilter.addAction("action_appointment_alarm");
		intentFilter.addAction("socket_broadcast_passenger_cancel_order_notice");
		intentFilter.addAction("new_order_socket_broadcast_receive_order_price");
		intentFilter.addAction("check_token_broadcast");
		intentFilter.addAction("socket_broadcast_driver_force_down");
		registerReceiver(receiver, intentFilter);
	}
	
	/**
	 * 根据司机验证状态 获取 订单界面 需要Toast的信息
	 * @param verifyStatus
	 */
	public void toastDriverVerifyStatus(int verifyStatus){
		// Status 1 gets the "under review" message; every other status gets the "not approved"
		// one.
		String text = "您的资料未通过审核";
		if (verifyStatus == 1) {
			text = "正在审核您的资料，暂无法操作";
		}
		Utils.toast(ActivityMain.this, text, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Fetches the wallet figures on a worker thread; on an "OK" result a non-empty balance is
	 * stored and the balance screens are refreshed via mHandler.
	 */
	public void getBalance() {
		new Thread(){
			@Override
			public void run() {
				String driverId = prefs.getString("driver_unique_code", "");
				String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=GetDriverPochetInfo";
				url += "&driverID="+driverId;
				JSONObject json = Utils.doHttpsGet(ActivityMain.this,url);
				String operateResult = null;

				try {
					operateResult = json.getString("Result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String balance = null;
				String income = null;
				String fair = null;
				if (TextUtils.isEmpty(operateResult) || TextUtils.equals(operateResult, "server_error")
						|| TextUtils.equals(operateResult, "network_error")) {
				} else if (TextUtils.equals(operateResult, "OK")) {
					try {
						JSONObject resultMsg = json.getJSONObject("Msg");
						 balance = resultMsg.getString("RMBMoney");
								 income = resultMsg.getString("Income");
						 fair = resultMsg.getString("TradeFair");
						if (!TextUtils.isEmpty(balance)) {
							prefs.edit().putString("driver_balance", balance).commit();
						}
						// Sent even when the balance was empty, so the screens redraw from the
						// stored value.
						mHandler.sendEmptyMessage(WHAT_REFRESH_TODAY_MONEY);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}


	/**
	 * Logs finger-down and fling events and leaves the handling to the default listener.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			log("onDown: " + e.toString());

			return super.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			log("onFling: " + e1.toString() + e2.toString());
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

}
