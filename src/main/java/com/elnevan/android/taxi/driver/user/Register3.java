/*
 * Completes the final step of driver registration, the permit photo and the final submit. The
 * photo comes back from ActivityPictureChoice as a broadcast, is saved as a PNG in internal
 * storage and is uploaded as base64 by TaskUploadImage, which stores the returned URL in
 * activity.prefs. The register button only starts TaskRegister once that URL exists, and
 * TaskRegister posts it with the other fields that earlier steps left in the same preferences.
 * Both tasks share mProgressDialog, and onDestroy cancels them and unregisters the receiver that
 * onCreate registered.
 */
package com.elnevan.android.taxi.driver.user;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册第3步
 */
public class Register3 extends Fragment
{
	private static final int REQUEST_CODE_CHOOSE_FROM_GALLERY = 201;
	private static final int REQUEST_CODE_TAKE_PHOTO = 202;

	private ActivityMain activity;
	private ImageView iv;
	/**
	 * Internal-storage file name of the saved permit photo, restored from "register_yyz_image";
	 * null until a photo has been saved once.
	 */
	private String imageYYZName;
	private Button btnSetPhoto;
	private Button btnEnterAndUpload;
	/**
	 * Shared by both tasks: whichever task last published progress owns it, and each onPostExecute
	 * dismisses and clears it.
	 */
	private ProgressDialog mProgressDialog;
	private TaskRegister mTaskRegister;
	private TaskUploadImage mTaskUploadImage;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The host must be ActivityMain, since prefs, removeFragment and logout are read from it.
		activity = (ActivityMain) getActivity();
		// Registered for the fragment's whole life, not just its view, so a picture chosen while
		// the view is rebuilt still arrives; it is unregistered in onDestroy.
		activity.registerReceiver(receiver, new IntentFilter("action_picture_choice"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.register_3, container, false);

		iv = (ImageView) layout.findViewById(R.id.iv_image);
		
		// Shows a photo saved on an earlier visit to this step; if the file can't be read the
		// preview simply stays hidden.
		imageYYZName = activity.prefs.getString("register_yyz_image", null);
		if(imageYYZName != null)
		{
			try
			{
				FileInputStream fileInputStream = activity.openFileInput(imageYYZName);
				iv.setImageBitmap(BitmapFactory.decodeStream(fileInputStream));
				iv.setVisibility(View.VISIBLE);
				fileInputStream.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		btnSetPhoto = (Button)layout.findViewById(R.id.btn_take_photo);
		btnSetPhoto.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The picked image is not returned through onActivityResult; it arrives as an
				// "action_picture_choice" broadcast handled by receiver.
				activity.startActivity(new Intent(activity, ActivityPictureChoice.class));
			}
		});
		
		btnEnterAndUpload = (Button)layout.findViewById(R.id.btn_enter_and_upload);
		btnEnterAndUpload.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The step counts as complete only after a successful upload: a photo saved
				// locally but rejected by the server still leaves this URL empty.
				String registerYyzImageUrl = activity.prefs.getString("register_yyz_image_url", "");
				if(TextUtils.isEmpty(registerYyzImageUrl))
				{
					Utils.toast(activity, "请设置运营资格证照片！", Toast.LENGTH_LONG);
				} 
				else
				{
					// Cancels any earlier run so only one registration is in flight and
					// mTaskRegister always refers to the latest.
					if(mTaskRegister != null)
					{
						mTaskRegister.cancel(true);
						mTaskRegister = null;
					}
					mTaskRegister = new TaskRegister();
					mTaskRegister.execute();
				}
			}
		});
		
		return layout;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if(mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so neither task touches
		// this destroyed fragment afterwards.
		if(mTaskRegister != null)
		{
			mTaskRegister.cancel(true);
			mTaskRegister = null;
		}

		if (mTaskUploadImage != null)
		{
			mTaskUploadImage.cancel(true);
			mTaskUploadImage = null;
		}

		activity.unregisterReceiver(receiver);
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			log("onReceive(" + intent + ")");
			onGainPicture(intent);
		}
	};

	/**
	 * Takes the bitmap from the "data" extra, saves it under the fixed name "yyz.png" (overwriting
	 * any earlier photo) and starts the upload with that file name.
	 */
	public void onGainPicture(Intent intent)
	{
		log("onActivityResult(" + intent + ")");
		
		if(intent != null)
		{
			Bitmap bm = intent.getParcelableExtra("data");
			log("bm:" + bm);
			if(bm != null)
			{
				FileOutputStream outputStream = null;
				try
				{
					String imageFileName = "yyz.png";
					outputStream = activity.openFileOutput(imageFileName, Context.MODE_PRIVATE);
					// PNG is lossless, so the quality argument 50 is ignored by the compressor.
					boolean compressRs = bm.compress(Bitmap.CompressFormat.PNG, 50, outputStream);
					log("保存到内部存储：" + compressRs);
					
					// Only a successfully written file is recorded in prefs and uploaded, because
					// TaskUploadImage reads the image back from internal storage by name.
					if(compressRs)
					{
						imageYYZName = imageFileName;
						activity.prefs.edit().putString("register_yyz_image", imageYYZName).commit();
						
						if (mTaskUploadImage != null)
						{
							mTaskUploadImage.cancel(true);
							mTaskUploadImage = null;
						}
						mTaskUploadImage = new TaskUploadImage();
						mTaskUploadImage.execute(imageYYZName);
					}

					outputStream.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				} finally
				{
					if (outputStream != null)
					{
						try
						{
							outputStream.close();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}

				// The preview is shown even when saving failed; a failed upload hides it again in
				// TaskUploadImage.
				iv.setImageBitmap(bm);
				iv.setVisibility(View.VISIBLE);

				// If compression failed, this rewrites the previous file name (or null) under the
				// same key.
				SharedPreferences.Editor edit = activity.prefs.edit();
				edit.putString("register_yyz_image", imageYYZName);
				edit.commit();
			}
		}
	}

	private void log(String msg)
	{
		Log.e("Register3", msg);
	}
	
	/**
	 * Reads every registration field from activity.prefs on the background thread and posts them
	 * as one DriverRegister request.
	 */
	private class TaskRegister extends AsyncTask<Void, Integer, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params)
		{
			if(Utils.isNetworkAvailable(activity))
			{
				// Used only as a signal to open the progress dialog on the UI thread; the value 1
				// is never read.
				publishProgress(1);
				
				String register_phone_num = activity.prefs.getString("register_phone_num", "");
				String register_pwd = activity.prefs.getString("register_pwd", "");
				String register_name = activity.prefs.getString("register_name", "");
				String register_yyz_number = activity.prefs.getString("register_yyz_number", "");
				String register_plate_number = activity.prefs.getString("register_plate_number", "");
				String register_id_number = activity.prefs.getString("register_id_number", "");
				String register_company_id = activity.prefs.getString("register_company_id", "");
				String register_portrait_image_url = activity.prefs.getString("register_portrait_image_url", "");
				String register_yyz_image_url = activity.prefs.getString("register_yyz_image_url", "");

				// Keeps only the last path segment, e.g. ".../img/abc.png" becomes "abc.png"; with
				// no slash, lastIndexOf gives -1, so the whole string is kept.
				register_portrait_image_url = register_portrait_image_url.substring(register_portrait_image_url.lastIndexOf("/") + 1);
				register_yyz_image_url = register_yyz_image_url.substring(register_yyz_image_url.lastIndexOf("/") + 1);
				
				try
				{
					// Only the name, the plate number and the password are URL-encoded here; the
					// other fields are passed as stored.
					register_name = java.net.URLEncoder.encode(register_name, "utf-8");
					register_plate_number = java.net.URLEncoder.encode(register_plate_number, "utf-8");
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				
				String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android";
				
				// 第1步保存的已是加密的密码
				String encryptedPwd = register_pwd;
				
				try
				{
					encryptedPwd = java.net.URLEncoder.encode(encryptedPwd, "utf-8");
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();

				pairs.add(new BasicNameValuePair("module", "Driver"));
				pairs.add(new BasicNameValuePair("action", "DriverRegister"));
				
				pairs.add(new BasicNameValuePair("PhoneNo", register_phone_num));
				
				pairs.add(new BasicNameValuePair("pwd", encryptedPwd));
				
				pairs.add(new BasicNameValuePair("companyid", register_company_id));
				
				pairs.add(new BasicNameValuePair("userName", register_name));
				
				pairs.add(new BasicNameValuePair("permitNumber", register_yyz_number));
				
				pairs.add(new BasicNameValuePair("carNumber", register_plate_number));
				
				pairs.add(new BasicNameValuePair("identityCard", register_id_number));

				pairs.add(new BasicNameValuePair("driverImgName", register_portrait_image_url));
				
				pairs.add(new BasicNameValuePair("permitNumberImgName", register_yyz_image_url));

				return Utils.doHttpsPost(activity, url, pairs);
			}
			else
			{
				return Utils.getNetworkErrorJson();
			}
		}

		protected void onProgressUpdate(Integer... values)
		{
			// The dialog is cancelable; cancelling it cancels the task, so onPostExecute will not
			// run for it.
			mProgressDialog = ProgressDialog.show(activity, null, "正在注册，请稍候…", false, true, new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					if(mTaskRegister != null)
					{
						mTaskRegister.cancel(true);
					}
				}
			});
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			if(mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			String resultCode = null;
			try
			{
				resultCode = result.getString("Result");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			// A missing Result leaves resultCode null when getString throws, so it falls into the
			// server-error branch.
			if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error"))
			{
				Utils.toastServerError(activity);
			} 
			else if(TextUtils.equals(resultCode, "network_error"))
			{
				Utils.toastNetworkError(activity);
			} 
			else if(TextUtils.equals(resultCode, "OK"))
			{
				String msg = null;
				try
				{
					msg = result.getString("Msg");
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				// Msg is split on commas and the first part kept, e.g. "8812,x" stores "8812" as
				// driver_unique_code; without a comma nothing is stored.
				if(msg.indexOf(",") > -1)
				{
					String[] arr = msg.split(",");
					String driverUniqueCode = arr[0];
					String secondPart = arr[1];
					SharedPreferences.Editor edit = activity.prefs.edit();
					edit.putString("driver_unique_code", driverUniqueCode);
					edit.commit();
				}
				
				// Removes all three registration steps and logs out, so the driver leaves the
				// registration flow once the account is created.
				activity.removeFragment(activity.register1);
				activity.removeFragment(activity.register2);
				activity.removeFragment(Register3.this);
				activity.logout();
				
				Utils.toast(activity, "注册成功，请等待审核！", Toast.LENGTH_LONG);
			} 
			else
			{
				// Any other Result text is shown to the user as it is.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}
	
	/**
	 * 上传照片
	 *
	 */
	private class TaskUploadImage extends AsyncTask<String, Integer, JSONObject>
	{
		/**
		 * Base64-encodes the saved photo named by params[0] and posts it as a Public/UpImage
		 * request.
		 */
		@Override
		protected JSONObject doInBackground(String... params)
		{
			if(Utils.isNetworkAvailable(activity))
			{
				// As in TaskRegister, this only triggers the progress dialog.
				publishProgress(1);
				
				String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android";
				log(url);
				
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				
				pairs.add(new BasicNameValuePair("module", "Public"));
				pairs.add(new BasicNameValuePair("action", "UpImage"));
				
				// The whole base64 string is also written to the log on the next line.
				String imageStr = Utils.File2StrByBase64AfterEncoded(activity, params[0]);
				log("imageStr:"+imageStr);
				
				pairs.add(new BasicNameValuePair("strbase64", imageStr));
				return Utils.doHttpsPost(activity, url, pairs);
			}
			else
			{
				return Utils.getNetworkErrorJson();
			}
		}
		
		protected void onProgressUpdate(Integer... values)
		{
			mProgressDialog = ProgressDialog.show(activity, null, "正在上传，请稍候…", false, true, new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// Unlike the registration dialog, cancelling here also clears the field, so
					// onDestroy has nothing left to cancel.
					if(mTaskUploadImage != null)
					{
						mTaskUploadImage.cancel(true);
						mTaskUploadImage = null;
					}
				}
			});
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			if(mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			String resultCode = null;
			try
			{
				resultCode = result.getString("Result");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			// On any failure the preview is hidden and no URL is stored, so the register button
			// keeps refusing until a new photo uploads.
			if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error"))
			{
				iv.setVisibility(View.GONE);
				Utils.toastServerError(activity);
			}
			else if(TextUtils.equals(resultCode, "network_error"))
			{
				iv.setVisibility(View.GONE);
				Utils.toastNetworkError(activity);
			} 
			else if(TextUtils.equals(resultCode, "OK"))
			{
				String registerYyzImageURL = null;
				try
				{
					// Msg holds the uploaded image's URL; storing it enables the register button,
					// and TaskRegister later sends only its last path segment.
					registerYyzImageURL = result.getString("Msg");
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				SharedPreferences.Editor edit = activity.prefs.edit();
				edit.putString("register_yyz_image_url", registerYyzImageURL);
				edit.commit();
				
				Utils.toast(activity, "上传成功！", Toast.LENGTH_LONG);
			} 
			else
			{
				iv.setVisibility(View.GONE);
				Utils.toast(activity, "上传失败！", Toast.LENGTH_LONG);
			}
		}
	}
}
