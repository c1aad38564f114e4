// Stand-in for the Baidu SDK class BaiduNaviManager. There is no navigation engine here:
// initEngine() reports a started engine and a passed key check at once, and launchNavigator()
// hands the two ends to the app in a Bundle (keys start_latitude, start_longitude,
// end_latitude, end_longitude as double; start_name, end_name as String) through
// onJumpToNavigator, for the app's own navigator screen. This is not the SDK.
package com.baidu.navisdk;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;

public class BaiduNaviManager {

    public interface OnStartNavigationListener {
        void onJumpToNavigator(Bundle configParams);

        void onJumpToDownloader();
    }

    private static final BaiduNaviManager INSTANCE = new BaiduNaviManager();

    private BaiduNaviManager() {
    }

    public static BaiduNaviManager getInstance() {
        return INSTANCE;
    }

    public void initEngine(Activity activity, String sdcardDir,
            BNaviEngineManager.NaviEngineInitListener initListener, LBSAuthManagerListener authListener) {
        if (initListener != null) {
            initListener.engineInitStart();
            initListener.engineInitSuccess();
        }
        if (authListener != null) {
            authListener.onAuthResult(0, "");
        }
    }

    public void launchNavigator(Activity activity, BNaviPoint start, BNaviPoint end, int routePlanMode,
            boolean realGps, int strategy, OnStartNavigationListener listener) {
        if (start == null || end == null || listener == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putDouble("start_latitude", start.getLatitude());
        bundle.putDouble("start_longitude", start.getLongitude());
        bundle.putDouble("end_latitude", end.getLatitude());
        bundle.putDouble("end_longitude", end.getLongitude());
        bundle.putString("start_name", start.getName());
        bundle.putString("end_name", end.getName());
        listener.onJumpToNavigator(bundle);
    }
}
