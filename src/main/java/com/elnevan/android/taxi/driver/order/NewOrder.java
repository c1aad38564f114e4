/*
 * Shows one taxi order to a driver as a map page with addresses and action buttons, and drives the
 * order through grabbing, heading to the passenger, pickup, arrival or cancellation. Button clicks
 * call the bound service held by ActivityMain, show a progress dialog and start a 30-second
 * watchdog timer. Replies come back as broadcasts to commonReplyReceiver, which matches them to
 * this page's order, updates the SQLite history on worker threads and routes results to mHandler
 * so that views change on the main thread. The call order is onCreate (arguments, container
 * lookup), then onCreateView (views, then initData); receivers are registered in onResume and
 * unregistered in onPause.
 */
package com.elnevan.android.taxi.driver.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BNaviPoint;
import com.baidu.navisdk.BaiduNaviManager;
import com.elnevan.android.entity.OrderInfo;
import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.AlarmReceiver;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Constants;
import com.elnevan.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elnevan.android.taxi.driver.driver_utils.MultiDirectionSlidingDrawer;
import com.elnevan.android.taxi.driver.driver_utils.Order;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.map.BNavigatorActivity;

import java.io.IOException;

/**
 * A page either sits in OrderContainer's listFragment and is removed from that list by finish(),
 * or, with no container found, is removed from the activity directly.
 */
public class NewOrder extends Fragment {
  /**
   * The accept countdown length in milliseconds; onTick divides by 1000 and truncates, so 30,990
   * ms left shows as 30 seconds.
   */
  public static final long DEFAULT_COUNT_DOWN = 31000L;
  /**
   * Message codes for mHandler; they let timers, receivers and worker threads hand their results
   * to the main thread.
   */
  private static final int WHAT_LOCATE = 101;
  private static final int WHAT_COUNT_DOWN = 102;
  private static final int WHAT_SHOW_ORDER_DETAIL = 103;
  private static final int WHAT_ORDER_CANCELED_BY_PASSENGER = 104;
  private static final int WHAT_ORDER_FINISHED = 105;
  private static final int WHAT_ORDER_CANCELED = 106;
  private static final int WHAT_NEW_LOCATION = 107;
  private static final int WHAT_WAIT_FOR_RESPONSE_TIME_OUT = 108;
  private static final int WHAT_GET_PASSENGER = 109;
  private static final int WHAT_GO_PASSENGER = 110;
  private ActivityMain activity;
  private BaiduMap mBaiduMap;
  private MapView mMapView;
  /**
   * Created lazily by initMediaPlayer when the voice note is first played, and stays null until
   * then.
   */
  MediaPlayer mMediaPlayer = null;
  /**
   * Set true only by mNaviEngineInitListener once the navigation engine started in onCreate
   * reports success.
   */
  private boolean mIsEngineInitSuccess = false;
  /**
   * Its result listener is attached in onCreate and the instance is destroyed in onDestroy.
   */
  private GeoCoder mGeoCoder = GeoCoder.newInstance();
  /**
   * The last GPS or network fix accepted by locationReceiver; WHAT_NEW_LOCATION centers the map on
   * it.
   */
  private BDLocation locationStart;
  /**
   * Filled from a forward-geocode result, but only while wait2Navigate is set.
   */
  private BDLocation locationEnd;
  public String thisCity = null;
  /**
   * One-shot flag: startLocating sets it and locationReceiver clears it on the next broadcast, so
   * one locate request moves the map once.
   */
  private boolean locating = false;
  /**
   * When true, the next successful forward-geocode result is turned into a navigation launch and
   * the flag is reset.
   */
  private boolean wait2Navigate = false;
  private RoutePlanSearch mRoutePlanSearch;
  private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;
  private final int MAP_ANIMATION_DEFAULT_DURATION = 300;
  /**
   * A zero duration passed to mapAnimateTo, used to jump to the last saved position without
   * visible animation.
   */
  private final int MAP_ANIMATION_NONE = 0;
  /**
   * Marks a page built from an order passed in arguments; any other value is a history_order row
   * id that initData loads from the database.
   */
  private final int DEFAULT_APPOINTMENT_ORDER_ID = -1;

  private ImageView ivFullScreen;
  private TextView tvAaddrStart;
  private TextView tvAddrEnd;
  private TextView tvDistance;
  private CountDownTimer countDownAcceptOrder;
  private Button btnGoPassenger;
  private Button btnGetPassenger;
  private Button btnReachDestination;
  private Button btnNav;
  private Button btnCancel;
  private Button btnPass;
  private Button btnComfireCancel;
  private Button btnCloseCancel;
  private Button btnPlay;
  private Button btnPause;
  private Button btnAccept;
  private Button btnCallPassenger;

  private TextView tvCancelMsg;
  private RelativeLayout layoutOrderTitle;
  private RelativeLayout layoutOrderDetail;

  private LinearLayout layoutOrderAction;
  private LinearLayout layoutOrderActionBg;
  private LinearLayout layoutOrderAction1;
  private LinearLayout layoutOrderAction2;
  private LinearLayout layoutCancel;
  private ImageView ivLocate;
  private LinearLayout layoutZoomBar;
  private TextView tvRealtime;
  private TextView tvAppointment;
  private TextView tvArrangement;

  /**
   * Confirmation dialog built by showDialogConfirmCancelOrder; dismissed in onDestroy and by
   * doCancelOrder.
   */
  private AlertDialog dialog;

  /**
   * Set when a progress dialog opens and cleared by its dismiss listener; the watchdog passes it
   * as the obj of the timeout message.
   */
  private String mProgressDialgTitle;
  private ProgressDialog mProgressDialog;
  /**
   * A single watchdog shared by every action; each action cancels the previous one before starting
   * a new 30-second timer, and any reply handler that ends the wait cancels it.
   */
  private CountDownTimer mProgressDialogTimer;
  private OrderInfo newOrder;
  private MultiDirectionSlidingDrawer drawer;
  private Button btnDrawerDown;
  private Button btnDrawerUp;
  private String driverPhoneNum;
  /**
   * Index of this page in orderContainer.listFragment; finish() sets it to POS_REMOVED, which
   * makes a countdown tick that is still running stop its own timer.
   */
  private int pos;
  private int appoitmentOrderId = DEFAULT_APPOINTMENT_ORDER_ID;
  /**
   * True when the page shows a stored order; such pages get no accept countdown and do not hand
   * the order to the service again.
   */
  private boolean fromHistory;
  private final int POS_REMOVED = -1;
  private OrderContainer orderContainer = null;
  /**
   * Also works as a state marker: while the accept button shows exactly this text, a grab request
   * is pending, and the countdown display, the timeout handling and getOrderFail all test for it.
   */
  private final String BTN_TEXT_TRYING_TO_GET_ORDER = "抢单中\n...";
  private final long TIME_WAIT_FOR_RESPONSE = 30 * 1000;
  /**
   * Values placed in Message.arg1 by the worker threads to report whether the local history row
   * was updated.
   */
  private final int ORDER_STATUS_UPDATED_OK = 200;
  private final int ORDER_STATUS_UPDATED_FAIL = 201;

  /**
   * Created as a field on the main thread, so every message is handled there; worker threads,
   * timers and receivers post here instead of touching views themselves.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case WHAT_LOCATE:
          startLocating();
          break;
        // For arg1 = 12 the button reads the grab label with 12 seconds; the label is left alone
        // while a grab is pending so the pending text survives. Zero means time ran out and the
        // page removes itself.
        case WHAT_COUNT_DOWN: {
          int countDownTime = msg.arg1;
          if (countDownTime > 0) {
            if (!TextUtils.equals(btnAccept.getText().toString(),BTN_TEXT_TRYING_TO_GET_ORDER)) {
              btnAccept.setText("抢单" + "\n" + countDownTime + "秒");
            }
          } else {
            finish();//接单时间到，自动清除
          }
          break;
        }
        // Reached both straight from initData for a passed-in order and from the history-loading
        // thread once it has built newOrder; nothing happens while newOrder is null.
        case WHAT_SHOW_ORDER_DETAIL:
          log("WHAT_SHOW_ORDER_DETAIL");
          if (newOrder != null) {
            tvAaddrStart.setVisibility(View.VISIBLE);
            tvAaddrStart.setText(newOrder.getFromStr());
            // An order with no destination text hides the destination row instead of leaving a
            // blank line.
            if (!TextUtils.isEmpty(newOrder.getToStr())) {
              tvAddrEnd.setText(newOrder.getToStr());
              tvAddrEnd.setVisibility(View.VISIBLE);
            } else {
              tvAddrEnd.setText("");
              tvAddrEnd.setVisibility(View.GONE);
            }
            log("-----newOrder.getDistanceStr():" + newOrder.getDistanceStr());
            if (!TextUtils.isEmpty(newOrder.getDistanceStr())) {
              tvDistance.setText(newOrder.getDistanceStr());
              tvDistance.setVisibility(View.VISIBLE);
            } else {
              tvDistance.setText("");
              tvDistance.setVisibility(View.INVISIBLE);
            }

            // The play button only appears when the order carries a voice note URL; pause stays
            // hidden until playback starts.
            if (TextUtils.isEmpty(newOrder.getVoiceUrl())) {
              btnPlay.setVisibility(View.GONE);
              btnPause.setVisibility(View.GONE);
            } else {
              btnPlay.setVisibility(View.VISIBLE);
              btnPause.setVisibility(View.GONE);
            }
            log("订单类型：" + newOrder.getType());
            log("订单状态：" + newOrder.getStatus());
            // A stored driver_verify_status other than 3, including the default 0 when the key is
            // missing, disables grabbing, passing and calling.
            if (activity.prefs.getInt("driver_verify_status", 0) != 3) {
              btnAccept.setEnabled(false);
              btnPass.setEnabled(false);
              btnCallPassenger.setEnabled(false);
            }

            // Realtime and appointment orders choose buttons by status 9, 2 or 10; any other
            // status leaves the buttons as the layout defines them.
            if (Utils.getOrderType(newOrder) == 0) {
              tvRealtime.setVisibility(View.VISIBLE);
              tvAppointment.setVisibility(View.GONE);
              tvArrangement.setVisibility(View.GONE);
              if (newOrder.getStatus() == 9) {
                btnGoPassenger.setVisibility(View.GONE);
                btnGetPassenger.setVisibility(View.VISIBLE);
                btnNav.setVisibility(View.VISIBLE);
                btnCallPassenger.setVisibility(View.VISIBLE);
              } else if (newOrder.getStatus() == 2) {
                btnGetPassenger.setVisibility(View.GONE);
                btnGoPassenger.setVisibility(View.GONE);
                btnReachDestination.setVisibility(View.VISIBLE);
              } else if (newOrder.getStatus() == 10) {
                btnGetPassenger.setVisibility(View.GONE);
                btnGoPassenger.setVisibility(View.VISIBLE);
                btnNav.setVisibility(View.GONE);
              }
            } else if (Utils.getOrderType(newOrder) == 1) {
              tvRealtime.setVisibility(View.GONE);
              tvAppointment.setVisibility(View.VISIBLE);
              tvArrangement.setVisibility(View.GONE);

              //显示小费和用车时间
              String distanceStr = "";
              if (newOrder.getTipPrice() != null) {
                distanceStr = "小费" + newOrder.getTipPrice() + "元，";
              }
              if (newOrder.getUseCarTime() != null) {
                // The use-car time must be a string of epoch milliseconds; anything Long.parseLong
                // cannot read throws here on the main thread.
                long time = Long.parseLong(newOrder.getUseCarTime());
                distanceStr = distanceStr + "乘客" + Utils.formatTime(time) + "用车";
              }
              tvDistance.setText(distanceStr);

              log("预约订单 订单状态：" + newOrder.getStatus());
              if (newOrder.getStatus() == 9) {
                btnGoPassenger.setVisibility(View.GONE);
                btnGetPassenger.setVisibility(View.VISIBLE);
                btnNav.setVisibility(View.VISIBLE);
                btnCallPassenger.setVisibility(View.VISIBLE);
              } else if (newOrder.getStatus() == 2) {
                btnGetPassenger.setVisibility(View.GONE);
                btnGoPassenger.setVisibility(View.GONE);
                btnReachDestination.setVisibility(View.VISIBLE);
              } else if (newOrder.getStatus() == 10) {
                btnGetPassenger.setVisibility(View.GONE);
                btnGoPassenger.setVisibility(View.VISIBLE);
                btnNav.setVisibility(View.GONE);
              }
            } else if (Utils.getOrderType(newOrder) == 2) {
              tvRealtime.setVisibility(View.GONE);
              tvAppointment.setVisibility(View.GONE);
              tvArrangement.setVisibility(View.VISIBLE);
            }

            // Runs after the buttons are set because requestRoutePlan picks the goal as its end
            // point only when the reach-destination button is visible.
            requestRoutePlan();

            // Stored orders close any pending progress dialog and show the first action row; fresh
            // orders are handed to the bound service instead.
            if (fromHistory) {
              if (mProgressDialog != null) {
                mProgressDialog.cancel();
                mProgressDialog = null;
              }
              layoutOrderAction1.setVisibility(View.VISIBLE);
              layoutOrderAction2.setVisibility(View.GONE);
            } else {
              if (activity != null && activity.mBound) {
                activity.mService.newOrder(newOrder);
              }
            }
          }
          break;
        // Each arg1 value ends in finish(), so a passenger cancellation always removes the page.
        case WHAT_ORDER_CANCELED_BY_PASSENGER: {
          if (msg.arg1 == 1) {
            finish();
          } else if (msg.arg1 == 2) {
            finish();
          } else {
            finish();
          }
          break;
        }
        // Success leaves the UI as it is; only a failed local status update shows a toast.
        case WHAT_ORDER_FINISHED: {
          if (msg.arg1 != ORDER_STATUS_UPDATED_OK) {
            Utils.toast(activity, "操作失败", Toast.LENGTH_SHORT);
          }
          break;
        }
        // The page is removed first, and the toast on a failed local update shows after removal
        // through the activity context.
        case WHAT_ORDER_CANCELED: {
          if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
          }

          finish();
          if (msg.arg1 != ORDER_STATUS_UPDATED_OK) {
            Utils.toast(activity, "取消失败", Toast.LENGTH_SHORT);
          }
          break;
        }
        // Centers the map on the new fix, replans the route from there and draws the driver marker
        // with the car icon, keeping the map's current location mode.
        case WHAT_NEW_LOCATION: {
          mapAnimateTo(locationStart.getLatitude(), locationStart
              .getLongitude(), BAIDU_MAP_DEFAULT_ZOOM_LEVEL, MAP_ANIMATION_DEFAULT_DURATION);
          requestRoutePlan();
          MyLocationData locData = new MyLocationData.Builder()
              .accuracy(locationStart.getRadius())
              .direction(100).latitude(locationStart.getLatitude())
              .longitude(locationStart.getLongitude()).build();
          mBaiduMap.setMyLocationData(locData);
          BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory
              .fromResource(R.drawable.car_position);
          MyLocationConfiguration config = new MyLocationConfiguration(
              mBaiduMap.getLocationConfigeration().locationMode, false, mCurrentMarker);
          mBaiduMap.setMyLocationConfigeration(config);
          break;
        }
        // If the accept button still shows the pending text, the grab timed out: getOrderFail
        // speaks the failure and removes the page, then the label is reset. Any other timed-out
        // action closes its dialog and removes the page.
        case WHAT_WAIT_FOR_RESPONSE_TIME_OUT:
          if (btnAccept != null && TextUtils.equals(btnAccept.getText().toString(), BTN_TEXT_TRYING_TO_GET_ORDER)) {
            getOrderFail();
            btnAccept.setText("抢单");
          } else {
            if (mProgressDialog != null) {
              mProgressDialog.cancel();
              mProgressDialog = null;
            }
            finish();
          }
          break;
        // A successful pickup switches the buttons to the arrival stage and hides the drawer-up
        // and call buttons.
        case WHAT_GET_PASSENGER:
          if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
          }
          if (msg.arg1 == ORDER_STATUS_UPDATED_OK) {
            btnDrawerUp.setVisibility(View.GONE);
            btnGetPassenger.setVisibility(View.GONE);
            btnReachDestination.setVisibility(View.VISIBLE);
            btnCallPassenger.setVisibility(View.GONE);
          } else {
            Utils.toast(activity, "操作失败", Toast.LENGTH_SHORT);
          }
          break;
        // After a successful go-to-passenger update the page shows the pickup, navigation and call
        // buttons.
        case WHAT_GO_PASSENGER:
          if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
          }
          if (msg.arg1 == ORDER_STATUS_UPDATED_OK) {
            btnGoPassenger.setVisibility(View.GONE);
            btnGetPassenger.setVisibility(View.VISIBLE);
            btnNav.setVisibility(View.VISIBLE);
            btnCallPassenger.setVisibility(View.VISIBLE);
          } else {
            Utils.toast(activity, "操作失败", Toast.LENGTH_SHORT);
          }
          break;
      }
    }
  };
  /**
   * Only the success callback records anything; start and failure are ignored.
   */
  private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {
    public void engineInitSuccess() {
      mIsEngineInitSuccess = true;
    }

    public void engineInitStart() {
    }

    public void engineInitFail() {
    }
  };


  /**
   * Forward-geocode failures show a toast; a success only acts when wait2Navigate was set, storing
   * the point in locationEnd before launching navigation.
   */
  OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {
    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
      log("GEOCODER...onGetGeoCodeResult(" + result + ")");
      if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
        Utils.toast(activity, "无效地址，请尝试输入具体一点！", Toast.LENGTH_LONG);
        return;
      }
      if (wait2Navigate) {
        wait2Navigate = false;
        locationEnd = new BDLocation();
        locationEnd.setLatitude(result.getLocation().latitude);
        locationEnd.setLongitude(result
            .getLocation().longitude);
        navigate();
      }

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
      log("GEOCODER...onGetReverseGeoCodeResult(" + result + ")");
      if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
        return;
      }
      ReverseGeoCodeResult.AddressComponent addrDetail = result.getAddressDetail();
      thisCity = addrDetail.city;
    }
  };
  /**
   * Only driving results are used; walking and transit callbacks do nothing.
   */
  OnGetRoutePlanResultListener routePlanResultlistener = new OnGetRoutePlanResultListener() {

    @Override
    public void onGetWalkingRouteResult(WalkingRouteResult result) {

    }

    @Override
    public void onGetTransitRouteResult(TransitRouteResult result) {

    }

    @Override
    public void onGetDrivingRouteResult(DrivingRouteResult result) {
      if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
        Utils.toast(activity, "未找到合适线路！", Toast.LENGTH_SHORT);
        return;
      }

      if (mBaiduMap != null) {

        // The first returned route line is drawn and the map zooms so the whole route fits on
        // screen.
        DrivingRouteLine route = result.getRouteLines().get(0);
        DrivingRouteOverlay overlay = new DrivingRouteOverlay(
            mBaiduMap);
        overlay.setData(route);
        overlay.addToMap();
        overlay.zoomToSpan();
      }
    }

  };
  /**
   * Row id returned by dbHelper.insert, cast to int; used as the current realtime order id and as
   * the alarm's request id.
   */
  private int storedOrderId;

  public OrderInfo getNewOrder() {
    return newOrder;
  }

  /**
   * Needs a bound service with a current fix and an order with pickup text, otherwise it does
   * nothing. The start is the driver's fix and the end is the passenger's pickup point, or the
   * goal once the reach-destination button shows. The route arrives later in
   * routePlanResultlistener.
   */
  private void requestRoutePlan() {
    log("requestRoutePlan()");
    BDLocation startLocation = null;
    if (activity != null && activity.mBound && activity.mService.getCurrentlocation() != null) {
      startLocation = activity.mService.getCurrentlocation();
    }

    if (newOrder != null && (newOrder.getFromStr() != null) && startLocation != null) {
      PlanNode stNode = PlanNode.withLocation(new LatLng(startLocation.getLatitude(),
          startLocation.getLongitude()));
      log("endLocation.getLatitude():" + newOrder.getPassengerlatitudeDouble());
      log("endLocation.getLongitude():" + newOrder.getPassengerLongitudeDouble());
      LatLng endLocation = new LatLng(newOrder.getPassengerlatitudeDouble(),
          newOrder.getPassengerLongitudeDouble());
      if (btnReachDestination.getVisibility() == View.VISIBLE) {
        endLocation = new LatLng(newOrder.getGoalLatitudeDouble(), newOrder.getGoalLongitudeDouble());
      }
      PlanNode enNode = PlanNode.withLocation(endLocation);
      if (mRoutePlanSearch != null) {
        try {
          mRoutePlanSearch.drivingSearch((new DrivingRoutePlanOption())
              .from(stNode).to(enNode));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * The container must be found before the "order" argument is read, because the page's index is
   * searched in the container's list.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    log("----------------------------------------->onCreate(" + savedInstanceState + ")");
    activity = (ActivityMain) getActivity();
    if (activity.mBound) {
      thisCity = activity.mService.getThisCity();
    }
    if (activity.prefs != null) {
      driverPhoneNum = activity.prefs.getString("register_phone_num", "");
    }
    Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(OrderContainer.class.getName());
    if (fragment != null) {
      orderContainer = (OrderContainer) fragment;
    }

    Bundle data = getArguments();
    if (data != null) {
      if (data.containsKey("appointment_order_id")) {
        appoitmentOrderId = data.getInt("appointment_order_id");
      }
      if (data.containsKey("order")) {
        newOrder = (OrderInfo) data.getSerializable("order");
        if (orderContainer != null) {
          // Matches by identity; if this page is not yet in the list, pos keeps its default of 0.
          for (int i = 0; i < orderContainer.listFragment.size(); i++) {
            if (orderContainer.listFragment.get(i) == this) {
              pos = i;
              break;
            }
          }
        }
      }
      if (data.containsKey("from_history")) {
        fromHistory = data.getBoolean("from_history");
      }
    }
    // Starts the navigation engine for navigate(); a non-zero auth status only shows a toast.
    BaiduNaviManager.getInstance().initEngine(activity, Utils.getSdcardDir(),
        mNaviEngineInitListener, new LBSAuthManagerListener() {

          @Override
          public void onAuthResult(int status, String msg) {
            if (0 != status) {
              Utils.toast(activity, "百度地图服务器出错，暂无法使用！", Toast.LENGTH_LONG);
            }
          }
        });
    mGeoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
  }

  /**
   * Inside a container, the page stops its countdown, marks itself removed, leaves the list and
   * refreshes the adapter; when the list is then empty the container itself is removed and the
   * service is told playback is over. With no container the page removes itself. An empty list
   * makes this a no-op.
   */
  public void finish() {
    log("finish()");
    if (orderContainer != null) {
      if (orderContainer.listFragment.size() > 0) {
        if (countDownAcceptOrder != null) {
          countDownAcceptOrder.cancel();
          countDownAcceptOrder = null;
        }

        if (orderContainer.listFragment.size() == 1) {
          pos = 0;
        }
        pos = POS_REMOVED;
        // Removal and the adapter refresh are guarded, so a failure here is only logged.
        try {
          orderContainer.listFragment.remove(this);
          orderContainer.adapter.notifyDataSetChanged();
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (orderContainer.listFragment.size() == 0) {
          activity.removeFragment(orderContainer);
          if (activity.mBound) {
            activity.mService.setPlayingFalse();
          }
        }
      }
    } else {
      activity.removeFragment(this);
    }
  }

  /**
   * Clears the activity's current realtime order id and any progress dialog, then speaks one of
   * two messages: a slow-grab message while the grab is pending, otherwise a
   * taken-by-another-driver message. The page is removed in both cases.
   */
  protected void getOrderFail() {
    activity.setCurrentRealOrderInfoId(null);

    if (mProgressDialog != null) {
      mProgressDialog.cancel();
      mProgressDialog = null;
    }
    if (btnAccept != null && TextUtils.equals(btnAccept.getText().toString(), BTN_TEXT_TRYING_TO_GET_ORDER)) {
      if (activity != null && activity.mBound) {
        activity.mService.speak("抢单失败，请下次尽快抢单！");
      }
      finish();
    } else {
      if (activity != null && activity.mBound) {
        activity.mService.speak("已被其他司机抢了，请下次尽快抢单！");
      }
      finish();
    }
  }

  /**
   * Returns whether the request was sent; the city arrives later in geoCoderListener.
   */
  private boolean reverseGeocode(BDLocation location) {
    return mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption()
        .location(new LatLng(location.getLatitude(), location.getLongitude())));
  }

  /**
   * A positive zoom level is applied first, then center and zoom are animated together over
   * durationMs; a zoom level of 0 or less skips only the first step. Map errors are logged and
   * swallowed.
   */
  public void mapAnimateTo(double latitude, double longitude, int zoomLevel, int durationMs) {
    try {
      if (zoomLevel > 0) {
        MapStatusUpdate status = MapStatusUpdateFactory.zoomTo(zoomLevel);
        if (status != null && mBaiduMap != null) {
          mBaiduMap.animateMapStatus(status);
        }
      }

      LatLng ll = (new LatLng(latitude, longitude));
      MapStatus.Builder build = new MapStatus.Builder();
      MapStatus status = build.zoom(zoomLevel).target(ll).build();
      MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(status);
      if (u != null && mBaiduMap != null) {
        mBaiduMap.animateMapStatus(u, durationMs);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Drops the first character and parses the rest, so "01" gives 1 and "0x" gives -1; str must
   * have at least one character since substring runs outside the try.
   */
  private int formatOrderType(String str) {
    String digits = str.substring(1);
    int type;
    try {
      type = Integer.parseInt(digits);
    } catch (Exception e) {
      e.printStackTrace();
      type = -1;
    }
    return type;
  }

  /**
   * Builds the map, binds every view and listener, and calls initData last because it writes into
   * the views bound here.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    log("----------------------------------------->onCreateView()");
    View layout = inflater.inflate(R.layout.order, container, false);
    layoutOrderDetail = (RelativeLayout) layout.findViewById(R.id.layout_order_detail);
    // Consumes every touch so gestures on the detail panel do not fall through to the map beneath
    // it.
    layoutOrderDetail.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    mMapView = (MapView) layout.findViewById(R.id.bmapView);
    mBaiduMap = mMapView.getMap();
    hideZoomBar();
    // Both saved coordinates must be present to jump to the last known position; each must be a
    // number Double.parseDouble can read.
    String locationLastLatitude = activity.prefs.getString("location_last_latitude", "");
    String locationLastLongitude = activity.prefs.getString("location_last_longtitude", "");
    if (!TextUtils.isEmpty(locationLastLongitude)
        && !TextUtils.isEmpty(locationLastLatitude)) {
      double latitude = Double.parseDouble(locationLastLatitude);
      double longitude = Double.parseDouble(locationLastLongitude);
      mapAnimateTo(latitude, longitude, BAIDU_MAP_DEFAULT_ZOOM_LEVEL, MAP_ANIMATION_NONE);
    }
    // Created per view and destroyed in onDestroy; results go to routePlanResultlistener.
    mRoutePlanSearch = RoutePlanSearch.newInstance();
    mRoutePlanSearch.setOnGetRoutePlanResultListener(routePlanResultlistener);
    ivFullScreen = (ImageView) layout.findViewById(R.id.iv_full_screen);
    // Toggles a full-map mode: hiding the title and action background pins the locate button and
    // zoom bar to the bottom, and addRule with 0 removes that rule again. layoutOrderTitle is
    // bound further down, which works because it is only read when clicked.
    ivFullScreen.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (layoutOrderTitle.getVisibility() == View.VISIBLE) {
          layoutOrderTitle.setVisibility(View.GONE);
          layoutOrderActionBg.setVisibility(View.GONE);
          RelativeLayout.LayoutParams paramsLocate = (RelativeLayout.LayoutParams) ivLocate.getLayoutParams();
          paramsLocate.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          ivLocate.setLayoutParams(paramsLocate);

          RelativeLayout.LayoutParams paramsZoomBar = (RelativeLayout.LayoutParams) layoutZoomBar.getLayoutParams();
          paramsZoomBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          layoutZoomBar.setLayoutParams(paramsZoomBar);
          ivFullScreen.setImageResource(R.drawable.zoom_in);
        } else {
          layoutOrderTitle.setVisibility(View.VISIBLE);
          layoutOrderActionBg.setVisibility(View.VISIBLE);
          RelativeLayout.LayoutParams paramsLocate = (RelativeLayout.LayoutParams) ivLocate.getLayoutParams();
          paramsLocate.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
          ivLocate.setLayoutParams(paramsLocate);

          RelativeLayout.LayoutParams paramsZoomBar = (RelativeLayout.LayoutParams) layoutZoomBar.getLayoutParams();
          paramsZoomBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
          layoutZoomBar.setLayoutParams(paramsZoomBar);
          ivFullScreen.setImageResource(R.drawable.zoom_out);
        }
      }
    });

    layoutOrderTitle = (RelativeLayout) layout.findViewById(R.id.layout_order_title);
    layoutOrderActionBg = (LinearLayout) layout.findViewById(R.id.layout_order_action_background);
    layoutOrderAction = (LinearLayout) layout.findViewById(R.id.layout_order_action);
    layoutOrderAction1 = (LinearLayout) layout.findViewById(R.id.layout_1);
    layoutOrderAction2 = (LinearLayout) layout.findViewById(R.id.layout_2);
    layoutCancel = (LinearLayout) layout.findViewById(R.id.layout_cancel);

    ivLocate = (ImageView) layout.findViewById(R.id.iv_locate);

    layoutZoomBar = (LinearLayout) layout.findViewById(R.id.layout_zoom_bar);
    btnCancel = (Button) layout.findViewById(R.id.btn_cancel);
    btnPlay = (Button) layout.findViewById(R.id.btn_order_play);
    btnPause = (Button) layout.findViewById(R.id.btn_order_pause);
    btnAccept = (Button) layout.findViewById(R.id.btn_accept_order);
    btnPass = (Button) layout.findViewById(R.id.btn_pass);

    tvAaddrStart = (TextView) layout.findViewById(R.id.tv_addr_start);
    tvAddrEnd = (TextView) layout.findViewById(R.id.tv_addr_end);
    tvDistance = (TextView) layout.findViewById(R.id.tv_distance);
    btnGetPassenger = (Button) layout.findViewById(R.id.btn_get_passenger);
    btnGoPassenger = (Button) layout.findViewById(R.id.btn_go_passenger);
    btnReachDestination = (Button) layout.findViewById(R.id.btn_reach_destination);
    tvRealtime = (TextView) layout.findViewById(R.id.tv_realtime);
    tvAppointment = (TextView) layout.findViewById(R.id.tv_appointment);
    tvArrangement = (TextView) layout.findViewById(R.id.tv_arrangement);

    tvCancelMsg = (TextView) layout.findViewById(R.id.tv_cancel_msg);
    btnComfireCancel = (Button) layout.findViewById(R.id.btn_comfire_cancel);
    btnCloseCancel = (Button) layout.findViewById(R.id.btn_close_cancel);


    // Shows a non-cancelable progress dialog, asks the service to report heading to the passenger,
    // and starts the 30-second watchdog. The reply arrives as GO_TO_GET_PASSENGER in
    // commonReplyReceiver; dismissing the dialog clears the title and cancels the watchdog.
    btnGoPassenger.setOnClickListener(new View.OnClickListener() {

      //去接乘客
      @Override
      public void onClick(View v) {
        String title = "正在操作，请稍候…";
        mProgressDialgTitle = title;
        mProgressDialog = ProgressDialog.show(activity, null, title, false, false, new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
          }
        });
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

          @Override
          public void onDismiss(DialogInterface dialog) {
            mProgressDialgTitle = null;
            if (mProgressDialogTimer != null) {
              mProgressDialogTimer.cancel();
            }
          }
        });
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);

        activity.mService.gotoGetPassenger(newOrder);

        if (mProgressDialogTimer != null) {
          mProgressDialogTimer.cancel();
          mProgressDialogTimer = null;
        }
        // Ticks are ignored; only onFinish matters, posting the timeout so mHandler can close the
        // page.
        mProgressDialogTimer = new CountDownTimer(TIME_WAIT_FOR_RESPONSE, 1 * 1000) {

          @Override
          public void onTick(long millisUntilFinished) {
          }

          @Override
          public void onFinish() {
            Message msg = mHandler.obtainMessage(WHAT_WAIT_FOR_RESPONSE_TIME_OUT, mProgressDialgTitle);
            msg.sendToTarget();
          }
        };
        mProgressDialogTimer.start();
      }
    });

    // Same flow as going to the passenger, but reports pickup; the reply arrives as GET_PASSENGER.
    btnGetPassenger.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        String title = "正在操作，请稍候…";
        mProgressDialgTitle = title;
        mProgressDialog = ProgressDialog.show(activity, null, title, false, false, new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
          }
        });
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

          @Override
          public void onDismiss(DialogInterface dialog) {
            mProgressDialgTitle = null;
            if (mProgressDialogTimer != null) {
              mProgressDialogTimer.cancel();
            }
          }
        });
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);

        activity.mService.getPassenger(newOrder);

        if (mProgressDialogTimer != null) {
          mProgressDialogTimer.cancel();
          mProgressDialogTimer = null;
        }
        mProgressDialogTimer = new CountDownTimer(TIME_WAIT_FOR_RESPONSE, 1 * 1000) {

          @Override
          public void onTick(long millisUntilFinished) {
          }

          @Override
          public void onFinish() {
            Message msg = mHandler.obtainMessage(WHAT_WAIT_FOR_RESPONSE_TIME_OUT, mProgressDialgTitle);
            msg.sendToTarget();
          }
        };
        mProgressDialogTimer.start();
      }
    });
    // Reports arrival; this dialog can be cancelled with the back key, and the watchdog dismisses
    // it itself before posting the timeout, which then removes the page.
    btnReachDestination.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        String title = "正在操作，请稍候…";
        mProgressDialgTitle = title;
        mProgressDialog = ProgressDialog.show(activity, null, title, false, false, new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
          }
        });

        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

          @Override
          public void onDismiss(DialogInterface dialog) {
            mProgressDialgTitle = null;
            if (mProgressDialogTimer != null) {
              mProgressDialogTimer.cancel();
            }
          }
        });
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        activity.mService.finishOrder(newOrder);

        if (mProgressDialogTimer != null) {
          mProgressDialogTimer.cancel();
          mProgressDialogTimer = null;
        }
        mProgressDialogTimer = new CountDownTimer(TIME_WAIT_FOR_RESPONSE, 1 * 1000) {

          @Override
          public void onTick(long millisUntilFinished) {
          }

          @Override
          public void onFinish() {
            if (mProgressDialog != null) {
              mProgressDialog.dismiss();
              mProgressDialog = null;
            }
            Message msg = mHandler.obtainMessage(WHAT_WAIT_FOR_RESPONSE_TIME_OUT, mProgressDialgTitle);
            msg.sendToTarget();
          }
        };
        mProgressDialogTimer.start();
      }
    });
    // Declining the order removes the page at once; the countdown is cancelled here too for the
    // container-less case.
    btnPass.setOnClickListener(new View.OnClickListener() {

      //拒单.
      @Override
      public void onClick(View v) {
        finish();
        if (countDownAcceptOrder != null) {
          countDownAcceptOrder.cancel();
          countDownAcceptOrder = null;
        }
      }
    });
    // Stops the countdown, records the order as current, shows the pending label and disables
    // accept and pass so it cannot be sent twice. The outcome arrives as an accept-result
    // broadcast, a GET_ORDER reply or the watchdog timeout.
    btnAccept.setOnClickListener(new View.OnClickListener() {

      //接单
      @Override
      public void onClick(View v) {
        if (countDownAcceptOrder != null) {
          countDownAcceptOrder.cancel();
          countDownAcceptOrder = null;
        }
        activity.setCurrentRealOrderInfoId(newOrder.getOrderId());
        // No progress dialog is shown while grabbing, so the timeout message carries a null title.
        mProgressDialgTitle = null;
        btnAccept.setText(BTN_TEXT_TRYING_TO_GET_ORDER);
        btnAccept.setEnabled(false);
        btnPass.setEnabled(false);

        activity.mService.acceptOrder(newOrder);
        activity.mService.stopSound(newOrder.getOrderId());

        if (mProgressDialogTimer != null) {
          mProgressDialogTimer.cancel();
          mProgressDialogTimer = null;
        }
        mProgressDialogTimer = new CountDownTimer(TIME_WAIT_FOR_RESPONSE, 1 * 1000) {

          @Override
          public void onTick(long millisUntilFinished) {
          }

          @Override
          public void onFinish() {// 等待接单服务器响应超时.
            Message msg = mHandler.obtainMessage(WHAT_WAIT_FOR_RESPONSE_TIME_OUT, mProgressDialgTitle);
            msg.sendToTarget();
          }
        };
        mProgressDialogTimer.start();
      }

    });
    // Resumes an existing player; one already released in onCompletion throws
    // IllegalStateException, and the catch turns that into a fresh playOrder().
    btnPlay.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        btnPause.setVisibility(View.VISIBLE);
        btnPlay.setVisibility(View.GONE);
        if (mMediaPlayer != null) {
          try {
            mMediaPlayer.start();
          } catch (Exception e) {
            e.printStackTrace();
            playOrder();
          }
        } else {
          playOrder();
        }

      }

    });
    // Swaps the buttons back before pausing; pauseOrder ignores a player that is not playing.
    btnPause.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        btnPlay.setVisibility(View.VISIBLE);
        btnPause.setVisibility(View.GONE);
        pauseOrder();
      }
    });
    // Shows the inline confirmation row in place of the action row and speaks the credit warning;
    // nothing is sent until confirm is pressed.
    btnCancel.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        tvCancelMsg.setVisibility(View.VISIBLE);
        layoutOrderAction1.setVisibility(View.GONE);
        layoutCancel.setVisibility(View.VISIBLE);

        activity.mService.speak("取消订单将降低您的信誉度，是否取消？");
      }
    });
    btnComfireCancel.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        doCancelOrder();
      }
    });
    // Abandons the cancellation and restores the normal action row.
    btnCloseCancel.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        tvCancelMsg.setVisibility(View.GONE);
        layoutOrderAction1.setVisibility(View.VISIBLE);
        layoutCancel.setVisibility(View.GONE);
      }
    });
    btnCallPassenger = (Button) layout.findViewById(R.id.btn_call_passenger);
    // Calls through Utils only when the order carries a passenger mobile number; otherwise it
    // shows a toast.
    btnCallPassenger.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (!TextUtils.isEmpty(newOrder.getPasengerMobile())) {
          Utils.call(activity, newOrder.getPasengerMobile());
        } else {
          Utils.toast(activity, "未获取到乘客手机号码", Toast.LENGTH_SHORT);
        }
      }
    });

    btnNav = (Button) layout.findViewById(R.id.btn_nav);
    btnNav.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        navigate();
      }
    });
    // Tapping the zoom bar flips between the two action rows.
    layoutZoomBar.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (layoutOrderAction1.getVisibility() == View.VISIBLE) {
          layoutOrderAction1.setVisibility(View.GONE);
          layoutOrderAction2.setVisibility(View.VISIBLE);
        } else {
          layoutOrderAction1.setVisibility(View.VISIBLE);
          layoutOrderAction2.setVisibility(View.GONE);
        }
      }
    });
    layout.findViewById(R.id.iv_locate).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        startLocating();
      }
    });
    // Waits one second before the first locate request.
    mHandler.sendEmptyMessageDelayed(WHAT_LOCATE, 1000);

    btnDrawerUp = (Button) layout.findViewById(R.id.btn_drawer_up);
    btnDrawerDown = (Button) layout.findViewById(R.id.btn_drawer_down);
    final TextView tvHanderHint = (TextView) layout.findViewById(R.id.tv_handler_hint);
    drawer = (MultiDirectionSlidingDrawer) layout.findViewById(R.id.drawer);
    // The hint text follows the drawer state so it always names the opposite view.
    drawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {

      @Override
      public void onDrawerClosed() {
        tvHanderHint.setText("下滑查看订单");
      }
    });
    drawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {

      @Override
      public void onDrawerOpened() {
        tvHanderHint.setText("上滑查看地图");
      }
    });
    // The drawer starts open, so startLocating passes false until the driver closes it.
    drawer.open();

    // Screens exactly 800 pixels wide get 16sp address text and the small start and destination
    // icons.
    if (activity.mDisplayMetrics.widthPixels == 800) {
      tvAaddrStart.setTextSize(16);
      Drawable drawableLeft = getResources().getDrawable(R.drawable.start_ico_small);
      tvAaddrStart.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);

      tvAddrEnd.setTextSize(16);
      drawableLeft = getResources().getDrawable(R.drawable.destination_ico_small);
      tvAddrEnd.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
    }
    btnDrawerDown.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        drawer.animateOpen();
      }
    });
    btnDrawerUp.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        drawer.animateClose();
      }
    });

    initData();
    return layout;
  }

  /**
   * A passed-in order is shown at once and, unless it came from history, gets the accept
   * countdown; a history row id instead loads the row on a worker thread and shows it afterwards.
   */
  public void initData() {
    log("initData()");
    log("appoitmentOrderId:" + appoitmentOrderId);
    // ------------新的实时订单------------
    if (appoitmentOrderId == DEFAULT_APPOINTMENT_ORDER_ID) {
      if (newOrder != null) {
        log("--->newOrder:" + newOrder);
        mHandler.sendEmptyMessage(WHAT_SHOW_ORDER_DETAIL);
        if (!fromHistory) {
          initCountDown();// 接单倒计时.
        }
      }
    } else {
      // ------------历史订单,预约单------------
      tvRealtime.setVisibility(View.GONE);
      tvAppointment.setVisibility(View.VISIBLE);
      tvArrangement.setVisibility(View.GONE);
      layoutOrderAction1.setVisibility(View.VISIBLE);
      layoutOrderAction2.setVisibility(View.GONE);

      // The query runs off the main thread; only the first row in time-descending order is used,
      // and the result is shown by posting WHAT_SHOW_ORDER_DETAIL.
      new Thread() {

        @Override
        public void run() {
          SQLiteDatabase db = null;
          Cursor cursor = null;
          try {
            String sortOrder = "time DESC";
            DatabaseHelper dbHelper = new DatabaseHelper(activity);
            db = dbHelper.getWritableDatabase();

            cursor = db.query("history_order", null, "_id=?", new String[]{appoitmentOrderId + ""}, null, null, sortOrder);

            while (cursor.moveToNext()) {
              long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
              long time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
              String addr_start = cursor.getString(cursor.getColumnIndexOrThrow("addr_start"));
              String addr_end = cursor.getString(cursor.getColumnIndexOrThrow("addr_end"));
              double addr_start_latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("addr_start_latitude"));
              double addr_start_longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("addr_start_longitude"));
              double fee = cursor.getDouble(cursor.getColumnIndexOrThrow("fee"));
              int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
              int orderType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));

              String passengerMobile = cursor.getString(cursor.getColumnIndexOrThrow("phone_num"));
              String operateId = cursor.getString(cursor.getColumnIndexOrThrow("operate_id"));
              String distance = cursor.getString(cursor.getColumnIndexOrThrow("distance"));
              String tip = cursor.getString(cursor.getColumnIndexOrThrow("tip"));
              String voiceUrl = cursor.getString(cursor.getColumnIndexOrThrow("voice_url"));
              newOrder = new OrderInfo();
              newOrder.setFromStr(addr_start);
              newOrder.setToStr(addr_end);
              newOrder.setPasengerMobile(passengerMobile);
              newOrder.setPassengerlatitudeDouble(addr_start_latitude);
              newOrder.setPassengerLongitudeDouble(addr_start_longitude);
              newOrder.setOrderId(operateId);
              // Prefixes "0" so a stored type of 1 becomes "01", the form formatOrderType reads
              // back when saving.
              newOrder.setType("0" + orderType);
              newOrder.setStatus(status);
              newOrder.setDistanceStr(distance);
              // The stored time becomes the use-car time, which the appointment display parses as
              // epoch milliseconds.
              newOrder.setUseCarTime(time + "");
              newOrder.setTipPrice(tip);
              newOrder.setVoiceUrl(voiceUrl);
              break;
            }

            // Closed here before posting the result, and again in finally in case the query threw.
            if (cursor != null) {
              cursor.close();
              cursor = null;
            }
            if (db != null) {
              db.close();
              db.close();
            }
            // If no row matched, newOrder is unchanged and the handler skips a null order.
            mHandler.sendEmptyMessage(WHAT_SHOW_ORDER_DETAIL);
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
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
  }

  /**
   * Replaces any running countdown with a fresh 31-second one that reports whole seconds each
   * second; onFinish sends 0 so the handler removes the page.
   */
  private void initCountDown() {

    if (countDownAcceptOrder != null) {
      countDownAcceptOrder.cancel();
      countDownAcceptOrder = null;
    }
    countDownAcceptOrder = new CountDownTimer(DEFAULT_COUNT_DOWN, 1 * 1000) {

      @Override
      public void onTick(long millisUntilFinished) {
        // A page already removed by finish() stops its own timer instead of updating views.
        if (pos == POS_REMOVED) {
          if (countDownAcceptOrder != null) {
            countDownAcceptOrder.cancel();
          }
          return;
        }
        // With a single page left, its index is reset to 0.
        if (orderContainer.listFragment.size() == 1) {
          pos = 0;
        }
        // Truncates to whole seconds: 15,400 ms left gives 15.
        int countDown = (int) (millisUntilFinished / 1000);
        Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
        msg.arg1 = countDown;
        msg.sendToTarget();
      }

      @Override
      public void onFinish() {
        Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
        msg.arg1 = 0;
        msg.sendToTarget();
      }
    };
    countDownAcceptOrder.start();
  }

  /**
   * Plays a local copy of the voice note: for a URL ending in "/a/b/voice.amr" the file name
   * "voice.amr" is appended to the app's external path prefix. A failed setDataSource releases the
   * player and leaves mMediaPlayer null.
   */
  private void initMediaPlayer() {
    mMediaPlayer = new MediaPlayer();
    try {
      int lastsign = newOrder.getVoiceUrl().lastIndexOf("/");
      String filename = newOrder.getVoiceUrl().substring(lastsign + 1);
      mMediaPlayer.setDataSource(Utils.getExternalPathPrefix(activity) + filename);
    } catch (IOException e) {
      e.printStackTrace();
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
  }

  /**
   * Pauses only a player that exists and is playing; errors are logged.
   */
  private void pauseOrder() {
    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
      try {
        mMediaPlayer.pause();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Playback starts only when music-stream audio focus is granted. A player that cannot be set up
   * resets the buttons to play; otherwise it prepares asynchronously, starts in onPrepared, resets
   * on error and is released on completion, which also restores the play button.
   */
  private void playOrder() {
    AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    //取得AUDIOFOCUS_GAIN
    int result = audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {

      @Override
      public void onAudioFocusChange(int focusChange) {

      }
    }, AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN);
    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      initMediaPlayer();
      if (mMediaPlayer == null) {
        btnPlay.setVisibility(View.VISIBLE);
        btnPause.setVisibility(View.GONE);
        return;
      }
      mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
          mp.start();
          log("onPrepared(" + mp + ")");
        }
      });
      mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          log("onError(" + mp + "," + what + "," + extra + ")");
          mp.reset();
          return true;
        }
      });
      mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
          btnPlay.setVisibility(View.VISIBLE);
          btnPause.setVisibility(View.GONE);
          mp.release();
        }
      });
      mMediaPlayer.prepareAsync();
    }
  }

  /**
   * Needs a bound service with a current fix. Start and end points are built in BD09_MC
   * coordinates; the end is the passenger pickup, or the goal once the reach-destination button
   * shows. When the navigator is ready, BNavigatorActivity is started with the config bundle it
   * supplies.
   */
  protected void navigate() {
    if (activity != null && activity.mBound && activity.mService.getCurrentlocation() != null) {
      BDLocation location = activity.mService.getCurrentlocation();
      BNaviPoint startPoint = new BNaviPoint(location.getLongitude(), location.getLatitude(),
          null, BNaviPoint.CoordinateType.BD09_MC);
      System.out.println("---curPoint car:" + location.getLongitude() + " " + location.getLatitude());
      System.out.println("---curPoint passenger:" + newOrder.getPassengerLongitudeDouble() + " " + newOrder.getPassengerlatitudeDouble());
      BNaviPoint endPoint = new BNaviPoint(newOrder.getPassengerLongitudeDouble(),
          newOrder.getPassengerlatitudeDouble(), newOrder.getFromStr(),
          BNaviPoint.CoordinateType.BD09_MC);
      if (btnReachDestination.getVisibility() == View.VISIBLE) {
        System.out.println("---nav endPoint newOrder.getToStr():" + newOrder.getGoalLongitudeDouble() + " " + newOrder.getGoalLatitudeDouble());
        endPoint = new BNaviPoint(newOrder.getGoalLongitudeDouble(),
            newOrder.getGoalLatitudeDouble(), newOrder.getToStr(),
            BNaviPoint.CoordinateType.BD09_MC);
      }
      System.out.println("---nav endPoint:" + endPoint.getLongitude() + " " + endPoint.getLatitude());
      BaiduNaviManager.getInstance().launchNavigator(activity, startPoint, endPoint, 2, true,
          1, new BaiduNaviManager.OnStartNavigationListener() {

            @Override
            public void onJumpToNavigator(Bundle configParams) {
              Intent intent = new Intent(activity, BNavigatorActivity.class);
              intent.putExtras(configParams);
              startActivity(intent);
            }

            @Override
            public void onJumpToDownloader() {
            }
          });
    }
  }

  /**
   * Releases the map view, confirmation dialog, geocoder, player, countdown and route search,
   * stops the order's alert sound and closes any progress dialog.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    log("newOrder onDestroy()");
    mMapView.onDestroy();
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
    mGeoCoder.destroy();
    if (mMediaPlayer != null) {
      mMediaPlayer.release();
    }
    if (countDownAcceptOrder != null) {
      countDownAcceptOrder.cancel();
      countDownAcceptOrder = null;
    }
    mRoutePlanSearch.destroy();

    if (activity != null && activity.mBound && newOrder != null) {
      activity.mService.stopSound(newOrder.getOrderId());
    }

    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
      mProgressDialog = null;
    }
  }

  /**
   * Receivers are registered here and unregistered in onPause, so broadcasts that arrive while the
   * page is paused never reach it.
   */
  @Override
  public void onResume() {
    super.onResume();
    log("newOrder onResume");
    mMapView.onResume();
    mBaiduMap.setMyLocationEnabled(true);
    activity.registerReceiver(locationReceiver, new IntentFilter("action_location_received"));
    IntentFilter filter = new IntentFilter();
    filter.addAction("socket_broadcast_common_reply");
    filter.addAction("socket_broadcast_accpt_order_result");
    filter.addAction("socket_broadcast_passenger_send_finish_order");
    filter.addAction("socket_broadcast_receive_order_price");
    activity.registerReceiver(commonReplyReceiver, filter);
  }

  /**
   * Marks the next location broadcast as wanted and asks the service for a fix, passing true when
   * the drawer is closed and false when it is open.
   */
  private void startLocating() {
    if (activity.mBound) {
      locating = true;
      if (drawer != null && !drawer.isOpened()) {
        activity.mService.startLocating(true);
      } else {
        activity.mService.startLocating(false);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    log("newOrder onPause");
    mMapView.onPause();
    mBaiduMap.setMyLocationEnabled(false);
    activity.unregisterReceiver(locationReceiver);
    activity.unregisterReceiver(commonReplyReceiver);
  }

  /**
   * Logs at error level with the instance prefix so the messages of several pages can be told
   * apart.
   */
  private void log(String msg) {
    Log.e(getClass().getSimpleName(), this + ":" + msg);
  }

  /**
   * Every page registers its own receiver, so each branch first matches the order id or reply type
   * to act only for this page. Results "00" and "01" are handled explicitly, and any other result
   * is treated as an error.
   */
  BroadcastReceiver commonReplyReceiver = new BroadcastReceiver() {//仅处理--自己的信息

    @Override
    public void onReceive(Context context, Intent intent) {
      log("commonReplyReceiver onReceive(" + intent + ")");

      // The passenger ended the trip: the page stays, but any dialog closes, the current order id
      // is cleared and cancel is disabled.
      if (TextUtils.equals(intent.getAction(), "socket_broadcast_passenger_send_finish_order")) {
        //乘客主动点击完成订单.
        log("RECEIVE_ORDER_PASSENGER_FINISH_ORDER_BROADCAST");
        String operateId = intent.getStringExtra("operateId");
        if (TextUtils.equals(operateId, newOrder.getOrderId())) {
          if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
          }
          activity.setCurrentRealOrderInfoId(null);
          btnCancel.setEnabled(false);
        }

      } else if (TextUtils.equals(intent.getAction(), "socket_broadcast_accpt_order_result")) {
        log("---------------ACCEPT_ORDER_REPLY_BROADCAST---------------");
        OrderInfo newOrderTemp = (OrderInfo) intent.getSerializableExtra("orderDetail");
        log("newOrderTemp:" + newOrderTemp.getOrderId());
        log("newOrder:" + (newOrder != null ? newOrder.getOrderId() : null));
        // Replies for other orders are ignored, so each page reacts only to its own grab.
        if (newOrder != null && TextUtils.equals(newOrderTemp.getOrderId(), newOrder.getOrderId())) {
          if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
          }

          if (mProgressDialogTimer != null) {
            mProgressDialogTimer.cancel();
          }

          log("newOrderTemp.getIsSuccess():" + newOrderTemp.getIsSuccess());
          if (newOrderTemp.getIsSuccess()) {//如果抢单成功：无论实时或者预约都处于已接单状态，并保存历史
            log(">>>>>>>>>>>>>> 抢单成功 >>>>>>>>>>>>>>>>>>>>");
            layoutOrderAction1.setVisibility(View.VISIBLE);
            layoutOrderAction2.setVisibility(View.GONE);
            btnNav.setVisibility(View.VISIBLE);
            btnAccept.setText("抢单");
            // With exactly two pages, the other one is removed; the loop breaks right after
            // removing so it does not keep iterating the list it just changed.
            if (orderContainer != null && orderContainer.listFragment.size() == 2) {
              for (NewOrder page : orderContainer.listFragment) {
                if (page != NewOrder.this) {
                  orderContainer.listFragment.remove(page);
                  orderContainer.adapter.notifyDataSetChanged();
                  break;
                }
              }
            }

            // An appointment shows go-to-passenger instead of navigation; ten seconds later,
            // unless opened from history, the page closes if the driver has not pressed that
            // button.
            if (Utils.getOrderType(newOrder) == 1) {//预约单.
              btnNav.setVisibility(View.GONE);

              if (activity != null && activity.mBound) {
                activity.mService.speak("订单已确认，请按时前往指定地点接送客人！");
              }
              btnGetPassenger.setVisibility(View.GONE);
              btnGoPassenger.setVisibility(View.VISIBLE);
              if (!fromHistory) {
                new Handler().postDelayed(new Runnable() {

                  public void run() {
                    log("延迟10秒后执行关闭");
                    activity.setCurrentRealOrderInfoId(null);
                    if (btnGoPassenger.getVisibility() == View.VISIBLE) {
                      finish();
                    }
                  }
                }, 10000L);
              }
            } else {//实时单.
              if (activity != null && activity.mBound) {
                activity.mService.speak("抢单成功，请查看实时订单信息!");
              }
            }
            //保存历史
            if (newOrderTemp != null) {
              newOrder.setPassengerlatitudeDouble(newOrderTemp.getPassengerlatitudeDouble());
              newOrder.setPassengerLongitudeDouble(newOrderTemp.getPassengerLongitudeDouble());
              newOrder.setPasengerMobile(newOrderTemp.getPasengerMobile());
              newOrder.setGoalLatitudeDouble(newOrderTemp.getGoalLatitudeDouble());
              newOrder.setGoalLongitudeDouble(newOrderTemp.getGoalLongitudeDouble());
            }
            // Saves the grab: time is now for realtime orders and the use-car time for
            // appointments, status is 9 for realtime and 10 for appointments, the on-duty counter
            // is incremented, and realtime orders become the current order by row id.
            new Thread() {

              @Override
              public void run() {

                DatabaseHelper dbHelper = new DatabaseHelper(activity);
                long time = System.currentTimeMillis();
                if (Utils.getOrderType(newOrder) == 1 && !TextUtils.isEmpty(newOrder.getUseCarTime())) {
                  time = Long.parseLong(newOrder.getUseCarTime());
                }
                System.out.println("end:" + newOrder.getGoalLatitudeDouble() + " " + newOrder.getGoalLongitudeDouble());
                Order order = new Order(0,
                    driverPhoneNum,
                    formatOrderType(newOrder.getType()),
                    time,
                    newOrder.getFromStr(),
                    newOrder.getToStr(),
                    newOrder.getPassengerlatitudeDouble(),
                    newOrder.getPassengerLongitudeDouble(),
                    newOrder.getGoalLatitudeDouble(),
                    newOrder.getGoalLongitudeDouble(),
                    0.0,
                    9, //订单状态
                    newOrder.getPasengerMobile(),
                    newOrder.getOrderId(),
                    newOrder.getVoiceUrl());
                order.distance = newOrder.getDistanceStr();
                order.tipPrice = newOrder.getTipPrice();
                if (Utils.getOrderType(newOrder) == 0) {
                  order.status = 9;
                }
                if (Utils.getOrderType(newOrder) == 1) {
                  order.status = 10;
                }
                storedOrderId = (int) dbHelper.insert(order);
                if (Utils.getOrderType(newOrder) == 0) {
                  activity.setCurrentRealOrderInfoId(storedOrderId + "");
                }
                int count = activity.prefs.getInt("on_duty_order_coumt", 0);
                activity.prefs.edit().putInt("on_duty_order_coumt", count + 1).commit();//已接单数量
                if (Utils.getOrderType(newOrder) == 1 && !TextUtils.isEmpty(newOrder.getUseCarTime())) {
                  // The alarm is set 1,800,000 ms (30 minutes) before use: a use time of
                  // 1,000,000,000,000 gives 999,998,200,000.
                  long timeAlert = Long.parseLong(newOrder.getUseCarTime()) - 1800000L;
                  Intent alarmTimeIntent = new Intent(AlarmReceiver.class.getName());
                  alarmTimeIntent.putExtra("alarm", true);
                  alarmTimeIntent.putExtra("appointment_order_id", storedOrderId);
                  Utils.setAlarmTime(activity, timeAlert, alarmTimeIntent, storedOrderId);
                }
              }
            }.start();

            // Replans after the grab so the route goes from the driver to the pickup point.
            requestRoutePlan();
            if (mProgressDialog != null) {
              mProgressDialog.dismiss();
              mProgressDialog = null;
            }
          } else {//如果抢单不成功。
            getOrderFail();
          }
        }
      } else if (TextUtils.equals(intent.getAction(), "socket_broadcast_common_reply")) {
        // A missing socketOperate defaults to -1 and matches no branch.
        int socketOperate = intent.getIntExtra("socketOperate", -1);
        String result = intent.getStringExtra("result");

        // For a grab, "00" only speaks a waiting message and keeps the page; "01" closes dialog
        // and watchdog, speaks the failure and removes the page; anything else removes the page
        // and clears the current order id.
        if (socketOperate == Constants.SocketOperate.GET_ORDER.getValue()) {// 抢单情况.
          if (TextUtils.equals(result, "00")) {//抢单待系统计价.
            if (activity != null && activity.mBound) {
              activity.mService.speak("正在产生竞标结果，请稍后…");
            }
          } else if (TextUtils.equals(result, "01")) {//失败.
            if (mProgressDialog != null) {
              mProgressDialog.dismiss();
              mProgressDialog = null;
            }
            if (mProgressDialogTimer != null) {
              mProgressDialogTimer.cancel();
            }
            if (activity != null && activity.mBound) {
              activity.mService.speak("抢单失败，请下次尽快抢单！");
            }
            finish();
            activity.setCurrentRealOrderInfoId(null);
          } else {
            if (mProgressDialogTimer != null) {
              mProgressDialogTimer.cancel();
            }
            activity.setCurrentRealOrderInfoId(null);
            finish();
          }
        } else if (socketOperate == Constants.SocketOperate.CANCEL_ORDER.getValue()) {
          // The page is removed right away while a worker thread marks the row with status 6;
          // WHAT_ORDER_CANCELED then reports a failed update with a toast.
          if (TextUtils.equals(result, "00")) {
            if (mProgressDialog != null) {
              mProgressDialog.dismiss();
              mProgressDialog = null;
            }

            finish();
            new Thread() {

              @Override
              public void run() {
                DatabaseHelper dbHelper = new DatabaseHelper(activity);
                Order order = dbHelper.query(newOrder.getOrderId());
                Message msg = mHandler.obtainMessage(WHAT_ORDER_CANCELED);
                msg.arg1 = ORDER_STATUS_UPDATED_FAIL;
                if (order != null) {
                  order.status = 6;
                  if (dbHelper.update(order, order.id) > 0) {
                    msg.arg1 = ORDER_STATUS_UPDATED_OK;
                  }
                }
                msg.sendToTarget();
              }
            }.start();
            activity.setCurrentRealOrderInfoId(null);

          } else if (TextUtils.equals(result, "01")) {//失败.
            if (mProgressDialog != null) {
              mProgressDialog.dismiss();
              mProgressDialog = null;
            }
            Utils.toast(activity, "取消失败", Toast.LENGTH_SHORT);
            finish();
          } else {
            if (mProgressDialog != null) {
              mProgressDialog.dismiss();
              mProgressDialog = null;
            }
            Utils.toast(activity, "请求错误", Toast.LENGTH_SHORT);
            finish();
            activity.setCurrentRealOrderInfoId(null);
          }
        } else if (socketOperate == Constants.SocketOperate.FINISH_ORDER.getValue()) {
          // On success the row gets status 12 on a worker thread and the activity refreshes the
          // balance; WHAT_ORDER_FINISHED toasts only if the row update failed.
          if (TextUtils.equals(result, "00")) {
            new Thread() {

              @Override
              public void run() {
                DatabaseHelper dbHelper = new DatabaseHelper(activity);
                Order order = dbHelper.query(newOrder.getOrderId());
                Message msg = mHandler.obtainMessage(WHAT_ORDER_FINISHED);
                msg.arg1 = ORDER_STATUS_UPDATED_FAIL;
                if (order != null) {
                  order.status = 12;
                  if (dbHelper.update(order, order.id) > 0) {
                    msg.arg1 = ORDER_STATUS_UPDATED_OK;
                  }
                }
                msg.sendToTarget();
              }
            }.start();
            activity.getBalance();
          } else if (TextUtils.equals(result, "01")) {//失败.
            if (mProgressDialog != null) {
              mProgressDialog.dismiss();
              mProgressDialog = null;
            }
            Utils.toast(activity, "操作失败", Toast.LENGTH_SHORT);
            finish();
          } else {
            if (mProgressDialog != null) {
              mProgressDialog.dismiss();
              mProgressDialog = null;
            }
            Utils.toast(activity, "请求错误", Toast.LENGTH_SHORT);
            finish();
          }

        } else if (socketOperate == Constants.SocketOperate.GET_PASSENGER.getValue()) {
          // On success the row gets status 2 on a worker thread, WHAT_GET_PASSENGER switches the
          // buttons, and the current realtime id is cleared.
          if (TextUtils.equals(result, "00")) {
            new Thread() {
              @Override
              public void run() {
                DatabaseHelper dbHelper = new DatabaseHelper(activity);
                Order order = dbHelper.query(newOrder.getOrderId());
                Message msg = mHandler.obtainMessage(WHAT_GET_PASSENGER);
                msg.arg1 = ORDER_STATUS_UPDATED_FAIL;
                if (order != null) {
                  order.status = 2;
                  if (dbHelper.update(order, order.id) > 0) {
                    msg.arg1 = ORDER_STATUS_UPDATED_OK;
                  }
                }
                msg.arg1 = ORDER_STATUS_UPDATED_OK;
                msg.sendToTarget();
              }
            }.start();
            activity.setCurrentRealOrderInfoId(null);
          } else if (TextUtils.equals(result, "01")) {//失败.
            if (mProgressDialog != null) {
              mProgressDialog.dismiss();
              mProgressDialog = null;
            }
            Utils.toast(activity, "操作失败", Toast.LENGTH_SHORT);
            finish();
          } else {
            if (mProgressDialog != null) {
              mProgressDialog.dismiss();
              mProgressDialog = null;
            }
            Utils.toast(activity, "请求错误", Toast.LENGTH_SHORT);
            finish();
          }
        } else if (socketOperate == Constants.SocketOperate.GO_TO_GET_PASSENGER.getValue()) {
          // On success the appointment row gets status 9 and type 0, and its row id becomes the
          // current realtime order id before WHAT_GO_PASSENGER updates the buttons.
          if (TextUtils.equals(result, "00")) {
            new Thread() {
              @Override
              public void run() {
                DatabaseHelper dbHelper = new DatabaseHelper(activity);
                Order order = dbHelper.query(newOrder.getOrderId());
                Message msg = mHandler.obtainMessage(WHAT_GO_PASSENGER);
                msg.arg1 = ORDER_STATUS_UPDATED_FAIL;
                if (order != null) {
                  order.status = 9;//修改预约订单为已接单
                  order.type = 0;//把预约订单改为实时订单
                  if (dbHelper.update(order, order.id) > 0) {
                    msg.arg1 = ORDER_STATUS_UPDATED_OK;
                  }
                  activity.setCurrentRealOrderInfoId(order.id + "");
                }
                msg.sendToTarget();
              }
            }.start();
          } else if (TextUtils.equals(result, "01")) {//失败.
            if (mProgressDialog != null) {
              mProgressDialog.dismiss();
              mProgressDialog = null;
            }
            Utils.toast(activity, "操作失败", Toast.LENGTH_SHORT);
            finish();
          } else {
            if (mProgressDialog != null) {
              mProgressDialog.dismiss();
              mProgressDialog = null;
            }
            Utils.toast(activity, "请求错误", Toast.LENGTH_SHORT);
            finish();
          }
        }
      } else if (TextUtils.equals(intent.getAction(), "socket_broadcast_receive_order_price")) {
        if (mProgressDialog != null) {
          mProgressDialog.dismiss();
          mProgressDialog = null;
        }
        Bundle bundle = intent.getExtras();
        String operateId = bundle.getString("operateId");
        String km = bundle.getString("km");
        String price = bundle.getString("price");
        String tipPrice = bundle.getString("tipPrice");
        String useTime = bundle.getString("useTime");
        log("收到中心下发金额：" + price + " km:" + km);
        Intent i = new Intent("new_order_socket_broadcast_receive_order_price");
        Bundle b = new Bundle();
        b.putString("operateId", operateId);
        b.putString("km", km);
        b.putString("price", price);
        b.putString("tipPrice", tipPrice);
        b.putString("useTime", useTime);
        i.putExtras(b);
        activity.sendBroadcast(i);
        finish();
      }

    }

  };
  /**
   * Acts only while a locate request is pending and only on GPS or network fixes; other fix types
   * still use up the pending request.
   */
  BroadcastReceiver locationReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      BDLocation location = activity.mService.getCurrentlocation();
      if (location != null && mMapView != null && locating) {
        locating = false;//只处理一次定位结果
        if (location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation) {
          locationStart = location;
          mHandler.sendEmptyMessage(WHAT_NEW_LOCATION);
        }
      }
    }
  };

  /**
   * A dark device theme is used from API 14 on. The dialog is sized after show(), at 60% of the
   * screen width: 720 pixels gives 432. Confirming follows the same steps as doCancelOrder.
   */
  @SuppressLint("NewApi")
  private void showDialogConfirmCancelOrder() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {//4.0
      dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
    } else {
      dialog = new AlertDialog.Builder(activity).create();
    }
    View layout =
        activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
    ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
    ibtnClose.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
    tvQuestion.setText("取消订单将降低您的信誉度，是否取消？");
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
        if (dialog != null) {
          dialog.dismiss();
        }

        String title = "正在操作，请稍候…";
        mProgressDialgTitle = title;
        mProgressDialog = ProgressDialog.show(activity, null, title, false, false, new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
          }
        });
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

          @Override
          public void onDismiss(DialogInterface dialog) {
            mProgressDialgTitle = null;
            if (mProgressDialogTimer != null) {
              mProgressDialogTimer.cancel();
            }
          }
        });
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        activity.mService.cancelOrder(newOrder);

        if (mProgressDialogTimer != null) {
          mProgressDialogTimer.cancel();
          mProgressDialogTimer = null;
        }
        mProgressDialogTimer = new CountDownTimer(TIME_WAIT_FOR_RESPONSE, 1 * 1000) {

          @Override
          public void onTick(long millisUntilFinished) {
          }

          @Override
          public void onFinish() {
            Message msg = mHandler.obtainMessage(WHAT_WAIT_FOR_RESPONSE_TIME_OUT, mProgressDialgTitle);
            msg.sendToTarget();
          }
        };
        mProgressDialogTimer.start();
      }
    });

    dialog.setView(layout);
    dialog.show();
    dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.6F), ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Finds the first ZoomControls child of the map view and hides it; the map view must contain
   * one.
   */
  private void hideZoomBar() {
    int count = mMapView.getChildCount();
    View zoom = null;
    for (int i = 0; i < count; i++) {
      View child = mMapView.getChildAt(i);
      if (child instanceof ZoomControls) {
        zoom = child;
        break;
      }
    }
    zoom.setVisibility(View.GONE);
  }

  @SuppressWarnings("unused")
  private void hideScale() {
    int count = mMapView.getChildCount();
    View scale = null;
    for (int i = 0; i < count; i++) {
      View child = mMapView.getChildAt(i);
      if (child instanceof ZoomControls) {
        scale = child;
        break;
      }
    }
    scale.setVisibility(View.GONE);
  }

  /**
   * Fetches the map again before turning the compass off.
   */
  @SuppressWarnings("unused")
  private void hideCompass() {
    mBaiduMap = mMapView.getMap();
    mBaiduMap.getUiSettings().setCompassEnabled(false);
  }

  /**
   * Closes any confirmation dialog, shows a non-cancelable progress dialog, sends the cancel
   * request and starts the 30-second watchdog. The reply arrives as CANCEL_ORDER in
   * commonReplyReceiver.
   */
  private void doCancelOrder() {
    if (dialog != null) {
      dialog.dismiss();
    }

    String title = "正在操作，请稍候…";
    mProgressDialgTitle = title;
    mProgressDialog = ProgressDialog.show(activity, null, title, false, false, new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
      }
    });
    mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        mProgressDialgTitle = null;
        if (mProgressDialogTimer != null) {
          mProgressDialogTimer.cancel();
        }
      }
    });
    mProgressDialog.setCancelable(false);
    mProgressDialog.setCanceledOnTouchOutside(false);
    activity.mService.cancelOrder(newOrder);

    if (mProgressDialogTimer != null) {
      mProgressDialogTimer.cancel();
      mProgressDialogTimer = null;
    }
    mProgressDialogTimer = new CountDownTimer(TIME_WAIT_FOR_RESPONSE, 1 * 1000) {

      @Override
      public void onTick(long millisUntilFinished) {
      }

      @Override
      public void onFinish() {
        Message msg = mHandler.obtainMessage(WHAT_WAIT_FOR_RESPONSE_TIME_OUT, mProgressDialgTitle);
        msg.sendToTarget();
      }
    };
    mProgressDialogTimer.start();
  }

}
