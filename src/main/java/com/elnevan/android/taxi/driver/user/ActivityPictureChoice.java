/*
 * Shows three buttons to take a photo, pick one from the gallery, or cancel. Both picking paths
 * start another activity for a result. The returned bitmap is rebroadcast with action
 * "action_picture_choice" under the extra "data", so whatever registered for that action receives
 * the picture. The activity finishes after any result, so each launch yields at most one picture.
 */
package com.elnevan.android.taxi.driver.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;

public class ActivityPictureChoice extends Activity {

	/**
	 * The two request codes are handled identically in onActivityResult; only unknown codes skip
	 * the broadcast.
	 */
	private static final int REQUEST_CODE_CHOOSE_FROM_GALLERY = 201;
	private static final int REQUEST_CODE_TAKE_PHOTO = 202;

	private Button btnTakePhoto;
	private Button btnChoosePicture;
	private Button btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_picture_choice);

		btnTakePhoto = (Button) findViewById(R.id.btn_take_photo);
		btnChoosePicture = (Button) findViewById(R.id.btn_choose);
		btnCancel = (Button) findViewById(R.id.btn_cancel);

		btnTakePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.takePhoto(ActivityPictureChoice.this, REQUEST_CODE_TAKE_PHOTO);
			}
		});

		btnChoosePicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.chooseFromGallery(ActivityPictureChoice.this, REQUEST_CODE_CHOOSE_FROM_GALLERY);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		log("onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

		switch (requestCode) {
		case REQUEST_CODE_CHOOSE_FROM_GALLERY:
		case REQUEST_CODE_TAKE_PHOTO:
			switch (resultCode) {
			case RESULT_OK:
				// Reads the bitmap from the extras bundle under "data", then falls back to the
				// parcelable extra of the same name if that gives null.
				Bitmap bm = (Bitmap) data.getExtras().get("data");
				if (bm == null) {
					bm = data.getParcelableExtra("data");
				}
				log("bm:" + bm);

				// 广播通知代理处理
				Intent intent = new Intent("action_picture_choice");
				intent.putExtra("data", bm);
				// The broadcast is sent even if both lookups gave a null bitmap.
				sendBroadcast(intent);
				break;
			case RESULT_CANCELED:
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
		
		// Runs for every request code and result, including cancel, so the chooser closes after a
		// single attempt.
		finish();
	}

	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}
}
