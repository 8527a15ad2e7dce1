// Stand-in for the Baidu LBS SDK's map (a renderer, not served): converts between screen pixels and points, linearly
// around the map centre (the view's centre pixel shows the map's target), at
// 360 / (256 * 2^zoom) degrees per pixel on both axes.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
    private final LatLng target;
    private final int cx, cy;
    private final double degreesPerPixel;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.cx = width / 2;
        this.cy = height / 2;
        this.degreesPerPixel = degreesPerPixel(zoom);
    }

    static double degreesPerPixel(float zoom) {
        return 360.0 / (256 * Math.pow(2, zoom));
    }

    public LatLng fromScreenLocation(Point p) {
        return new LatLng(target.latitude - (p.y - cy) * degreesPerPixel, target.longitude + (p.x - cx) * degreesPerPixel);
    }

    public Point toScreenLocation(LatLng l) {
        return new Point((int) Math.round(cx + (l.longitude - target.longitude) / degreesPerPixel),
                (int) Math.round(cy - (l.latitude - target.latitude) / degreesPerPixel));
    }
}
