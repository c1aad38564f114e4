// Stand-in for the Baidu SDK class BitmapDescriptorFactory: wraps a drawable resource id in a
// stand-in BitmapDescriptor. This is not the SDK.
package com.baidu.mapapi.map;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
