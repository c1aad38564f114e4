// Stand-in for the Baidu SDK class PlanNode: one end of a route request, given by a point.
// This is not the SDK.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

public class PlanNode {

    private final LatLng location;

    private PlanNode(LatLng location) {
        this.location = location;
    }

    public static PlanNode withLocation(LatLng location) {
        return new PlanNode(location);
    }

    /** The point of this node. */
    public LatLng getLocation() {
        return location;
    }
}
