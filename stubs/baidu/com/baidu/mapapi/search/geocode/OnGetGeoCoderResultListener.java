// Stand-in for the Baidu SDK interface OnGetGeoCoderResultListener: receives the stand-in
// GeoCoder's results on the main thread. This is not the SDK.
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {

    void onGetGeoCodeResult(GeoCodeResult result);

    void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
