/*
 * Shows a driver's income entries in a list, with a title bar carrying the day's fee total above
 * the first entry of each day. onCreateView attaches MyAdapter and starts a TaskGetData request.
 * The task's onPostExecute fills listNotice from the reply's IncomeList, then rebuilds
 * listDayTotal by summing runs of consecutive entries that share a day of year. MyAdapter reads
 * both lists on the UI thread and finds each row's day total through getDayTotal. A pending task
 * is cancelled before a new one starts, and again in onDestroy.
 */
package com.elnevan.android.taxi.driver.wallet;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewLoading;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomeDetails extends Fragment {
    /**
     * Cast from getActivity() in onCreate; the task reads the driver code from its prefs and
     * passes it to the HTTP and toast helpers.
     */
    private ActivityMain activity;
    private ViewLoading viewLoading;
    private MyAdapter adapter;
    private TaskGetData mTaskGetData;
    /**
     * Rows in reply order; written only in onPostExecute and read by MyAdapter, both on the UI
     * thread.
     */
    private ArrayList<Notice> listNotice = new ArrayList<Notice>();
    /**
     * One entry per run of same-day rows, rebuilt after each reply that parses.
     */
    private ArrayList<DayTotal> listDayTotal = new ArrayList<DayTotal>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable
            ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.listview, null);
        viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);
        // The shared list layout's hint text is hidden; empty and error states go through
        // viewLoading instead.
        layout.findViewById(R.id.tv_hint).setVisibility(View.GONE);
        ListView listView = (ListView) layout.findViewById(R.id.listview);
        adapter = new MyAdapter(activity);
        listView.setAdapter(adapter);
        // If the view is rebuilt while an earlier request is pending, that request is cancelled,
        // so only one reply updates the lists.
        if (mTaskGetData != null) {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
        mTaskGetData = new TaskGetData();
        mTaskGetData.execute();
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTaskGetData != null) {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
    }

    class MyAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listNotice.size();
        }

        @Override
        public Object getItem(int position) {
            return listNotice.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; every row returns 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through the ViewHolder tag, so every field is set again on each
            // call, including the fee sum reset to "0.00" and the title bar visibility.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_income_details, null);
                holder = new ViewHolder();
                holder.layoutTitleBar = (LinearLayout) convertView.findViewById(R.id.layout_title_bar);
                holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tvMoney = (TextView) convertView.findViewById(R.id.tv_money);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
                holder.tvFeeSum = (TextView) convertView.findViewById(R.id.tv_fee_sum);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Notice notice = listNotice.get(position);
            Notice noticePre = null;
            if (position > 0) {
                noticePre = listNotice.get(position - 1);
            }
            // Time.set(long) takes milliseconds, which is why PayTime is scaled by 1000 when
            // parsed.
            Time time = new Time();
            time.set(notice.time);
            holder.tvTime.setText(time.format("%H:%M"));
            holder.tvDate.setText(time.format("%Y-%m-%d"));
            holder.tvContent.setText(notice.content);
            holder.tvMoney.setText("" + notice.money);
            holder.tvFeeSum.setText("0.00");
            // Day totals are matched only by day of year, so every entry from that day shows the
            // same sum in its title bar.
            DayTotal dayTotal = getDayTotal(time.yearDay);
            if (dayTotal != null) {
                holder.tvFeeSum.setText(Utils.formatMoney(dayTotal.totalOrderFee));
            }
            Time timePre = new Time();
            if (noticePre != null) {
                timePre.set(noticePre.time);
            }
            // The title bar shows on the first row and on each row whose day differs from the row
            // above. For rows on days 40, 40 and 39 it shows on rows 0 and 2 only.
            if (noticePre == null || timePre.yearDay != time.yearDay) {
                holder.layoutTitleBar.setVisibility(View.VISIBLE);
            } else {
                holder.layoutTitleBar.setVisibility(View.GONE);
            }
            return convertView;
        }

    }

    static class ViewHolder {
        public LinearLayout layoutTitleBar;

        public TextView tvContent;
        public TextView tvMoney;
        public TextView tvTime;
        public TextView tvDate;
        public TextView tvFeeSum;
    }

    class Notice {
        public long time;
        public String content;
        public double money;

        public Notice(long time, String content, double money) {
            this.time = time;
            this.content = content;
            this.money = money;
        }
    }

    class DayTotal {
        public int yearDay;
        public int totalOrderCount;
        public double totalOrderFee;

        public DayTotal(int yearDay, int totalOrderCount, double
                totalOrderFee) {
            this.yearDay = yearDay;
            this.totalOrderCount = totalOrderCount;
            this.totalOrderFee = totalOrderFee;
        }
    }

    /**
     * Linear scan that returns the first DayTotal with that day of year, or null; on null the row
     * keeps "0.00".
     */
    private DayTotal getDayTotal(int yearDay) {
        for (DayTotal dayTotal : listDayTotal) {
            if (dayTotal.yearDay == yearDay) {
                return dayTotal;
            }
        }
        return null;
    }

    private int getYearDay(long timeLong) {
        Time time = new Time();
        time.set(timeLong);
        return time.yearDay;
    }

    private class TaskGetData extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            // publishProgress makes onProgressUpdate run on the UI thread, which shows the loading
            // view while the request is in flight.
            publishProgress(1);
            // An empty string is used when no driver code is stored, and it is sent as is.
            String driverId = activity.prefs.getString("driver_unique_code", "");
            int curPage = 0;
            // Requests only the first page (curPage 0), with up to 100 entries.
            String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&module=Driver&action=GetIncomeDetail&driverID=" + driverId + "&pageSize=100&curPage=" + curPage;
            return Utils.doHttpsGet(activity, url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            viewLoading.showLoading();
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            // If the reply has no "Result" key, resultCode stays null, and the empty check below
            // reports a server error.
            String resultCode = null;
            try {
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
                    // optJSONArray returns null when IncomeList is missing or is not an array.
                    // arr.length() then throws, and the catch below reports a server error.
                    JSONArray arr = msg.optJSONArray("IncomeList");
                    // Parsed into a new list first, so a bad reply keeps the earlier rows.
                    ArrayList<Notice> list = new ArrayList<Notice>();
                    for (int index = 0; index < arr.length(); index++) {
                        JSONObject obj = arr.getJSONObject(index);
                        // PayTime is read as seconds and scaled to milliseconds for Time.set.
                        long time = obj.getLong("PayTime") * 1000l;
                        double value = obj.getDouble("PayFair");
                        list.add(new Notice(time, "车费收入", value));
                    }
                    listNotice.clear();
                    listNotice.addAll(list);

                    // Starting at day 0 with a count of 0 is harmless: a first row on day 0 takes
                    // the equal branch and ends with count 1 and its own fee, just as the else
                    // branch would.
                    int lastYearDay = 0;
                    int totalOrderCount = 0;
                    double totalOrderFee = 0;
                    listDayTotal.clear();
                    // Each run is flushed when the day changes and again after the last row. For
                    // days 40, 40, 39 with fees 10, 20, 5, this gives DayTotal(40, 2, 30) and then
                    // DayTotal(39, 1, 5). An empty list adds nothing.
                    for (int i = 0; i < listNotice.size(); i++) {
                        Notice order = listNotice.get(i);
                        int tempYearDay = getYearDay(order.time);
                        if (tempYearDay == lastYearDay) {
                            totalOrderCount++;
                            totalOrderFee += order.money;
                        } else {
                            if (totalOrderCount > 0) {
                                listDayTotal.add(new DayTotal(lastYearDay, totalOrderCount, totalOrderFee));
                            }
                            lastYearDay = tempYearDay;
                            totalOrderCount = 1;
                            totalOrderFee = order.money;
                        }
                        if (i == listNotice.size() - 1) {
                            listDayTotal.add(new DayTotal(lastYearDay, totalOrderCount, totalOrderFee));
                        }
                    }
                    // adapter is set only in onCreateView.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    if (listNotice.size() == 0) {
                        Utils.toast(activity, "暂无数据", Toast.LENGTH_SHORT);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.toastServerError(activity);
                }
            } else {
                // Any other Result value becomes the toast text itself.
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
            // Runs after every branch, so rows left from an earlier load still hide the loading
            // view when this reply failed.
            if (listNotice.size() > 0) {
                viewLoading.hide();
            } else {
                viewLoading.showNoResult("没有您的收入记录");
            }

        }
    }
}
