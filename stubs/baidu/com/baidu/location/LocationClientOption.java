// Stand-in for the Baidu SDK class LocationClientOption: only keeps the settings the app
// makes; the stand-in LocationClient reports the same fix whatever they are. This is not the SDK.
package com.baidu.location;

public class LocationClientOption {

    boolean openGps;
    String coorType;
    String prodName;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }
}
