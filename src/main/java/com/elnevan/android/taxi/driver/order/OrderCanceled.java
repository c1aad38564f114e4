/*
 * Shows a passenger-cancelled order and removes itself shortly afterwards. When it is built with
 * an Order, onCreateView binds the views and then calls setData, which fills the address, distance
 * and order-type views. setData also clears the activity's current order id when it matches,
 * speaks a notice through activity.mService and schedules the fragment's own removal. A dialog
 * path and a JSON-fetching AsyncTask both read the activity field set in onCreate, so they need
 * onCreate to have run first.
 */
package com.elnevan.android.taxi.driver.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Order;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewLoading;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderCanceled extends Fragment {

	private String orderId;
	private Order orderInfo;
	/**
	 * Set in onCreate and used by every callback here; it must be assigned before onCreateView
	 * runs setData.
	 */
	private ActivityMain activity;
	private TextView tvCancelMsg;
	private ViewLoading viewLoading;
	private TaskGetData mTaskGetData;
	
	private AlertDialog dialog;
	private TextView tvAaddrStart;
	private TextView tvAddrEnd;
	private TextView tvRealtime;
	private TextView tvAppointment;
	private TextView tvArrangement;
	private TextView tvDistance;
	
	/**
	 * With these constructors orderInfo stays null, so onCreateView never calls setData and no
	 * automatic close is scheduled.
	 */
	public OrderCanceled(){
	}
	
	public OrderCanceled(String id){
		orderId = id;
	}
	
	public OrderCanceled(Order orderInfo) {
		this.orderInfo = orderInfo;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain)getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log("onCreateView()");
		View layout = inflater.inflate(R.layout.order_passenger_cancel, container, false);
		viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);
		tvAaddrStart = (TextView)layout.findViewById(R.id.addr_start_txt);
		tvAddrEnd = (TextView)layout.findViewById(R.id.addr_end_txt);
		tvDistance = (TextView) layout.findViewById(R.id.tv_distance);
		tvRealtime = (TextView) layout.findViewById(R.id.tv_realtime);
		tvAppointment = (TextView) layout.findViewById(R.id.tv_appointment);
		tvArrangement = (TextView) layout.findViewById(R.id.tv_arrangement);
		
		// Dialing needs both an Order and a non-empty phone number; otherwise the driver only gets
		// a toast.
		layout.findViewById(R.id.btn_call_passenger).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (orderInfo != null && !TextUtils.isEmpty(orderInfo.phoneNum)) {
							Utils.call(activity, orderInfo.phoneNum);
						}else {
							Utils.toast(activity, "未获取到乘客手机号码", Toast.LENGTH_SHORT);
						}
					}
				});
		
		// setData runs last because it writes into the TextViews looked up just above.
		if(orderInfo != null){
			setData();
		}
		return layout;
	}
	
	private void setData(){
		if (orderInfo != null) {
			
			log("--cancel orderInfo.addrStart:"+orderInfo.addrStart);
			log("--cancel orderInfo.addrEnd:"+orderInfo.addrEnd);
			log("--cancel orderInfo.distance:"+orderInfo.distance);
			
			if(!TextUtils.isEmpty(orderInfo.addrStart))
				tvAaddrStart.setText(orderInfo.addrStart);
			// A missing destination is made INVISIBLE rather than GONE, so it keeps its space in
			// the layout.
			if(!TextUtils.isEmpty(orderInfo.addrEnd)){
				tvAddrEnd.setText(orderInfo.addrEnd);
				tvAddrEnd.setVisibility(View.VISIBLE);
			}else{
				tvAddrEnd.setText("");
				tvAddrEnd.setVisibility(View.INVISIBLE);
			}
			
			if(!TextUtils.isEmpty(orderInfo.distance))
				tvDistance.setText(orderInfo.distance);
			// Stays empty except for appointments, so the spoken text differs only for type 1.
			String typeWord = "";
			// type: 0 = real-time, 1 = appointment, 2 = arrangement
			if(orderInfo.type == 0){
				tvRealtime.setVisibility(View.VISIBLE);
				tvAppointment.setVisibility(View.GONE);
				tvArrangement.setVisibility(View.GONE);
			}else if(orderInfo.type == 1){
				typeWord = "预约";
				tvRealtime.setVisibility(View.GONE);
				tvAppointment.setVisibility(View.VISIBLE);
				tvArrangement.setVisibility(View.GONE);
				
				// For appointments the distance text is replaced. A tip of 5 plus a positive time
				// gives "小费5元，乘客<formatted time>用车". With no tip and time 0 the view is set to an
				// empty string.
				String distanceStr = "";
				if(orderInfo.tipPrice != null){
					distanceStr = "小费"+orderInfo.tipPrice+"元，";
				}
				
				if(orderInfo.time > 0){
					distanceStr = distanceStr + "乘客" + Utils.formatTime(orderInfo.time)+"用车";
				}
				tvDistance.setText(distanceStr);
			}else if(orderInfo.type == 2){
				tvRealtime.setVisibility(View.GONE);
				tvAppointment.setVisibility(View.GONE);
				tvArrangement.setVisibility(View.VISIBLE);
			}
			
			// The id is compared as a string, e.g. id 42 becomes "42". Only a cancel of the order
			// the activity is working on clears the current id; other cancels leave it in place.
			if(activity.getCurrentRealOrderInfoId() != null){
				if(activity.getCurrentRealOrderInfoId().equals(orderInfo.id + "")){
					log("-----清空正在操作的订单--------");
					activity.setCurrentRealOrderInfoId(null);
				}else{
					log("-----收到取消，可继续接单--------");
				}
			}
			
			activity.mService.speak("乘客已取消"+typeWord+"订单，请确认");
		}
		// Closes the fragment 10000 ms after the data is shown.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				log("延迟10秒后执行关闭");
				if(activity != null)
				activity.removeFragment(OrderCanceled.this);
			}
		}, 10000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses any open dialog so it does not outlive the fragment.
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
	}

	@SuppressLint("NewApi")
	private void showDialogOrderCanceled() {
		// The AlertDialog.Builder constructor that takes a theme needs API 14. The SuppressLint
		// annotation silences the lint check that this version test already covers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout_only_enter, null);
		
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		TextView tvQuestion = (TextView)layout.findViewById(R.id.tv_question);
		tvQuestion.setText("乘客取消打车了…");
		Button btnDialogEnter = (Button)layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Both buttons only dismiss the dialog, and this listener turns every dismissal into
		// removal of the fragment.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(activity != null)
				activity.removeFragment(OrderCanceled.this);
			}
		});
		dialog.setView(layout);
		dialog.show();
		// The width is set after show(), as a fraction of the screen. A 1080 px wide display gives
		// a dialog 648 px wide.
		dialog.getWindow().setLayout(
				(int) (activity.mDisplayMetrics.widthPixels * 0.6f),
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}


	/**
	 * Fetches JSON in the background and reports the "Result" code on the UI thread.
	 */
	private class TaskGetData extends AsyncTask<Void, Integer, JSONObject>{
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Posting progress routes showLoading onto the UI thread before the network call
			// starts.
			publishProgress(1);
			String driverId = activity.prefs.getString("driver_unique_code", "");
			String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver"
					+ "&action=GetRechargeDetail"
					+ "&driverID=" + driverId;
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
				// If the key is missing, resultCode stays null, and the next check treats that as
				// a server error.
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")){
				Utils.toastServerError(activity);
			} else if(TextUtils.equals(resultCode, "network_error")){
				Utils.toastNetworkError(activity);
			} else if(TextUtils.equals(resultCode, "OK")){
				//解析返回数据
				try {
					// The RechargeList value is only looked up. A missing "Msg" object throws and
					// is reported as a server error.
					result.getJSONObject("Msg").optJSONArray("RechargeList");
				} catch (Exception e) {
					e.printStackTrace();
					Utils.toastServerError(activity);
				} 
			} else {
				// Any other result code is shown to the driver as the message text.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
			// The loading view is hidden on every path through the checks above.
			viewLoading.hide();
		}
	}
	
	private void refresh(){
	}
	
	/**
	 * Every message is logged at error level under the tag "OrderCancel".
	 */
	private void log(String msg){
		Log.e("OrderCancel", msg);
	}
}
