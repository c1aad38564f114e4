/*
 * Shows one year's income as a chart of per-period totals, with arrows that step the year back and
 * forward. thisYear starts as the current year; each arrow changes it, updates tvYear, cancels any
 * pending TaskGetData and starts a new one. The task builds its request from thisYear and disables
 * both arrows while loading. On an OK reply it turns TimeOrderList into StatisticsMessage entries
 * and swaps a new ViewGraphical chart into layout. The forward arrow is visible only while
 * thisYear is before the current year.
 */
package com.elnevan.android.taxi.driver.wallet;

import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.StatisticsMessage;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewGraphical;
import com.elnevan.android.taxi.driver.driver_utils.ViewLoading;

import java.text.DecimalFormat;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthlyStatics extends Fragment {
    private ActivityMain activity;
    /**
     * Set to now once in onCreate; its year is the upper bound for the forward arrow.
     */
    private Time time;
    /**
     * The year shown and requested; changed only by the two arrows.
     */
    private int thisYear;
    private TextView tvYear;
    private LinearLayout layout;
    private ImageView ivYearPre, ivYearNext;
    private ViewLoading viewLoading;
    private TaskGetData mTaskGetData;
    /**
     * Refilled on each reply, in the reverse of the reply array's order, and passed to each new
     * chart.
     */
    LinkedList<StatisticsMessage> listData = new LinkedList<StatisticsMessage>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
        time = new Time();
        time.setToNow();
        thisYear = time.year;
        activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);// 透明边缘

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable
            ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.wallet_income_statics2, null);
        layout = (LinearLayout) parent.findViewById(R.id.layout);
        tvYear = (TextView) parent.findViewById(R.id.tv_year);
        tvYear.setText("" + thisYear);
        ivYearPre = (ImageView) parent.findViewById(R.id.iv_year_pre);
        ivYearPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-decrement, so the label and the request both use the new year.
                tvYear.setText("" + (--thisYear));

                if (mTaskGetData != null) {
                    mTaskGetData.cancel(true);
                    mTaskGetData = null;
                }
                mTaskGetData = new TaskGetData();
                mTaskGetData.execute(thisYear);
                // Stepping back from the current year shows the forward arrow again.
                if (time.year > thisYear) {
                    ivYearNext.setVisibility(View.VISIBLE);
                }
            }
        });
        ivYearNext = (ImageView) parent.findViewById(R.id.iv_year_next);
        // Hidden while the year shown is the current one; a rebuilt view keeps the year chosen.
        ivYearNext.setVisibility(time.year > thisYear ? View.VISIBLE : View.GONE);
        // findViewById on a view matches the view's own id first, so the listener is set on
        // ivYearNext itself.
        ivYearNext.findViewById(R.id.iv_year_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvYear.setText("" + (++thisYear));

                if (mTaskGetData != null) {
                    mTaskGetData.cancel(true);
                    mTaskGetData = null;
                }
                mTaskGetData = new TaskGetData();
                mTaskGetData.execute(thisYear);
                // Reaching the current year hides the forward arrow, so no later year can be
                // requested.
                if (time.year == thisYear) {
                    ivYearNext.setVisibility(View.GONE);
                }
            }
        });
        viewLoading = (ViewLoading) parent.findViewById(R.id.view_loading);
        // Cancels a request left from an earlier view, so only one reply builds a chart.
        if (mTaskGetData != null) {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
        mTaskGetData = new TaskGetData();
        mTaskGetData.execute(thisYear);
        return parent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTaskGetData != null) {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
    }

    private class TaskGetData extends AsyncTask<Integer, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Integer... params) {
            publishProgress(1);
            String driverId = activity.prefs.getString("driver_unique_code", "");
            // The year in the request is read from the thisYear field as the background thread
            // runs.
            String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=GetYearIncome&driverID=" + driverId + "&yearTime=" + thisYear;
            return Utils.doHttpsGet(activity, url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            viewLoading.showLoading();
            // Both arrows stay disabled until a task's onPostExecute enables them again, so the
            // year cannot change mid-request.
            ivYearPre.setEnabled(false);
            ivYearNext.setEnabled(false);

        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Enabled before the reply is inspected, so every outcome leaves them usable; this
            // does not change a hidden arrow's visibility.
            ivYearPre.setEnabled(true);
            ivYearNext.setEnabled(true);
            String resultCode = null;
            try {
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Failures show a message in the loading view instead of a toast; an earlier chart is
            // not removed.
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                viewLoading.showNoResult("服务器出错");
            } else if (TextUtils.equals(resultCode, "network_error")) {
                viewLoading.showNoResult("网络出错");
            } else if (TextUtils.equals(resultCode, "OK")) {
                try {
                    JSONObject msg = result.getJSONObject("Msg");
                    JSONArray arr = msg.getJSONArray("TimeOrderList");
                    listData.clear();
                    // Iterates from last to first, so listData holds the reply's entries in
                    // reverse order.
                    for (int index = arr.length() - 1; index >= 0; index--) {
                        JSONObject obj = arr.getJSONObject(index);
                        String time = obj.getString("StaticTime");
                        double value = obj.getDouble("PayTotal");
                        String valueStr;
                        DecimalFormat df = new DecimalFormat("0.0");
                        // Zero shows as "0"; other values get one decimal, so 12.34 becomes "12.3"
                        // and 5 becomes "5.0".
                        if (value == 0) {
                            valueStr = "0";
                        } else {
                            valueStr = df.format(value);
                        }
                        log("time =" + time + ",valueStr===" + valueStr);
                        listData.add(new StatisticsMessage(time, valueStr));
                    }
                    try {
                        // The chart is expected to be layout's second child. An earlier
                        // ViewGraphical there is removed so each reply leaves one chart.
                        // getChildAt returns null when there are fewer children, and instanceof
                        // then fails.
                        View viewGraphical = layout.getChildAt(1);
                        if (viewGraphical instanceof ViewGraphical) {
                            layout.removeView(viewGraphical);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A new chart is built for each reply and appended at the end of layout.
                    ViewGraphical view = new ViewGraphical(activity, null, "（月）", listData);
                    view.getHolder().setFormat(PixelFormat.TRANSPARENT);// 透明边缘
                    layout.addView(view);
                    viewLoading.hide();
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewLoading.showNoResult("服务器出错");
                }


            } else {
                // Any other result code is shown inside the message text.
                viewLoading.showNoResult("获取失败（" + resultCode + "）");
            }
        }

    }

    private void log(String string) {
        Log.d(getClass().getSimpleName(), string);
    }
}
