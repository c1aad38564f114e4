/*
 * Shows the driver's past withdrawals in a list. onCreateView attaches MyAdapter over listNotice
 * and starts TaskGetData, which makes an HTTPS GET with the driver code; onPostExecute parses
 * "Msg.RechargeList" into Notice objects, sorts them newest first and refreshes the adapter.
 * ViewLoading switches between loading, hidden and no-result states around the request.
 * AccountType turns each record's trade type and bank code into a label and an icon for its row.
 * listNotice is written only in onPostExecute on the UI thread and read by the adapter.
 */
package com.elnevan.android.taxi.driver.wallet;

import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewLoading;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 账单
 */

public class WithdrawalDetails extends Fragment{

    /**
     * Cast in onCreate, before onCreateView builds the adapter and the task that use it.
     */
    private ActivityMain activity;
    private TaskGetData mTaskGetData;

    private ViewLoading viewLoading;

    /**
     * The adapter's data; cleared and refilled only after a reply parses completely.
     */
    private ArrayList<Notice> listNotice = new ArrayList<Notice>();

    private MyAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview,null);
        viewLoading = (ViewLoading) view.findViewById(R.id.view_loading);
        // Hides the hint text that the list layout contains.
        view.findViewById(R.id.tv_hint).setVisibility(View.GONE);
        ListView listView = (ListView) view.findViewById(R.id.listview);

        adapter = new MyAdapter(activity);
        listView.setAdapter(adapter);

        // The view can be created again, for example when the fragment returns from the back
        // stack; any earlier fetch is then cancelled and a fresh one started.
        if(mTaskGetData != null)
        {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }

        mTaskGetData = new TaskGetData();
        mTaskGetData.execute();

        return view;
    }

    /**
     * A cancelled task does not reach onPostExecute, so it no longer touches views after the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mTaskGetData != null)
        {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
    }
    /**
     * Logs at debug level; getView calls it for every row.
     */
    private void log(String msg)
    {
        Log.d(getClass().getSimpleName(),msg);
    }

    /**
     * Caches a row's child views in its tag so that recycled rows skip findViewById.
     */
    static class ViewHolder{
        public TextView tvAccount,tvContent,tvMoney,tvTime;
        public ImageView ivType;
    }

    class MyAdapter extends BaseAdapter{

        LayoutInflater mInflater;

        public MyAdapter(Context context)
        {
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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            log("getView(" + position + "," + convertView + "," + parent + ")");
            ViewHolder viewHolder = null;
            // A new row is inflated and tagged with its holder; a recycled row reuses the holder
            // stored in its tag.
            if(convertView == null)
            {
                convertView = mInflater.inflate(R.layout.item_withdrawal_details,null);
                viewHolder = new ViewHolder();
                viewHolder.tvAccount = (TextView) convertView.findViewById(R.id.tv_account);
                viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.tvMoney = (TextView) convertView.findViewById(R.id.tv_money);
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.ivType = (ImageView) convertView.findViewById(R.id.iv_type);

                convertView.setTag(viewHolder);
            }else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Notice notice = listNotice.get(position);

            // Builds a fresh AccountType for each row to derive its label and icon.
            AccountType accountType = new AccountType(notice.type,notice.bankCode);

            // notice.time is in milliseconds; Time() uses the device's default time zone when
            // formatting.
            Time time = new Time();
            time.set(notice.time);

            viewHolder.tvTime.setText(time.format("%Y-%m-%d日 %H:%M"));
            viewHolder.tvContent.setText("提现到" + accountType.getTypeName());
            viewHolder.tvAccount.setText(notice.account);
            // The double is shown as Java prints it, so 12.5 appears as "12.5", not "12.50".
            viewHolder.tvMoney.setText(notice.money + "");
            viewHolder.ivType.setImageResource(accountType.getDrawableResId());



            return convertView;
        }
    }

    /**
     * Maps a trade type and bank code to an icon and a name.
     */
    class AccountType
    {
        int type;
        int bankCode;

        public AccountType(int type,int bankCode)
        {
            this.type = type;
            this.bankCode = bankCode;
        }

        /**
         * Starts from ic_bank_abc and overrides it only for Alipay, credit card, or the listed
         * bank codes. Example: type 4 with code 2 gives ic_bank_ccb; type 4 with code 4 or 13, or
         * type 0, 2 or 5, keeps ic_bank_abc.
         */
        public int getDrawableResId()
        {

            int id = R.drawable.ic_bank_abc;

            switch(type)
            {
                case TYPE_ALI_PAY:
                {
                    id = R.drawable.ic_bank_alipay;
                }
                break;

                case TYPE_CREDIT_CARD:
                {
                    id = R.drawable.ic_bank_credit;
                }
                break;

                case TYPE_BANK:
                {
                    switch (bankCode) {
                        case 1: {
                            id = R.drawable.ic_bank_icbc;
                        }
                        break;

                        case 2: {
                            id = R.drawable.ic_bank_ccb;
                        }
                        break;

                        case 3: {
                            id = R.drawable.ic_bank_cb;
                        }
                        break;

                        case 5: {
                            id = R.drawable.ic_bank_jiaotong;
                        }
                        break;

                        case 6: {
                            id = R.drawable.ic_bank_zhaohang;
                        }
                        break;

                        // Codes 7 through 12 all share one icon.
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12: {
                            id = R.drawable.ic_bank_pingan;
                        }
                        break;
                    }
                }
                break;
                default: break;
            }
            return id;
        }

        /**
         * 打车钱包
         */
        public static final int TYPE_TAXI_WALLET = 0;
        /**
         * 支付宝
         */
        public static final int TYPE_ALI_PAY = 1;
        /**
         * 微信
         */
        public static final int TYPE_WE_CHAT = 2;
        /**
         * 信用卡
         */
        public static final int TYPE_CREDIT_CARD = 3;
        /**
         * 银行卡
         */
        public static final int TYPE_BANK = 4;
        /**
         * 其他
         */
        public static final int TYPE_OTHERS = 5;

        /**
         * Unknown types, such as 9, get the same label as TYPE_OTHERS.
         */
        public String getTypeName()
        {
            switch (type){
                case TYPE_TAXI_WALLET: return "打车钱包";
                case TYPE_ALI_PAY: return "支付宝";
                case TYPE_WE_CHAT: return "微信";
                case TYPE_CREDIT_CARD: return "信用卡";
                case TYPE_BANK: return "银行卡";
                case TYPE_OTHERS: return "其他";
                default: return "其他";
            }
        }
    }

    /**
     * One parsed record: time in milliseconds, type and bankCode as sent by the server, account
     * text and amount.
     */
    class Notice
    {
        public long time;
        public int type;
        public int bankCode;
        public String account;
        public double money;

        public Notice(long time,int type,int bankCode,String account,double money)
        {
            this.time = time;
            this.type = type;
            this.bankCode = bankCode;
            this.account = account;
            this.money = money;
        }
    }

    /**
     * Loads the withdrawal records and fills listNotice on the UI thread.
     */
    private class TaskGetData extends AsyncTask<Void,Integer,JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Shows the loading state on the UI thread through onProgressUpdate.
            publishProgress(1);
            String driverId = activity.prefs.getString("driver_unique_code","");
            String url = "https://203.0.113.10:8065/BKingAPI.ashx?__from=android&" +
                    "module=Driver&action=GetRechargeDetail" +
                    "&driverID=" + driverId;
            return Utils.doHttpsGet(activity,url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            viewLoading.showLoading();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            String resultCode = null;

            try {
                // A missing "Result" key leaves resultCode null, which is treated as a server
                // error.
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode,"server_error"))
            {
                Utils.toastServerError(activity);
            }else if(TextUtils.equals(resultCode,"network_error"))
            {
                Utils.toastNetworkError(activity);

            }else if(TextUtils.equals(resultCode,"OK"))
            {
                try
                {
                    // A missing "Msg" throws here; a missing "RechargeList" leaves arr null, so
                    // arr.length() throws. Both are caught below and show the server-error toast.
                    JSONObject objMsg = result.getJSONObject("Msg");
                    JSONArray arr = objMsg.optJSONArray("RechargeList");

                    // The entries are parsed into a new list and replace the shown ones only when
                    // all of them parse, so a bad reply keeps the earlier rows.
                    ArrayList<Notice> list = new ArrayList<Notice>();
                    // Reads the array backwards; the order does not matter because the list is
                    // sorted afterwards.
                    for(int index = arr.length() - 1;index >= 0;index--)
                    {
                        JSONObject obj = arr.getJSONObject(index);
                        // TradeTime is read as seconds and multiplied by 1000 to get milliseconds,
                        // so 1500000000 becomes 1500000000000.
                        long time = obj.getLong("TradeTime") * 1000;
                        int tradeType = obj.getInt("TradeType");
                        int bankCode = obj.getInt("BankCode");
                        double value = obj.getDouble("TradeFair");
                        String account = obj.getString("TradeAccount");

                        list.add(new Notice(time,tradeType,bankCode,account,value));
                    }
                    listNotice.clear();
                    listNotice.addAll(list);

                    // newest first
                    Collections.sort(listNotice, new Comparator<Notice>() {
                        @Override
                        public int compare(Notice lhs, Notice rhs) {
                            // Puts larger times first and compares the values instead of
                            // subtracting them, so the long difference is never narrowed to an
                            // int.
                            return rhs.time < lhs.time ? -1 : (rhs.time == lhs.time ? 0 : 1);
                        }
                    });

                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                    }

                    // An "OK" reply with no entries adds a short toast on top of the no-result
                    // view.
                    if(listNotice.size() == 0)
                    {
                        Utils.toast(activity,"暂无数据",Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.toastServerError(activity);
                }
            }else
            {
                // Unknown result codes are shown verbatim.
                Utils.toast(activity,resultCode,Toast.LENGTH_LONG);
            }

            // Runs after every outcome: rows kept from an earlier load hide the loader even when
            // this request failed, while an empty list shows the no-result message.
            if(listNotice.size() > 0)
            {
                viewLoading.hide();
            }else
            {
                viewLoading.showNoResult("没有您的提现记录");
            }
        }
    }
}
