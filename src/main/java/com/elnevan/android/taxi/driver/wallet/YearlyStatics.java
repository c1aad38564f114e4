/*
 * Fetches a driver's income totals for all years in the background and draws them as a chart.
 * onCreate caches the host activity, whose prefs supply the driver code. onCreateView inflates the
 * views and then starts the task, because onPostExecute writes into those views. Each returned
 * entry becomes a StatisticsMessage, and the list feeds a ViewGraphical added to the layout.
 * Errors show a no-result message on the loading view instead.
 */
package com.elnevan.android.taxi.driver.wallet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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

/**
 * Display the statics
 */
public class YearlyStatics extends Fragment{

	private ActivityMain activity;
	private LinearLayout layout;
	private ViewLoading viewLoading;
	private ViewGraphical view;
	/**
	 * Cleared before each fill, so a rerun replaces the entries rather than appending to them.
	 */
	LinkedList<StatisticsMessage> listData = new LinkedList<>();
	private TaskGetData mTaskGetData ;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		activity = (ActivityMain) getActivity();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wallet_income_statics2, null);
        layout = (LinearLayout) view.findViewById(R.id.layout);
        viewLoading = (ViewLoading) view.findViewById(R.id.view_loading);
        view.findViewById(R.id.layout_year).setVisibility(View.GONE);
        // 执行异步任务
        if(mTaskGetData != null){
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
        mTaskGetData = new TaskGetData();
        mTaskGetData.execute();
        return  view;
    }

	@Override
	public void onDestroy(){

		super.onDestroy();

		// cancel(true) makes AsyncTask skip onPostExecute, so a late result never touches the
		// views after destroy.
		if(mTaskGetData != null) {
			mTaskGetData.cancel(true);
			mTaskGetData = null;
		}
	}

	/** 异步任务 **/
	private class TaskGetData extends AsyncTask<Void, Integer, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Runs onProgressUpdate on the UI thread, which shows the loading view while the
			// request runs.
			publishProgress( 1 );

			// Falls back to an empty string, which is still sent as the driverID parameter.
			String driverId = activity.prefs.getString("driver_unique_code", "");
			String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=GetYearIncome&driverID="+driverId+"&yearTime=ALL";
			return Utils.doHttpsGet(activity, url);
		}

		protected void onProgressUpdate(Integer... values)
			{ viewLoading.showLoading(); }

		@Override
		protected void onPostExecute(JSONObject result)
		{
			String resultCode = null;
			// If "Result" is missing, getString throws and resultCode stays null, which the next
			// check treats as a server error.
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) { e.printStackTrace(); }

			if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")){
				viewLoading.showNoResult("服务器出错");
				return;
			}
			if (TextUtils.equals(resultCode, "network_error")) {
				viewLoading.showNoResult("网络出错");
			} else if (TextUtils.equals(resultCode, "OK")) {

				try {
                    JSONObject msg = result.getJSONObject("Msg");
                    JSONArray arr = msg.getJSONArray("TimeOrderList");
                    listData.clear();
                    for(int i=0;i<arr.length();i++){
                        JSONObject obj = arr.getJSONObject(i);
                        String StaticTime = obj.getString("StaticTime");
                        double PayTotal = obj.getDouble("PayTotal");

                        // "0.0" keeps one decimal, so 1234.56 becomes "1234.6"; zero is written as
                        // "0" instead of "0.0".
                        DecimalFormat decimalFormat=new DecimalFormat("0.0");
                        String PayTotalStr = PayTotal==0 ? "0":decimalFormat.format(PayTotal);
                        listData.add(new StatisticsMessage(StaticTime,PayTotalStr));

                    }
					viewLoading.hide();
					// Each successful load adds a new chart to the layout.
					ViewGraphical view = new ViewGraphical(activity, null, "（年）", listData);
					layout.addView(view);
				} catch (JSONException e) {
					e.printStackTrace();
					// A missing field in any entry drops the whole result, even if listData is
					// already partly filled.
					viewLoading.showNoResult("服务器出错");
				}

			} else {
				// Any other result code is shown inside the message.
				viewLoading.showNoResult("获取失败（"+resultCode+"）");
			}

		}
	}
}
