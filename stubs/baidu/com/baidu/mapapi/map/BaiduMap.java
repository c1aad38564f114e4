// Stand-in for the Baidu SDK class BaiduMap: the state of one stand-in MapView (centre and
// zoom, own position and its display settings, route lines put on it). Every change redraws
// the view. This is not the SDK.
package com.baidu.mapapi.map;

import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {

    static final float DEFAULT_ZOOM = 12f;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<DrivingRouteLine> routeLines = new ArrayList<>();
    private MapStatus mapStatus = new MapStatus(null, DEFAULT_ZOOM);
    private MyLocationData myLocationData;
    private MyLocationConfiguration locationConfiguration =
            new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
    private boolean myLocationEnabled;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        if (update != null) {
            mapStatus = update.applyTo(mapStatus);
            view.postInvalidate();
        }
    }

    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        animateMapStatus(update);
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        view.postInvalidate();
    }

    public MyLocationData getMyLocationData() {
        return myLocationData;
    }

    public MyLocationConfiguration getLocationConfigeration() {
        return locationConfiguration;
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        if (configuration != null) {
            locationConfiguration = configuration;
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.postInvalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Stand-in only: puts a route line on the map (used by DrivingRouteOverlay). */
    public void addRouteLine(DrivingRouteLine line) {
        if (line != null) {
            routeLines.add(line);
            view.postInvalidate();
        }
    }

    /** Stand-in only: the route lines on the map, oldest first. */
    public List<DrivingRouteLine> getRouteLines() {
        return Collections.unmodifiableList(new ArrayList<>(routeLines));
    }
}
