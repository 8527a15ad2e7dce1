// Stand-in for the Baidu LBS SDK's map (a renderer, not served): where the map looks: the centre's screen position.
package com.baidu.mapapi.map;

import android.graphics.Point;

public final class MapStatus {
    public final Point targetScreen;

    MapStatus(Point targetScreen) {
        this.targetScreen = targetScreen;
    }
}
