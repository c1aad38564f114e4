/*
 * Shows one stored order and lets the driver call the passenger, cancel the order after a
 * confirmation step, or claim it for pickup. The order id travels in the fragment arguments, and
 * onCreate uses it to load the order row from the local database. Cancelling and claiming each
 * send a request through the activity's bound service and show a progress dialog with a 30-second
 * timer that cancels it. The claim reply comes back as a "socket_broadcast_common_reply"
 * broadcast, which commonReplyReceiver hears only between onResume and onPause. On success the
 * fragment replaces itself with an OrderContainer. The progress dialog and timer fields are shared
 * by both request methods, the receiver and onDestroy.
 */
package com.elnevan.android.taxi.driver.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevan.android.entity.OrderInfo;
import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Constants;
import com.elnevan.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elnevan.android.taxi.driver.driver_utils.Order;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewLoading;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderGetPassenger extends Fragment {
	private ActivityMain activity;
	private ViewLoading viewLoading;
	/**
	 * Holds the order-cancelled alert built by showDialogOrderCanceled; both request methods
	 * dismiss it first, and onDestroy dismisses and clears it.
	 */
	private AlertDialog dialog;
	/**
	 * Null whenever no request is waiting. The receiver and onDestroy set it back to null after
	 * dismissing it, so neither dismisses it a second time.
	 */
	private ProgressDialog mProgressDialog;
	private String mProgressDialgTitle;
	/**
	 * Each request replaces this timer. Its onFinish cancels the progress dialog, and the dialog's
	 * dismiss listener cancels the timer again.
	 */
	private CountDownTimer mProgressDialogTimer;
	/**
	 * 30 * 1000 = 30000 ms. With the 1000 ms tick interval used below, that gives about 30 ticks
	 * before onFinish.
	 */
	private final long TIME_WAIT_FOR_RESPONSE = 30 * 1000;
	
	private TextView tvAaddrStart;
	private TextView tvAddrEnd;
	private TextView tvRealtime;
	private TextView tvAppointment;
	private TextView tvArrangement;
	private TextView tvDistance;
	private TextView tvCancelMsg;
	private Button btnCancel;
	private LinearLayout layoutOperate;
	private LinearLayout layoutCancel;
	private Button btnComfireCancel;
	private Button btnCloseCancel;
	private Button btnGetPassenger;
	private Order orderDetail;
	
	private TaskGetData mTaskGetData;
	
	private String orderId;
	
	private final long WHAT_WAIT_FOR_RESPONSE_TIME_OUT = 108;//超时回复
	/**
	 * Handles only the claim reply. Broadcasts with another action, or with a socketOperate other
	 * than GET_PASSENGER, fall through and change nothing.
	 */
	BroadcastReceiver commonReplyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			log("commonReplyReceiver onReceive(" + i + ")");
            String action = i.getAction();
            if (TextUtils.equals(action, "socket_broadcast_common_reply")) {
            	// Yields -1 when the broadcast carries no socketOperate extra.
            	int socketOperate = i.getIntExtra("socketOperate", -1);
            	String result = i.getStringExtra("result");
            	if (socketOperate == Constants.SocketOperate.GET_PASSENGER.getValue()) {
            		// Any matching reply, success or not, ends the wait: it closes the progress
            		// dialog, which runs the dismiss listener, and then stops the timer directly
            		// as well.
            		if (mProgressDialog != null) {
            			mProgressDialog.dismiss();
            			mProgressDialog = null;
    				}
            		
            		if (mProgressDialogTimer != null) {
						mProgressDialogTimer.cancel();
					}
            		
            		if (TextUtils.equals(result, "00")) {
            			// Looks up the container by the tag of its class name, so a second
            			// OrderContainer is not stacked on top of an existing one.
            			Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(OrderContainer.class.getName());
						log("fragment:" + fragment);
						
            			// If a container already exists, this fragment stays in place after a
            			// successful claim.
            			if (fragment == null) {
            				//弹出订单
            				activity.removeFragment(OrderGetPassenger.this);
        					OrderContainer orderContainer = new OrderContainer();
        					Bundle bundle = new Bundle();
        					// Built from the database row: the start coordinates become the
        					// passenger position and the end coordinates become the goal.
        					OrderInfo order = new OrderInfo();
        					order.setIsSuccess(true);
        					order.setOrderId(orderDetail.operateId);
        					order.setType("00");
        					order.setPasengerMobile(orderDetail.phoneNum);
        					order.setPassengerlatitudeDouble(orderDetail.addrStartLatitude);
        					order.setPassengerLongitudeDouble(orderDetail.addrStartLongitude);
        					order.setGoalLatitudeDouble(orderDetail.addrEndLatitude);
        					order.setGoalLongitudeDouble(orderDetail.addrEndLongitude);
        					order.setDistanceStr(orderDetail.distance);
        					order.setFromStr(orderDetail.addrStart);
        					order.setToStr(orderDetail.addrEnd);
        					order.setOrderId(orderDetail.operateId);
        					order.setType("00");
        					bundle.putSerializable("order", order);
        					bundle.putBoolean("from_history", true);
        					orderContainer.setArguments(bundle);
        					
        					activity.addFragment(orderContainer);
        					log("===========弹出新订单========");
						}
            			
					} else if (TextUtils.equals(result, "01")) {
						// The failure message is spoken only while the activity is bound to its
						// service; otherwise a "01" reply has no visible effect beyond closing the
						// dialog.
						if (activity != null && activity.mBound) {
			    	  			activity.mService.speak("抢单失败，请下次尽快抢单！");
			  			}
					}
				}
            }
		}
	};
	
	public OrderGetPassenger() {
	}

	/**
	 * The field set here is set again in onCreate from the same argument.
	 */
	public OrderGetPassenger(String orderId) {
		this.orderId = orderId;
		Bundle args = new Bundle();
		args.putString("order_id", orderId);
		setArguments(args);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
        // The order is kept in the arguments, so a fragment the system re-creates loads it too.
        if (getArguments() != null) {
        	orderId = getArguments().getString("order_id");
        	// orderDetail is read later by the call button and by both request methods, which use
        	// its operateId.
        	orderDetail = new DatabaseHelper(activity).query(orderId);
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {	
		log("onCreateView()");
        View layout = inflater.inflate(R.layout.order_get_passenger, container, false);
        viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);
        tvAaddrStart = (TextView) layout.findViewById(R.id.tv_addr_start);
        tvAddrEnd = (TextView) layout.findViewById(R.id.tv_addr_end);
		tvCancelMsg = (TextView) layout.findViewById(R.id.tv_cancel_msg);
		btnCancel = (Button) layout.findViewById(R.id.btn_cancel);
		layoutOperate = (LinearLayout) layout.findViewById(R.id.layout_operate);
		layoutCancel = (LinearLayout) layout.findViewById(R.id.layout_cancel);
		btnComfireCancel = (Button) layout.findViewById(R.id.btn_comfire_cancel);
		btnCloseCancel = (Button) layout.findViewById(R.id.btn_close_cancel);
		btnGetPassenger = (Button) layout.findViewById(R.id.btn_get_passenger);

		layout.findViewById(R.id.btn_call_passenger).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no order row or an empty phone number, a toast is shown and no call is
				// attempted.
				if (orderDetail != null && !TextUtils.isEmpty(orderDetail.phoneNum)) {
					Utils.call(activity, orderDetail.phoneNum);
				} else {
					Utils.toast(activity, "未获取到乘客手机号码", Toast.LENGTH_SHORT);
				}
			}
		});
		
		// Cancelling takes two steps: this button only swaps the operation panel for the
		// confirmation panel. The confirm button sends the request, and the close button swaps the
		// panels back.
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tvCancelMsg.setVisibility(View.VISIBLE);
				layoutOperate.setVisibility(View.GONE);
				layoutCancel.setVisibility(View.VISIBLE);
			}
		});
		
		btnComfireCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doCancelOrder();
			}
		});
		
		btnCloseCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tvCancelMsg.setVisibility(View.GONE);
				layoutOperate.setVisibility(View.VISIBLE);
				layoutCancel.setVisibility(View.GONE);
			}
		});
		
		btnGetPassenger.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getPassengerOrder();
			}
		});
        
        return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration must stay paired with the unregister call in onPause, because Android
		// throws when unregistering a receiver that is not registered. Replies that arrive while
		// the fragment is paused are not received.
		activity.registerReceiver(commonReplyReceiver, new IntentFilter("socket_broadcast_common_reply"));
	}

	@Override
	public void onPause() {
		super.onPause();
		activity.unregisterReceiver(commonReplyReceiver);
	}
	
	/**
	 * Empty addresses keep the view's current text, except the end address, which is cleared and
	 * made INVISIBLE so it keeps its space. Type 0, 1 or 2 shows exactly one of the three type
	 * labels; any other type leaves their visibility unchanged.
	 */
	private void setData() {
		if (orderDetail != null) {
			log("--cancel orderDetail.addrStart:" + orderDetail.addrStart);
			log("--cancel orderDetail.addrEnd:" + orderDetail.addrEnd);
			log("--cancel orderDetail.distance:" + orderDetail.distance);
			if (!TextUtils.isEmpty(orderDetail.addrStart)) {
				tvAaddrStart.setText(orderDetail.addrStart);
			}
			if (!TextUtils.isEmpty(orderDetail.addrEnd)) {
				tvAddrEnd.setText(orderDetail.addrEnd);
				tvAddrEnd.setVisibility(View.VISIBLE);
			} else {
				tvAddrEnd.setText("");
				tvAddrEnd.setVisibility(View.INVISIBLE);
			}
			if (!TextUtils.isEmpty(orderDetail.distance)) {
				tvDistance.setText(orderDetail.distance);
			}
			if (orderDetail.type == 0) {
				tvRealtime.setVisibility(View.VISIBLE);
				tvAppointment.setVisibility(View.GONE);
				tvArrangement.setVisibility(View.GONE);
			} else if (orderDetail.type == 1) {
				tvRealtime.setVisibility(View.GONE);
				tvAppointment.setVisibility(View.VISIBLE);
				tvArrangement.setVisibility(View.GONE);
			} else if (orderDetail.type == 2) {
				tvRealtime.setVisibility(View.GONE);
				tvAppointment.setVisibility(View.GONE);
				tvArrangement.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Tears down the dialogs and stops the timer so that it does not fire after the fragment is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mProgressDialogTimer != null) {
			mProgressDialogTimer.cancel();
		}
	}
	
	@SuppressLint("NewApi") 
	private void showDialogOrderCanceled() {
		// The device-default dark theme constructor exists only from API 14, which is why a plain
		// builder is used below that level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new Builder(activity, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new Builder(activity).create();
		}
		
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout_only_enter, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("乘客取消打车了…");
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();				
			}
		});
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (activity != null) {
					activity.removeFragment(OrderGetPassenger.this);
				}
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int)(activity.mDisplayMetrics.widthPixels * 0.6f) , LayoutParams.WRAP_CONTENT);
	}
	
	private void refresh() {
	}

	/**
	 * Runs an HTTPS GET for the driver code stored in preferences. publishProgress moves the
	 * loading indicator onto the UI thread, and onPostExecute turns the "Result" code into either
	 * setData or a toast.
	 */
	private class TaskGetData extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			String driverId = activity.prefs.getString("driver_unique_code", "");
			String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=GetRechargeDetail&driverID=" + driverId;
			return Utils.doHttpsGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			viewLoading.showLoading();
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			String resultCode = null;
			try {
				// If "Result" is missing, the exception is caught, resultCode stays null and the
				// branch below treats it as a server error.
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
					JSONObject msg = result.getJSONObject("Msg");
					msg.optJSONArray("RechargeList");
					
					setData();
				} catch (Exception e) {
					e.printStackTrace();
					Utils.toastServerError(activity);
				}
			} else {
				// Any code not matched above is shown to the user as-is in a long toast.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
			// Runs after every branch, so the loading view is hidden whatever the outcome.
			viewLoading.hide();
		}
	}
	
	private void log(String msg) {
		// Every message is logged at error level under the tag "OrderCancel".
		Log.e("OrderCancel", msg);
	}
	
	/**
	 * Same flow as getPassengerOrder, but it asks the service to cancel the order. The reply
	 * receiver in this fragment reacts only to GET_PASSENGER replies.
	 */
	private void doCancelOrder() {
		if (dialog != null) {
			dialog.dismiss();
		}
		mProgressDialgTitle = "正在操作，请稍候…";
		// The dialog is created non-cancelable, but the two setters below make it cancelable by
		// back press or an outside touch. A cancel also dismisses it, which runs the dismiss
		// listener.
		mProgressDialog = ProgressDialog.show(activity, null, 
				mProgressDialgTitle, 
				false, 
				false,
                new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
		// Stops the timeout whenever the dialog goes away, whether by reply, user cancel or the
		// timer's own onFinish.
		mProgressDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mProgressDialgTitle = null;
				if (mProgressDialogTimer != null) {
					mProgressDialogTimer.cancel();
				}
			}
		});
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(true);
		
		//发送取消订单请求
		OrderInfo orderInfoTemp = new OrderInfo();
		// Requires orderDetail to have been loaded in onCreate, since its operateId identifies the
		// order to the service.
		orderInfoTemp.setOrderId(orderDetail.operateId);
	  	activity.mService.cancelOrder(orderInfoTemp);
		
		// Cancels any earlier timer so that a stale one cannot close the new dialog early.
		if (mProgressDialogTimer != null) {
			mProgressDialogTimer.cancel();
			mProgressDialogTimer = null;
		}
		
		// After 30 s without a reply, onFinish cancels the dialog; the onTick callbacks are empty.
		mProgressDialogTimer = new CountDownTimer(TIME_WAIT_FOR_RESPONSE, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
			}
		};
		mProgressDialogTimer.start();
	}
	
	/**
	 * Sends the claim request. The outcome arrives asynchronously through commonReplyReceiver,
	 * which closes the dialog on a reply, or the timer closes it after 30 s.
	 */
	private void getPassengerOrder() {
		if (dialog != null) {
			dialog.dismiss();
		}
		mProgressDialgTitle = "正在操作，请稍候…";
		mProgressDialog = ProgressDialog.show(activity, null, 
				mProgressDialgTitle, 
				false, 
				false,
                new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
		mProgressDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mProgressDialgTitle = null;
				if (mProgressDialogTimer != null) {
					mProgressDialogTimer.cancel();
				}
			}
		});
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(true);
		
		OrderInfo orderInfoTemp = new OrderInfo();
		orderInfoTemp.setOrderId(orderDetail.operateId);
	  	// The request goes out before the timer below is started, so the timeout counts from after
	  	// the send.
	  	activity.mService.getPassenger(orderInfoTemp);
		
		if (mProgressDialogTimer != null) {
			mProgressDialogTimer.cancel();
			mProgressDialogTimer = null;
		}
		
		mProgressDialogTimer = new CountDownTimer(TIME_WAIT_FOR_RESPONSE, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			// If the receiver has already handled a reply, mProgressDialog is null here and
			// nothing happens.
			public void onFinish() {
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
			}
		};
		mProgressDialogTimer.start();
	}
}
