/*
 * Shows the driver's reputation (star level, rank and progress of good reviews toward the next
 * level), fetched from the server each time the view is created. onCreate caches the hosting
 * ActivityMain. onCreateView binds the widgets and starts TaskQueryRating. The task's callbacks
 * show a cancelable progress dialog, send an HTTPS GET with the driver and company IDs from
 * preferences, then fill the widgets or toast an error. The dialog and the task are held in fields
 * so onDestroy can dismiss and cancel them if the fragment goes away during a request.
 */
package com.elnevan.android.taxi.driver.user_center;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Rating extends Fragment {
	/**
	 * Set in onCreate, which runs before onCreateView, so the click listener and the task can rely
	 * on it.
	 */
	private ActivityMain activity;
	/**
	 * Shared by the task's progress and post-execute callbacks and by onDestroy; reset to null
	 * after each dismiss.
	 */
	private ProgressDialog mProgressDialog;

	private RatingBar ratingStar;
	private TextView tvCurrentStar;
	private ProgressBar progressBar;
	private TextView tvCountMore2Upgrade;
	private TextView tvRank;
	private TextView tvProgress;

	/**
	 * Kept so that onDestroy and the dialog's cancel listener can stop the running request.
	 */
	private TaskQueryRating mTaskQueryRating;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_center_rating, container,
				false);

		ratingStar = (RatingBar) view.findViewById(R.id.ratingBar1);
		tvCurrentStar = (TextView) view.findViewById(R.id.tv_current_rating);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		tvCountMore2Upgrade = (TextView) view
				.findViewById(R.id.tv_count_more_to_upgrade);
		tvRank = (TextView) view.findViewById(R.id.tv_rank);
		tvProgress = (TextView) view.findViewById(R.id.tv_progress);

		view.findViewById(R.id.btn_how_to_upgrade).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.addFragment(new HowToUpgrade());
					}
				});

		// A new task on every view creation, because an AsyncTask instance can be executed only
		// once; returning to this screen therefore refetches.
		mTaskQueryRating = new TaskQueryRating();
		mTaskQueryRating.execute();

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		if (mTaskQueryRating != null) {
			// Once cancelled, onCancelled runs instead of onPostExecute, so the widgets of a
			// destroyed fragment are not filled.
			mTaskQueryRating.cancel(true);
			mTaskQueryRating = null;
		}
	}

	private class TaskQueryRating extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Triggers onProgressUpdate on the UI thread, so the dialog appears as soon as the
			// background work starts.
			publishProgress(1);

			// Both IDs default to empty strings, which are still appended as empty query
			// parameters.
			String companyID = activity.prefs.getString(
					"register_company_id", "");
			String driverID = activity.prefs.getString("driver_unique_code", "");

			String url = new StringBuilder("https://203.0.113.10:8065/BKingAPI.ashx")
					.append("?__from=android").append("&module=Driver")
					.append("&action=GetDriverReputation")
					.append("&driverID=").append(driverID).append("&companyID=")
					.append(companyID).toString();

			return Utils.doHttpsGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Cancelable dialog: backing out of it cancels the task through the shared field,
			// which also skips onPostExecute.
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在获取数据，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (mTaskQueryRating != null) {
								mTaskQueryRating.cancel(true);
							}
						}
					});
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			String strResult = null;
			try {
				// A missing Result key is caught and leaves strResult null, which the next branch
				// reports as a server error.
				strResult = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(strResult)
					|| TextUtils.equals(strResult, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(strResult, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(strResult, "OK")) {
				try {
					JSONObject msg = result.getJSONObject("Msg");
					int integral = msg.getInt("Integral");
					int target = msg.getInt("Target");
					// At 80 points or more the driver counts as top level and no remaining count
					// is shown. Otherwise, for example with Integral 30 and Target 50, the text
					// asks for 20 more good reviews.
					if (integral >= 80) {
						tvCountMore2Upgrade.setText("您已是最高信誉等级");
					} else {
						tvCountMore2Upgrade.setText("再获" + (target - integral)
								+ "个好评即可升级");
					}

					String ranking = msg.getString("Ranking");
					tvRank.setText(ranking);

					String star = msg.getString("Star");
					// Falls back to one star when Star is not an integer.
					int starInt = 1;
					try {
						starInt = Integer.parseInt(star);
					} catch (Exception e) {
						e.printStackTrace();
					}
					ratingStar.setNumStars(starInt);
					// Maps 1 to 5 onto their Chinese numerals for the level label. Any other value
					// keeps the one-star numeral, while the RatingBar still uses the parsed
					// number.
					String starDesc = "一";
					if (starInt == 1) {
						starDesc = "一";
					} else if (starInt == 2) {
						starDesc = "二";
					} else if (starInt == 3) {
						starDesc = "三";
					} else if (starInt == 4) {
						starDesc = "四";
					} else if (starInt == 5) {
						starDesc = "五";
					}
					
					// Builds text such as "30/50". The first span colors "30" (indexes 0 to 2),
					// and the second colors from the slash at index 2 to the end, so "/50" shows
					// white.
					String progressText = new StringBuilder().append(integral)
							.append("/").append(target).toString();

					progressBar.setProgress(integral);
					progressBar.setMax(target);
					tvCurrentStar.setText("当前等级：" + starDesc + "星");
					SpannableStringBuilder builder = new SpannableStringBuilder(
							progressText);
					ForegroundColorSpan highlightSpan = new ForegroundColorSpan(
							Color.parseColor("#ffbc07"));
					builder.setSpan(highlightSpan, 0,
							String.valueOf(integral).length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ForegroundColorSpan whiteSpan = new ForegroundColorSpan(
							Color.parseColor("#ffffff"));
					builder.setSpan(whiteSpan, progressText.indexOf("/"),
							progressText.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tvProgress.setText(builder);

				} catch (Exception e) {
					e.printStackTrace();
					Utils.toastServerError(activity);
				}
			} else {
				// Any other Result is taken as a message from the server and shown to the driver
				// as is.
				Utils.toast(activity, strResult, Toast.LENGTH_LONG);
			}
		}
	}

	private void log(String text) {
		Log.e(getClass().getSimpleName(), text);
	}

}
