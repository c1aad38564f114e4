package com.elnevan.android.taxi.driver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.driver_utils.Utils;

import java.util.List;

/**
 * Counts network-unavailable broadcasts in a row in DriverApp. Only the first of a run shows a
 * toast and sends no_network_broadcast. A return to the network after one or more losses sends
 * ok_network_broadcast, and the count resets to 0.
 */
public class ReceiverNetworkStatusChanged extends BroadcastReceiver {
	DriverApp myApp;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		myApp = (DriverApp)context.getApplicationContext();
		if (myApp.isNetworkAvailable()){
			if (myApp.getReceivedNetworkNotAvailableCount() > 0){
				System.out.println("======网络异常，重新上班");
            	myApp.sendBroadcast(new Intent("ok_network_broadcast"));
            }
			myApp.setReceivedNetworkNotAvailableCount(0);
		}else{
			myApp.setReceivedNetworkNotAvailableCount(myApp.getReceivedNetworkNotAvailableCount() + 1);
			ActivityManager am= (ActivityManager) myApp.getSystemService(Context.ACTIVITY_SERVICE);        
	        // Return a list of the tasks that are currently running, 
	        // with the most recent being first and older ones after in order. 
	        // Empty when the app has no task, e.g. when only this receiver started the process.
	        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	        ComponentName cn = tasks.isEmpty() ? null : tasks.get(0).topActivity;
	        System.out.println("=======cn.getPackageName():" + (cn == null ? null : cn.getPackageName()));
	        System.out.println("=======myApp.getPackageName():" + myApp.getPackageName());
	        System.out.println("=======myApp.getReceivedNetworkNotAvailableCount():" + myApp.getReceivedNetworkNotAvailableCount());
	        if (myApp.getReceivedNetworkNotAvailableCount() == 1){
	        	System.out.println("=======您的网络异常，请检查========");
	        	Utils.toast(context, "您的网络异常，请检查！", Toast.LENGTH_SHORT);
	        		
        		myApp.sendBroadcast(new Intent("no_network_broadcast"));
	        }
		}
	}
	
	
}
