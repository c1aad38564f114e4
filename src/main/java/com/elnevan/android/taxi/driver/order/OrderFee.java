/*
 * Shows the fee screen for an order and submits the fare. The driver edits the price, confirms it,
 * and picks a pay type: "01" from the confirm button or "02" from the cash button. A worker thread
 * encrypts price and tip into the order and posts DO_SUMBIT_PRICE to mHandler, which shows a
 * progress dialog, sends the order through activity.mService and starts a 30-second timeout. The
 * reply comes back as a broadcast to commonReplyReceiver, which is registered only between
 * onResume and onPause; on success the order status is written to the local database and the
 * outcome returns through mHandler before finish() removes the fragment. When passengerPayNotice
 * is set, the screen instead shows the passenger's payment text and closes itself after five
 * seconds.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Constants;
import com.elnevan.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elnevan.android.taxi.driver.driver_utils.Order;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrderFee extends Fragment {
   
	private ActivityMain activity;
	private String mProgressDialgTitle;
	private CountDownTimer mProgressDialogTimer;
	private LinearLayout comfireLayout;
	private TextView distanceTxt	;
	private TextView tipTxt	;
	private Button cashBtn	;
	private Button submitPayBtn ;
	private ViewEditText payPriceEdit;
	private LinearLayout payLayout;
	private TextView comfirePriceTxt;

	private ImageView ivBarCode;
	private AlertDialog dialog;
	private RelativeLayout layoutOrderDetail;
	private TextView addrStartTxt;
	private TextView addrEndTxt;
	/**
	 * Must be set through setOrder before the pay buttons are used; the click threads write
	 * payType and the encrypted fields into it, and the receiver sets its status.
	 */
	private Order order;;
	private String orderId;
	private ProgressDialog mProgressDialog;
	/**
	 * Length in milliseconds of the CountDownTimer in submitOrderPrice; when it runs out, the
	 * progress dialog is cancelled even if no reply has come.
	 */
	private final long TIME_WAIT_FOR_RESPONSE=30000L;//超时时间
	private	final long WHAT_WAIT_FOR_RESPONSE_TIME_OUT=108L;
	private final int WHAT_SUBMIT_PRICE=11;
	/**
	 * Values carried in arg1 of WHAT_SUBMIT_PRICE messages, telling mHandler whether the local
	 * database update changed a row.
	 */
	private	final int ORDER_STATUS_UPDATED_OK=200;
	private	final int ORDER_STATUS_UPDATED_FAIL=201;
	/**
	 * Message code that makes mHandler call submitOrderPrice on its own thread; the click worker
	 * threads post it once encryption is done.
	 */
	private final int DO_SUMBIT_PRICE=202;
	private TextView passengerPayResultTv;
	private String passengerPayResult;
	/**
	 * Read only in onCreateView, so setPassengerPayNotice and setPassengerPayResult must be called
	 * before the view is built.
	 */
	private boolean passengerPayNotice=false;


	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	
	public String getPassengerPayResult() {
		return passengerPayResult;
	}

	public void setPassengerPayResult(String passengerPayResult) {
		this.passengerPayResult = passengerPayResult;
	}
	   
	public void setPassengerPayNotice(boolean passengerPayNotice) {
		this.passengerPayNotice = passengerPayNotice;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate("+savedInstanceState+")");
		// The cast requires the host to be ActivityMain; every later use of activity relies on the
		// reference set here.
		activity=(ActivityMain) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log("onCreateView()");
		final View layout=inflater.inflate(R.layout.order_fee, container, false);
		distanceTxt=(TextView)layout.findViewById(R.id.distance_txt);
		addrStartTxt=(TextView)layout.findViewById(R.id.addr_start_txt);
		addrEndTxt=(TextView)layout.findViewById(R.id.addr_end_txt);
		tipTxt=(TextView)layout.findViewById(R.id.tip_txt);
		payPriceEdit=(ViewEditText)layout.findViewById(R.id.pay_price_edit);
		payLayout=(LinearLayout)layout.findViewById(R.id.pay_layout);
		comfireLayout=(LinearLayout)layout.findViewById(R.id.comfire_layout);
		comfirePriceTxt=(TextView)layout.findViewById(R.id.comfire_price_txt);
		passengerPayResultTv=(TextView)layout.findViewById(R.id.passengerPayResult);
		
		ivBarCode=(ImageView)layout.findViewById(R.id.iv_bar_code);
		// Without an order, the address, distance, price and tip views keep their layout defaults.
		if(order!=null){
			addrStartTxt.setText(order.addrStart);
			if(!TextUtils.isEmpty(order.addrEnd)){
				addrEndTxt.setText(order.addrEnd);
				addrEndTxt.setVisibility(View.VISIBLE);
			}else{
				addrEndTxt.setText("");
				addrEndTxt.setVisibility(View.INVISIBLE);
			}
			if(!TextUtils.isEmpty(order.km)){
				String km=order.km;
				// The last digit is split off as the decimal place, so "125" becomes "12.5" and
				// "5" becomes ".5".
				km=km.substring(0, km.length()-1)+"."+km.substring(km.length()-1, km.length());
				distanceTxt.setText(km+"公里");
			}

			payPriceEdit.setText(order.fee+"");
			tipTxt.setText(order.tipPrice);
			activity.setCurrentRealOrderInfoId(null);
		}
		
		if(passengerPayNotice){
			layout.findViewById(R.id.passenger_pay_result_layout).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.botton_pay_layout).setVisibility(View.GONE);
			passengerPayResultTv.setText(passengerPayResult);
			// Matches a whole number with no leading zero, or a lone 0, with up to two decimals;
			// find() takes the first such number, so "paid 25.80" gives "25.80" and "25.805" gives
			// "25.80".
			String regex="(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,2})?";//描述两位小数的正则表达式

			Pattern  p  =  Pattern.compile(regex);   

			Matcher  m  =  p.matcher(passengerPayResult);   
			// Only when a number is found does the read-only amount replace the editable price
			// box.
			if(m.find()&&!"".equals(m.group())){
				System.out.println(m.group());
				payPriceEdit.setVisibility(View.GONE);
				comfirePriceTxt.setText(m.group());
				comfirePriceTxt.setVisibility(View.VISIBLE);
			}
			activity.mService.speak("收到乘客打车费用。");
		    
			// Removes this fragment 5000 ms later on the thread that ran onCreateView.
			new  Handler().postDelayed(new   Runnable() {    
				      public   void  run() {    
				       log("延迟5秒后执行关闭");
				       if(activity!=null){
				    	   activity.removeFragment(OrderFee.this);
				       }
				      }    
				}  , 5000);   
		}else{
			layout.findViewById(R.id.passenger_pay_result_layout).setVisibility(View.GONE);
			layout.findViewById(R.id.botton_pay_layout).setVisibility(View.VISIBLE) ;
		}
		
		// First step: freezes the typed price into comfirePriceTxt, showing "0" for an empty box,
		// and swaps the pay buttons for the confirm and cancel row.
		layout.findViewById(R.id.submit_pay_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String price=payPriceEdit.getText().toString();
				comfirePriceTxt.setText(((price==null||price.length()<=0)?"0":price));
				comfirePriceTxt.setVisibility(View.VISIBLE);
				payPriceEdit.setVisibility(View.GONE);
				payLayout.setVisibility(View.GONE);
				comfireLayout.setVisibility(View.VISIBLE);
				
			}
		});
		
		// Confirms with pay type "01". Encryption runs off the UI thread, but the dialog and the
		// service call belong on mHandler's thread, so the worker sends a message instead of
		// calling submitOrderPrice directly.
		layout.findViewById(R.id.comfire_pay_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(){
				    public void run() {
				    	
				    	// Reads the edit box again rather than the shown text, so an empty box is
				    	// encrypted as an empty string, not as "0".
				    	String price=payPriceEdit.getText().toString();
				    	
				    	order.payType="01";
				    	order.feeDesEncrypt=Utils.desEncryptPost(activity, price);
						order.tipPriceDesEncrypt=Utils.desEncryptPost(activity, order.tipPrice+"");
				    	Message msg=mHandler.obtainMessage(DO_SUMBIT_PRICE);
						msg.sendToTarget();
				    	
				    }
				}.start();

			}
		});

		// Undoes the submit step, bringing back the editable price and pay buttons; the box still
		// holds the typed text.
		layout.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				comfirePriceTxt.setVisibility(View.GONE);
				payPriceEdit.setVisibility(View.VISIBLE);
				payLayout.setVisibility(View.VISIBLE);
				comfireLayout.setVisibility(View.GONE);
				
			}
		});
		// Same flow as the confirm button, but with pay type "02".
		layout.findViewById(R.id.cash_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(){
				    public void run() {
				    	
				    	String price=payPriceEdit.getText().toString();
				    	order.payType="02";
				    	order.feeDesEncrypt=Utils.desEncryptPost(activity, price);
						order.tipPriceDesEncrypt=Utils.desEncryptPost(activity, order.tipPrice+"");
				    	Message msg=mHandler.obtainMessage(DO_SUMBIT_PRICE);
						msg.sendToTarget();
				    	
				    }
				}.start();

			}
		});
		
		return layout;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		// Closes the cancel-order dialog if it is still showing, so its window does not outlive
		// the fragment.
		if(dialog!=null){
			dialog.dismiss();
			dialog=null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		log("onResume");
		//激活广播接收
		IntentFilter filter=new IntentFilter();
    	filter.addAction("socket_broadcast_common_reply");
    	// Paired with unregisterReceiver in onPause; a reply that arrives while the fragment is
    	// paused is not seen here.
    	activity.registerReceiver(commonReplyReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		log("onPause");
		//注销广播接收
    	activity.unregisterReceiver(commonReplyReceiver);
	}
	
	//----------------------------------------------------------------
	//日志
	private void log(String msg){
		// Logs at error level under the tag OrderFee.
		Log.e("OrderFee", msg);
	}
	
	@SuppressLint("NewApi")
	private void showDialogConfirmCancelOrder(int value) {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)  
		dialog = new AlertDialog.Builder(activity,AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();  
		else dialog = new AlertDialog.Builder(activity).create();
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
		ImageButton ibtnClose=(ImageButton)layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});		
		TextView tvQuestion=(TextView)(layout.findViewById(R.id.tv_question));
		tvQuestion.setText("取消订单将降低您的信誉度，是否取消？");
		
		//btn_cancel
		Button btnDialogCancel=(Button)layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button btnDialogEnter=(Button)layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				//撤销本界面
				activity.removeFragment(OrderFee.this);
			}
		});
		
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.6f),ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	//接收广播
		BroadcastReceiver commonReplyReceiver=new BroadcastReceiver(){
			@Override
	        public void onReceive(Context context, Intent intent) {
				log("commonReplyReceiver onReceive("+intent+")");
				if(TextUtils.equals(intent.getAction(), "socket_broadcast_common_reply")){
					int socketOperate=intent.getIntExtra("socketOperate", -1);
					String result=intent.getStringExtra("result");
					// Only SUBMIT_PRICE replies are handled. "00" takes the success path, while
					// "01" and any other value, including a missing result, close the screen after
					// a toast.
					if(socketOperate==Constants.SocketOperate.SUBMIT_PRICE.getValue()){
						if(TextUtils.equals(result, "00")){
							// The database write runs on a worker thread. arg1 starts as FAIL and
							// becomes OK only if update() reports at least one changed row, so a
							// null order also reports failure.
							new Thread(){
								@Override
							    public void run() {
									//更新本地数据库的订单状态
									DatabaseHelper dbHelper=new DatabaseHelper(activity);
									Message msg=mHandler.obtainMessage(WHAT_SUBMIT_PRICE);
									//arg1为200表示订单状态更新成功
									msg.arg1=ORDER_STATUS_UPDATED_FAIL;
									if(order!=null){
										//将订单状态设为：提交价格
										order.status=3;
										if(dbHelper.update(order, order.id)>0){
											msg.arg1=ORDER_STATUS_UPDATED_OK;
										}
									}
									msg.sendToTarget();
								}
							}.start();
							activity.setCurrentRealOrderInfoId(null);
						}else if(TextUtils.equals(result, "01")){
							if(mProgressDialog!=null){
								mProgressDialog.dismiss();
								mProgressDialog=null;
							}
							Utils.toast(activity,"操作失败", Toast.LENGTH_SHORT);
							finish();
						}else {
							if(mProgressDialog!=null){
								mProgressDialog.dismiss();
								mProgressDialog=null;
							}
							Utils.toast(activity,"请求错误", Toast.LENGTH_SHORT);
							finish();
						}
					}
				}
			}
		};
		
		
		/**
		 * Runs on mHandler's thread because it shows a dialog and creates a CountDownTimer. Any
		 * earlier timer is cancelled before a new one starts, so only one timeout is ever pending.
		 */
		private void submitOrderPrice(){
			//等待进度
			mProgressDialog=ProgressDialog.show(activity, null,"正在操作，请稍候…", false, false, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});
			// Every way the dialog closes (reply, timeout, back press or an outside touch) stops
			// the timer, so it cannot fire later.
			mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					mProgressDialgTitle=null;
					if(mProgressDialogTimer!=null){
						mProgressDialogTimer.cancel();
					}
				}
			});
			// Overrides the false cancelable passed to show(), so back or an outside touch closes
			// the dialog while the request carries on.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(true);
			//发送请求
			activity.mService.submitPrice(order);
			if(mProgressDialogTimer!=null){
				mProgressDialogTimer.cancel();
				mProgressDialogTimer=null;
			}
			mProgressDialogTimer=new CountDownTimer(TIME_WAIT_FOR_RESPONSE,1000){
				@Override
				public void onTick(long millisUntilFinished) {
				}
				@Override
				public void onFinish() {
					//超时
				 	if(mProgressDialog!=null){
		    			// cancel() also dismisses, which runs the dismiss listener; the fragment
		    			// stays open and no toast is shown.
		    			mProgressDialog.cancel();
		    			mProgressDialog=null;
		    		}
				}
			};
			mProgressDialogTimer.start();
		}

		/**
		 * Serves two messages: DO_SUMBIT_PRICE from the click workers and WHAT_SUBMIT_PRICE from
		 * the receiver's database worker.
		 */
		@SuppressLint("HandlerLeak")
		private Handler mHandler=new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what){
				
				case WHAT_SUBMIT_PRICE:
					if(mProgressDialog!=null){
		    			mProgressDialog.dismiss();
		    			mProgressDialog=null;
		    		}
					//本地订单状态更新成功
					if(msg.arg1==ORDER_STATUS_UPDATED_OK){
						//撤销本界面
						Utils.toast(activity, "提交成功", Toast.LENGTH_SHORT);
						finish();
					}else {
						// When the local update fails, the screen stays open.
						Utils.toast(activity, "操作失败", Toast.LENGTH_SHORT);
					}
					break;
					
				case DO_SUMBIT_PRICE:
					submitOrderPrice();
					break;

				}
			}
		};
		
		//操作完成，关闭并发送广播
		private void finish(){
			// Called on success and on both error replies, so history listeners are told even when
			// submission fails.
			activity.removeFragment(this);
			//发送广播
			Intent intent=new Intent("action_history_data_changed");
			log("广播刷新历史订单");
			activity.sendBroadcast(intent);
		}
}
