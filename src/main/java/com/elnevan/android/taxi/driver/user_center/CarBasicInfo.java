/*
 * Shows vehicle settings from shared prefs as a list of labelled edit rows, in one of two modes.
 * setListBeforeChkPwd, run when the view is created, lists only plate and device number, both
 * read-only. setListAfterChkPwd lists six rows, with every row after the plate editable and tagged
 * with its prefs key. Both reload values via getPrefs, rebuild listNotice and notify MyAdapter, so
 * they need onCreateView to have created the adapter. Text typed into a row is copied back into
 * that row's Notice, so listNotice holds the current edits.
 */
package com.elnevan.android.taxi.driver.user_center;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.ViewEditText;

import java.util.ArrayList;

/**
 * 车辆信息管理界面
 */
public class CarBasicInfo extends Fragment {

    private ActivityMain activity;
    private String plateNumber, deviceNumber;
    private String serverIP, serverPort;
    private String dialAccount, dialPwd;

    public ListView listView;
    public MyAdapter adapter;
    public ArrayList<Notice> listNotice = new ArrayList<>();

    public CarBasicInfo() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
    }

    /**
     * Missing keys read as empty strings, so a row for an unset value shows an empty field.
     */
    private void getPrefs() {
        plateNumber = activity.prefs.getString("register_plate_number", "");
        deviceNumber = activity.prefs.getString("car_settings_device_number", "");
        serverIP = activity.prefs.getString("car_settings_server_ip", "");
        serverPort = activity.prefs.getString("car_settings_server_port", "");
        dialAccount = activity.prefs.getString("car_settings_dial_account", "");
        dialPwd = activity.prefs.getString("car_settings_dial_pwd", "");
    }

    /**
     * Two rows, neither editable and both with an empty prefs key.
     */
    public void setListBeforeChkPwd() {
        getPrefs();
        listNotice.clear();
        listNotice.add(new Notice("车牌号", plateNumber, false, ""));
        listNotice.add(new Notice("车机号", deviceNumber, false, ""));
        adapter.notifyDataSetChanged();
    }

    /**
     * Each editable row carries the prefs key its value came from, which getView sets as the edit
     * field's tag; the plate stays read-only.
     */
    public void setListAfterChkPwd() {
        getPrefs();
        listNotice.clear();
        listNotice.add(new Notice("车牌号", plateNumber, false, ""));
        listNotice.add(new Notice("车机号", deviceNumber, true, "car_settings_device_number"));
        listNotice.add(new Notice("服务器IP", serverIP, true, "car_settings_server_ip"));
        listNotice.add(new Notice("服务器端口", serverPort, true, "car_settings_server_port"));
        listNotice.add(new Notice("拨号账号", dialAccount, true, "car_settings_dial_account"));
        listNotice.add(new Notice("拨号密码", dialPwd, true, "car_settings_dial_pwd"));
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview, null);
        View tvHint = view.findViewById(R.id.tv_hint);
        tvHint.setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.listview);
        adapter = new MyAdapter(getActivity());
        listView.setAdapter(adapter);
        setListBeforeChkPwd();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * One list row: label, current text, whether it may be edited and the prefs key of its value.
     */
    class Notice {
        public String name, prefsName, value;
        public boolean enabled;

        public Notice(String name, String value, boolean enabled, String prefsName) {
            this.name = name;
            this.value = value;
            this.enabled = enabled;
            this.prefsName = prefsName;
        }
    }

    static class ViewHolder {
        public TextView tvName;
        public ViewEditText etValue;
        /**
         * Row currently bound to this recycled view; the text watcher writes into it.
         */
        public Notice notice;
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
                convertView = mInflater.inflate(R.layout.item_car_basic_info, parent, false);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.etValue = (ViewEditText) convertView.findViewById(R.id.et_value);
                final ViewHolder typed = holder;
                // What is typed stays in the row's Notice, so it outlives the row scrolling away.
                holder.etValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (typed.notice != null) {
                            typed.notice.value = s.toString();
                        }
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // 完整列表的最后一项（拨号密码）隐藏输入内容
            if (listNotice.size() > 2 && position == listNotice.size() - 1) {
                holder.etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                holder.etValue.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            Notice notice = listNotice.get(position);
            holder.tvName.setText(notice.name);
            holder.etValue.setTag(notice.prefsName);
            // The Notice is assigned before setText because setText fires the watcher; in the
            // other order, the watcher would copy this row's text into the Notice of the row this
            // view showed before.
            holder.notice = notice;
            holder.etValue.setText(notice.value);
            // Enabled state is reset on each bind, since a recycled view may come from a row with
            // the other setting.
            holder.etValue.setEnabled(notice.enabled);
            return convertView;
        }

    }

}
