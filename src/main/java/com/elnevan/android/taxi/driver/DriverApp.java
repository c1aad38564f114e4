/*
 * Sets up process-wide state at startup by installing the ExceptionHandler singleton and
 * initializing the Baidu map SDK with the application context, and offers a connectivity check
 * plus a counter that other code reads and writes.
 */
package com.elnevan.android.taxi.driver;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.mapapi.SDKInitializer;

public class DriverApp extends Application {

	/**
	 * Only stored here; this class changes it just through its setter.
	 */
	private int receivedNetworkNotAvailableCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		ExceptionHandler.getInstance().init(getApplicationContext());
		//在使用 SDK 各组件之前初始化 context 信息，传入 ApplicationContext
		SDKInitializer.initialize(getApplicationContext());
	}

	public boolean isNetworkAvailable(){

		ConnectivityManager manger = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network yields false; otherwise the result is whether it reports connected.
		NetworkInfo ninfo = manger.getActiveNetworkInfo();
		if(ninfo != null){
			return ninfo.isConnected();
		}
		return false;
	}

	public int getReceivedNetworkNotAvailableCount() {
		return receivedNetworkNotAvailableCount;
	}

	public void setReceivedNetworkNotAvailableCount(
			int receivedNetworkNotAvailableCount) {
		this.receivedNetworkNotAvailableCount = receivedNetworkNotAvailableCount;
	}


}
