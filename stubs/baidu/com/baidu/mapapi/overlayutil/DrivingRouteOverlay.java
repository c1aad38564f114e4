// Stand-in for the Baidu demo helper class DrivingRouteOverlay: puts one DrivingRouteLine on a
// stand-in BaiduMap and centres the map on it. This is not the SDK.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

public class DrivingRouteOverlay {

    private final BaiduMap map;
    private DrivingRouteLine line;

    public DrivingRouteOverlay(BaiduMap map) {
        this.map = map;
    }

    public void setData(DrivingRouteLine line) {
        this.line = line;
    }

    public void addToMap() {
        if (map != null && line != null) {
            map.addRouteLine(line);
        }
    }

    /** Centres the map on the middle of the line, keeping the zoom. */
    public void zoomToSpan() {
        if (map == null || line == null) {
            return;
        }
        LatLng middle = new LatLng((line.getStart().latitude + line.getEnd().latitude) / 2,
                (line.getStart().longitude + line.getEnd().longitude) / 2);
        MapStatus status = new MapStatus.Builder().zoom(map.getMapStatus().zoom).target(middle).build();
        map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(status));
    }
}
