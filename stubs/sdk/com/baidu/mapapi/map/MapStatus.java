// Stand-in for the Baidu LBS SDK's map (a renderer, not served): where the map looks: its centre point, zoom and the centre's screen position.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
    public final LatLng target;
    public final float zoom;
    public final Point targetScreen;

    MapStatus(LatLng target, float zoom, Point targetScreen) {
        this.target = target;
        this.zoom = zoom;
        this.targetScreen = targetScreen;
    }
}
