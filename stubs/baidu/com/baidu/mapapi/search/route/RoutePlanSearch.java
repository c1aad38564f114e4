// Stand-in for the Baidu SDK class RoutePlanSearch. drivingSearch() answers with one straight
// DrivingRouteLine between the two points (length by the haversine formula), posted to the
// listener on the main looper; a request missing an end gets RESULT_NOT_FOUND. This is not
// the SDK.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult.ERRORNO;

import java.util.Collections;

public class RoutePlanSearch {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;
    private boolean destroyed;

    private RoutePlanSearch() {
    }

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        if (destroyed || option == null) {
            return false;
        }
        final DrivingRouteResult result;
        if (option.from == null || option.from.getLocation() == null
                || option.to == null || option.to.getLocation() == null) {
            result = new DrivingRouteResult(ERRORNO.RESULT_NOT_FOUND, null);
        } else {
            DrivingRouteLine line = new DrivingRouteLine(option.from.getLocation(), option.to.getLocation());
            result = new DrivingRouteResult(ERRORNO.NO_ERROR, Collections.singletonList(line));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetDrivingRouteResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
