// Stand-in for the Baidu LBS SDK's map (a renderer, not served): builds a Marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
    public enum MarkerAnimateType { none, drop, grow, jump }

    private BitmapDescriptor icon;
    private LatLng position;
    private MarkerAnimateType animateType = MarkerAnimateType.none;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions animateType(MarkerAnimateType animateType) {
        this.animateType = animateType;
        return this;
    }

    @Override
    Overlay build() {
        Marker marker = new Marker();
        marker.icon = icon;
        marker.position = position;
        return marker;
    }
}
