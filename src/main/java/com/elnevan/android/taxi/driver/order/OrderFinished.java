/*
 * Shows the finished-order screen: a QR code built from a fixed amount string, a sliding drawer
 * that moves between the fee view and the code, and an enter button that opens a progress dialog.
 * The drawer starts open, and its open and close listeners keep the hint text telling the driver
 * which way to slide. Touches on the order detail panel are consumed so they do not reach views
 * behind it. The cancel-order dialog is built the same way as in the fee screen and removes this
 * fragment on enter.
 */
package com.elnevan.android.taxi.driver.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.MultiDirectionSlidingDrawer;
import com.elnevan.android.taxi.driver.driver_utils.Utils;

public class OrderFinished extends Fragment {

	private ActivityMain activity;
	private ImageView ivBarCode;
	private AlertDialog dialog;
	private RelativeLayout layoutOrderDetail;
	private Button btnEnter;
	private ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate("+savedInstanceState+")");
		// The cast requires the host to be ActivityMain; the dialogs and fragment removal use this
		// reference.
		activity=(ActivityMain) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log("onCreateView()");
		final View layout=inflater.inflate(R.layout.order_finished, container, false);

		ivBarCode=(ImageView)layout.findViewById(R.id.iv_bar_code);
		//生成二维码
		Bitmap bmBarcode = Utils.create2DCode("￥200.5元");
		if(bmBarcode!=null){
			ivBarCode.setImageBitmap(bmBarcode);
		}
		//按钮及事件
		layoutOrderDetail=(RelativeLayout)layout.findViewById(R.id.layout_order_detail);
		// Returning true consumes every touch on the detail panel, so taps do not pass through to
		// views beneath it.
		layoutOrderDetail.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		//确定
		btnEnter=(Button)layout.findViewById(R.id.btn_enter);
		btnEnter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//等待进度
				mProgressDialog=ProgressDialog.show(activity, null,"正在操作，请稍候…", false, true, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				});
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
		});
		
		//滑动
		final TextView tvHanderHint=(TextView)layout.findViewById(R.id.tv_handler_hint);
		final MultiDirectionSlidingDrawer drawer=(MultiDirectionSlidingDrawer)layout.findViewById(R.id.drawer);
		// The hint follows the drawer state: when closed it asks the driver to slide down for the
		// fee, and when open it asks them to slide up for the QR code.
		drawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener(){
			@Override
			public void onDrawerClosed() {
				tvHanderHint.setText("下滑查看费用");
			}
		});
		drawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener(){
			@Override
			public void onDrawerOpened() {
				tvHanderHint.setText("上滑查看二维码");
			}
		});
		// The drawer starts open when the screen appears.
		drawer.open();
		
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
	}

	@Override
	public void onPause() {
		super.onPause();
		log("onPause");
	}
	
	//----------------------------------------------------------------
	//日志
	private void log(String msg){
		// Logs at error level under the tag "Map", not the class name.
		Log.e("Map", msg);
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
				activity.removeFragment(OrderFinished.this);
			}
		});
		
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.6f),ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			
	
			}
		}
	};
}
