// Stand-in for the Baidu SDK class MapStatusUpdate: a change of the map's centre and/or zoom,
// applied by BaiduMap.animateMapStatus (at once, without animation). This is not the SDK.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {

    private final MapStatus status; // whole new status, or null for a zoom-only change
    private final float zoom;

    MapStatusUpdate(MapStatus status, float zoom) {
        this.status = status;
        this.zoom = zoom;
    }

    /** The status after this change; a missing target keeps the current one. */
    MapStatus applyTo(MapStatus current) {
        if (status == null) {
            return new MapStatus(current.target, zoom);
        }
        return new MapStatus(status.target != null ? status.target : current.target, status.zoom);
    }
}
