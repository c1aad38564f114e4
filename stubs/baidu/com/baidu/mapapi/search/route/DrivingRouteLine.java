// Stand-in for the Baidu SDK class DrivingRouteLine: here a straight line between the two
// ends of the request, with its length in metres. This is not the SDK.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceTable;

public class DrivingRouteLine {

    private final LatLng start;
    private final LatLng end;

    DrivingRouteLine(LatLng start, LatLng end) {
        this.start = start;
        this.end = end;
    }

    /** Stand-in accessor: where the line starts. */
    public LatLng getStart() {
        return start;
    }

    /** Stand-in accessor: where the line ends. */
    public LatLng getEnd() {
        return end;
    }

    /** Straight-line (great-circle) length in metres. */
    public int getDistance() {
        return (int) Math.round(PlaceTable.distanceMetres(start.latitude, start.longitude,
                end.latitude, end.longitude));
    }
}
