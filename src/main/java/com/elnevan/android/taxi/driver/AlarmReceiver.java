/*
 * Turns a fired alarm into an app-local broadcast and carries over the appointment order id.
 */
package com.elnevan.android.taxi.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 预约单提醒闹钟：把 Utils.setAlarmTime 设定的闹钟转为 action_appointment_alarm 广播，由 ActivityMain 提示司机
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent alert = new Intent("action_appointment_alarm");
		// A missing extra is forwarded as 0. setPackage keeps the broadcast inside this app.
		alert.putExtra("appointment_order_id", intent.getIntExtra("appointment_order_id", 0));
		alert.setPackage(context.getPackageName());
		context.sendBroadcast(alert);
	}
}
