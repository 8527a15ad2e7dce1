// Stand-in for the Baidu LBS SDK's map (a renderer, not served): the state of one map: centre, zoom, overlays, the
// device's position and the listeners. MapView shows it and feeds it the touches.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final MapView view;
    LatLng target = new LatLng(0, 0);
    float zoom = 12;
    boolean myLocationEnabled;
    MyLocationData myLocationData;
    final List<Overlay> overlays = new ArrayList<>();
    OnMapTouchListener touchListener;
    OnMapLoadedCallback loadedCallback;
    boolean loaded;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (loaded && callback != null) callback.onMapLoaded();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.invalidate();
    }

    /**
     * This stub ignores the type and always draws the same flat ground, unlike the Baidu SDK,
     * which switches between map types such as normal and satellite.
     */
    public void setMapType(int type) {
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        view.invalidate();
    }

    /**
     * Ignored in this stub; the Baidu SDK applies the configuration's mode and marker to the
     * position dot.
     */
    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.target != null) target = update.target;
        if (update.zoom != null) zoom = update.zoom;
        view.invalidate();
    }

    public MapStatus getMapStatus() {
        return new MapStatus(new Point(view.getWidth() / 2, view.getHeight() / 2));
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.build();
        overlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    /** Moves the map with a finger drag of (dx, dy) pixels. */
    void pan(float dx, float dy) {
        double d = Projection.degreesPerPixel(zoom);
        target = new LatLng(target.latitude + dy * d, target.longitude - dx * d);
        view.invalidate();
    }
}
