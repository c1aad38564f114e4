// Stand-in for the Baidu SDK class BDLocation: one position fix, as the stand-in
// LocationClient reports it (or as the app fills it itself). This is not the SDK.
package com.baidu.location;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private double latitude;
    private double longitude;
    private float radius;
    private int locType;

    public BDLocation() {
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return radius;
    }

    public int getLocType() {
        return locType;
    }

    // Filled by LocationClient only.
    void setRadius(float radius) {
        this.radius = radius;
    }

    void setLocType(int locType) {
        this.locType = locType;
    }
}
