/*
 * Lists the status of eight in-car devices, each as a name and a coloured status text.
 * refreshStatus rebuilds listNotice and notifies MyAdapter. It needs the adapter created in
 * onCreateView, which calls it once. In the shown code every entry gets the not-connected text in
 * colorError.
 */
package com.elnevan.android.taxi.driver.user_center;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;

import java.util.ArrayList;

/**
 * 设备状态信息界面
 */
public class CarDeviceStatus extends Fragment {

    private ActivityMain activity;
    private String plateNumber, deviceNumber;
    private String serverIP, serverPort;
    private String dialAccount, dialPwd;

    public ListView listView;
    public MyAdapter adapter;
    public ArrayList<Notice> listNotice = new ArrayList<>();
    /**
     * Status text colours as ARGB ints from Color.parseColor; a six-digit string gives a fully
     * opaque colour.
     */
    public int colorOK = Color.parseColor("#ffffff");
    public int colorError = Color.parseColor("#ffba00");

    public CarDeviceStatus() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
    }

    /**
     * Clears and refills the list on each call, so repeated calls never duplicate rows; the
     * adapter must already exist.
     */
    public void refreshStatus() {
        listNotice.clear();
        listNotice.add(new Notice("GPRS", "未连接", colorError));
        listNotice.add(new Notice("顶灯", "未连接", colorError));
        listNotice.add(new Notice("SD卡", "未连接", colorError));
        listNotice.add(new Notice("摄像头", "未连接", colorError));
        listNotice.add(new Notice("计价器", "未连接", colorError));
        listNotice.add(new Notice("GPS", "未连接", colorError));
        listNotice.add(new Notice("ID卡刷卡器", "未连接", colorError));
        listNotice.add(new Notice("服务评价器", "未连接", colorError));
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview, container, false);
        View tvHint = view.findViewById(R.id.tv_hint);
        tvHint.setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.listview);
        adapter = new MyAdapter(getActivity());
        listView.setAdapter(adapter);
        refreshStatus();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * One status row: device name, status text and the colour to draw it in.
     */
    class Notice {
        public String name, status;
        public int color;

        public Notice(String name, String status, int color) {
            this.name = name;
            this.status = status;
            this.color = color;
        }
    }

    static class ViewHolder {
        public TextView tvName;
        public TextView tvStatus;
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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_car_device_status, parent, false);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Notice notice = listNotice.get(position);
            holder.tvName.setText(notice.name);
            // Colour is set on every bind, because a recycled row would otherwise keep the colour
            // of the row it showed before.
            holder.tvStatus.setTextColor(notice.color);
            holder.tvStatus.setText(notice.status);
            return convertView;
        }

    }

}
