// Stand-in for the Baidu LBS SDK's map (a renderer, not served): an icon at a point, or pinned to a screen position.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    LatLng position;
    Point fixedScreenPosition;

    public void setFixedScreenPosition(Point point) {
        fixedScreenPosition = point == null ? null : new Point(point);
    }
}
