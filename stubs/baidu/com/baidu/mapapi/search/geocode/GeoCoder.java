// Stand-in for the Baidu SDK class GeoCoder. It answers from the stand-in PlaceTable:
// geocode() finds the row of the city named by the address, reverseGeoCode() the row nearest
// to the point; results are posted to the listener on the main looper. This is not the SDK.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.SearchResult.ERRORNO;

/**
 * Answers geocode and reverse geocode requests by looking up the small PlaceTable and posting the
 * result through a main-looper Handler, with no network call, whereas the SDK's GeoCoder asks
 * Baidu's online service.
 */
public class GeoCoder {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean geocode(GeoCodeOption option) {
        if (destroyed || option == null) {
            return false;
        }
        PlaceTable.Place place = PlaceTable.find(option.city, option.address);
        final GeoCodeResult result = place == null
                ? new GeoCodeResult(ERRORNO.RESULT_NOT_FOUND, null)
                : new GeoCodeResult(ERRORNO.NO_ERROR, new LatLng(place.latitude, place.longitude));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (destroyed || option == null || option.location == null) {
            return false;
        }
        LatLng point = option.location;
        PlaceTable.Place place = (point.latitude == 0 && point.longitude == 0)
                ? null : PlaceTable.nearest(point.latitude, point.longitude);
        final ReverseGeoCodeResult result;
        if (place == null) {
            result = new ReverseGeoCodeResult(ERRORNO.RESULT_NOT_FOUND, null);
        } else {
            // Only the city is filled in here; the SDK's AddressComponent also carries province,
            // district, street and more.
            ReverseGeoCodeResult.AddressComponent address = new ReverseGeoCodeResult.AddressComponent();
            address.city = place.city;
            result = new ReverseGeoCodeResult(ERRORNO.NO_ERROR, address);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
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
