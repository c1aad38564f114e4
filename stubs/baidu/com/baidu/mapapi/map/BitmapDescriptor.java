// Stand-in for the Baidu SDK class BitmapDescriptor: here only the drawable resource id of a
// marker image. This is not the SDK.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in accessor: the drawable resource id. */
    public int getResourceId() {
        return resourceId;
    }
}
