// Stand-in for the Baidu SDK class LocationClient. There is no GPS here: the position it
// reports is the one set with the stand-in-only setStandInPosition(...) (by the start command
// or a test). start() and requestLocation() post one BDLocation to every registered listener
// on the main looper: a GPS fix at that position (radius 10 m), or, with no position set, a
// failed fix whose locType is 0. This is not the SDK.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private static final Object LOCK = new Object();
    private static boolean sHasPosition;
    private static double sLatitude;
    private static double sLongitude;

    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationClientOption option;
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    /** Stand-in only: the position the "GPS" reports from now on. */
    public static void setStandInPosition(double latitude, double longitude) {
        synchronized (LOCK) {
            sLatitude = latitude;
            sLongitude = longitude;
            sHasPosition = true;
        }
    }

    /** Stand-in only: the "GPS" has no fix from now on. */
    public static void clearStandInPosition() {
        synchronized (LOCK) {
            sHasPosition = false;
        }
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
        deliverFix();
    }

    public void stop() {
        started = false;
    }

    public void requestLocation() {
        if (started) {
            deliverFix();
        }
    }

    private void deliverFix() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(currentFix());
                }
            }
        });
    }

    private static BDLocation currentFix() {
        BDLocation location = new BDLocation();
        synchronized (LOCK) {
            if (sHasPosition) {
                location.setLatitude(sLatitude);
                location.setLongitude(sLongitude);
                location.setRadius(10f);
                location.setLocType(BDLocation.TypeGpsLocation);
            } else {
                location.setLocType(0);
            }
        }
        return location;
    }
}
