// Stand-in for the Baidu SDK class LatLng: a latitude/longitude pair in degrees.
// This is not the SDK.
package com.baidu.mapapi.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
