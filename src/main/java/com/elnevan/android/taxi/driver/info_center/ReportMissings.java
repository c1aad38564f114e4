/*
 * Builds a report form with date and time fields set to the current moment, a photo button and a
 * submit button. Touching the date or time field opens a picker dialog that starts from the
 * field's text, and its confirm button writes the formatted value back. The camera result arrives
 * in onActivityResult, which saves the returned bitmap to app-private storage and shows it.
 * Submitting opens a result dialog whose confirm button counts down through a CountDownTimer
 * feeding mHandler, which closes the dialog at zero. Every dialog is stored in one shared field,
 * and onDestroy closes it and stops the timer.
 */
package com.elnevan.android.taxi.driver.info_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 报告遗失
 */
public class ReportMissings extends Fragment {
	
	/**
	 * Passed to startActivityForResult and checked again in onActivityResult to recognise the
	 * camera's reply.
	 */
	private static final int REQUEST_CODE_TAKE_PHOTO = 201;
	private static final int WHAT_COUNT_DOWN = 101;
	
	private ActivityMain activity;
	/**
	 * Holds whichever dialog was opened last, whether result, time or date; every close, cancel
	 * and confirm handler dismisses through this field.
	 */
	private AlertDialog dialog;
	
	private EditText etDate, etTime;

	private ImageView iv;
	
	/**
	 * Only the result dialog sets this field; the picker dialogs use a local variable with the
	 * same name, so they never overwrite it.
	 */
	private Button btnDialogEnter; //对话框确认按钮（带倒计时）
	
	/** 倒计时触发器 */
	private CountDownTimer mCountDownTimer;

	/**
	 * Receives the countdown ticks, with the remaining whole seconds in arg1. A positive value is
	 * shown in the button label, and zero resets the label and dismisses the dialog.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_COUNT_DOWN:
				if (btnDialogEnter != null) {
					int countDown = msg.arg1;
					if (countDown > 0) {
						btnDialogEnter.setText("确认（"+countDown+"）");
					} else {
						btnDialogEnter.setText("确认");
						dialog.dismiss();
					}
				}
				break;

			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.info_center_report_missings, container, false);
		
		Time timeNow = new Time();
		timeNow.setToNow();
		
		
		etDate = (EditText)layout.findViewById(R.id.et_date);
		etDate.setText(timeNow.format("%Y-%m-%d"));
		// Not focusable, so touching the field never brings up the keyboard; the touch listener
		// opens the picker instead.
		etDate.setFocusable(false);
		etDate.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Reacting only to ACTION_DOWN opens one dialog per touch. Returning true consumes
				// every event, so the EditText's own touch handling never runs.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showDialogDatePicker();
				}
				return true;
			}
		});
		
		
		etTime = (EditText)layout.findViewById(R.id.et_time);
		etTime.setText(timeNow.format("%H:%M"));
		etTime.setFocusable(false);
		etTime.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showDialogTimePicker();
				}
				return true;
			}
		});
		
		
		layout.findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// activity action for capture 
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Without an output file in the intent, the camera returns a small bitmap in the
				// "data" extra, which onActivityResult reads.
				startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
			}
		});
		
		
		iv = (ImageView)layout.findViewById(R.id.iv_image);
		
		
		layout.findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Always passes false, so the dialog shows the failure text.
				showDialog(false);
				
			}
		});
		
		return layout;
	}
	
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Cast once here and reused by every dialog builder, by the file output and for
		// mDisplayMetrics.
		activity = (ActivityMain)getActivity();
		
		
	};

	public void onResume() {
		super.onResume();
		
	};
	
	public void onPause() {
		super.onPause();
		
		log("onPause()");
		
		// Finds the InfoCenter fragment by its class-name tag. If the pager's current item is
		// even, the activity title is set to the text of the tab view at that same index.
		Fragment fragment = getFragmentManager().findFragmentByTag(InfoCenter.class.getName());
		if (fragment != null) {
			InfoCenter infoCenter = ((InfoCenter)fragment);
			int currentItem = infoCenter.mPager.getCurrentItem();
			if (currentItem % 2 == 0) {
				
				String title = ((TextView)infoCenter.tabs.getChildAt(currentItem)).getText().toString();
				activity.setTitle(title);
				
			}
		}
	};
	
	public void onDestroy() {
		super.onDestroy();
		
		// Closing the dialog and cancelling the timer here means no tick can reach mHandler or
		// touch btnDialogEnter after the fragment is destroyed.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		
		
	};
	
	@SuppressLint("NewApi")
	private void showDialog(boolean suc) {
		// The dark device-default theme needs the two-argument builder, which requires API 14;
		// older devices get the plain builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		
		
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
		
		ImageButton ibtnClose = (ImageButton)layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					mCountDownTimer = null;
				}
			}
		});
		
		TextView tvQuestion = (TextView)layout.findViewById(R.id.tv_question);
		tvQuestion.setText(suc ? "上报成功" : "上报失败");
		
		final Button btnDialogCancel = (Button)layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setVisibility(View.GONE);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		btnDialogEnter = (Button)layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					mCountDownTimer = null;
				}
				
			}
		});

		// Both dismiss and cancel stop the timer, so a dialog closed by the back key or an outside
		// touch also stops counting.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					mCountDownTimer = null;
				}
			}
		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					mCountDownTimer = null;
				}
			}
		});

		dialog.setView(layout);
		dialog.show();
		
		// Applied after show(), because the dialog window's size is set up while it is being
		// shown. For example, a 1080 px wide screen gives a 648 px dialog.
		dialog.getWindow().setLayout((int)(activity.mDisplayMetrics.widthPixels*0.6f), ViewGroup.LayoutParams.WRAP_CONTENT);
		
		
		//开启倒计时
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		// The extra 100 ms keeps each tick's whole-second value from dropping early. Ticks come at
		// about 10100, 9100, … 1100 ms left, and integer division shows 10 down to 1. onFinish
		// then sends 0 after about 10.1 s.
		mCountDownTimer = new CountDownTimer(10100, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				 
				Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
				msg.arg1 = (int) (millisUntilFinished / 1000);
				mHandler.sendMessage(msg);
				
			}
			
			@Override
			public void onFinish() {

				Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
				msg.arg1 = 0;
				mHandler.sendMessage(msg);
				
			}
		};
		mCountDownTimer.start();
		
		
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A null intent means no bitmap came back, for example when the camera was cancelled, and
		// nothing happens.
		if (requestCode == REQUEST_CODE_TAKE_PHOTO && intent != null) {
			Bitmap bm = (Bitmap) intent.getParcelableExtra("data");
			
			if (bm != null) {
				FileOutputStream outputStream = null;
				try {
					String tempImage = "report_missings.png";
					outputStream = activity.openFileOutput(tempImage, Context.MODE_PRIVATE);
					// Writes the bitmap as JPEG at quality 50 into the app-private file, whatever
					// extension the file name has.
					boolean compressRs = bm.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
					log("保存到内部存储："+compressRs);
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				
				// iv is null until onCreateView has run.
				if (iv != null) {
					iv.setImageBitmap(bm);
					iv.setVisibility(View.VISIBLE);
				}
			}
		}
		
		
		
	};
	
	@SuppressLint("NewApi")
	private void showDialogTimePicker() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		

		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout_time_picker, null);
		ImageButton ibtnClose = (ImageButton)layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		final TimePicker tpTime = (TimePicker)layout.findViewById(R.id.timePicker);
		tpTime.setIs24HourView(true);
		// Expects "HH:MM" as written by onCreateView or the confirm button below. For example,
		// "08:05" sets the picker to 8 and 5.
		String[] timeParts = etTime.getText().toString().split(":");
		String hour = timeParts[0];
		String minute = timeParts[1];
		tpTime.setCurrentHour(Integer.parseInt(hour));
		tpTime.setCurrentMinute(Integer.parseInt(minute));
		
		Button btnDialogCancel = (Button)layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button btnDialogEnter = (Button)layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				// Joins the two values returned by Utils.format2Pos with ":", which is the same
				// form the split above reads.
				String timeText = Utils.format2Pos(tpTime.getCurrentHour())+":"+Utils.format2Pos(tpTime.getCurrentMinute());
				
				etTime.setText(timeText);
				
			}
		});
		
		
		dialog.setView(layout);
		dialog.show();
	}
	
	@SuppressLint("NewApi")
	private void showDialogDatePicker() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_layout_date_picker, null);
		
		ImageButton ibtnClose = (ImageButton)layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		final DatePicker dpDate = (DatePicker)layout.findViewById(R.id.datePicker);
		int year = dpDate.getYear();
		// Starting values read from the picker; they are kept only if parsing the field text
		// throws.
		int month = dpDate.getMonth()-1;
		int date = dpDate.getDayOfMonth();
		
		try {
			
			String dateText = etDate.getText().toString();
			String[] dateParts = dateText.split("-");
			String strYear = dateParts[0];
			String strMonth = dateParts[1];
			String strDate = dateParts[2];
			
			year = Integer.parseInt(strYear);
			// The field stores the month from 1 to 12 while DatePicker counts from 0, so "03"
			// becomes 2; the confirm handler adds 1 back.
			month = Integer.parseInt(strMonth)-1;
			date = Integer.parseInt(strDate);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		dpDate.updateDate(year, month, date);
		
		Button btnDialogCancel = (Button)layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button btnDialogEnter = (Button)layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				// Builds year-month-day joined by "-", so the next opening of the picker can split
				// it again.
				String dateText = Utils.format2Pos(dpDate.getYear())+"-"+Utils.format2Pos(dpDate.getMonth()+1)+"-"+Utils.format2Pos(dpDate.getDayOfMonth());
				
				etDate.setText(dateText);
				
			}
		});
		
		
		dialog.setView(layout);
		dialog.show();
		
	}
	

	
	
	/**
	 * Tags each debug entry with the class's simple name.
	 */
	private void log(String msg) {
		Log.d(getClass().getSimpleName(), msg);
	}
}
