// Stand-in for the Baidu SDK class MapStatusUpdateFactory: makes the stand-in MapStatusUpdates.
// This is not the SDK.
package com.baidu.mapapi.map;

public final class MapStatusUpdateFactory {

    private MapStatusUpdateFactory() {
    }

    public static MapStatusUpdate zoomTo(float zoom) {
        return new MapStatusUpdate(null, zoom);
    }

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return status == null ? null : new MapStatusUpdate(status, status.zoom);
    }
}
