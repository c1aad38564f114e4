// Stand-in for the Baidu SDK interface OnGetRoutePlanResultListener: receives the stand-in
// RoutePlanSearch's results on the main thread. This is not the SDK.
package com.baidu.mapapi.search.route;

public interface OnGetRoutePlanResultListener {

    void onGetWalkingRouteResult(WalkingRouteResult result);

    void onGetTransitRouteResult(TransitRouteResult result);

    void onGetDrivingRouteResult(DrivingRouteResult result);
}
