// Stand-in for the Baidu LBS SDK's map (a renderer, not served): a plain view that paints the map's overlays as dots
// on a flat ground, pans with a finger drag and reports touches to the map's touch listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public BaiduMap getMap() {
        return map;
    }

    // The real map pauses, resumes and frees its renderer here; this plain view has none to hold.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.overlays.clear();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            @Override
            public void run() {
                if (map.loaded) return;
                map.loaded = true;
                if (map.loadedCallback != null) map.loadedCallback.onMapLoaded();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            map.pan(event.getX() - lastX, event.getY() - lastY);
        }
        lastX = event.getX();
        lastY = event.getY();
        if (map.touchListener != null) map.touchListener.onTouch(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(232, 236, 224));
        Projection projection = map.getProjection();
        if (map.myLocationEnabled && map.myLocationData != null) {
            Point p = projection.toScreenLocation(new LatLng(map.myLocationData.latitude, map.myLocationData.longitude));
            paint.setColor(Color.rgb(30, 110, 230));
            canvas.drawCircle(p.x, p.y, 12, paint);
        }
        paint.setColor(Color.rgb(220, 40, 40));
        for (Overlay o : map.overlays) {
            Marker m = (Marker) o;
            Point p = m.fixedScreenPosition != null ? m.fixedScreenPosition
                    : m.position != null ? projection.toScreenLocation(m.position) : null;
            if (p != null) canvas.drawCircle(p.x, p.y - 16, 16, paint);
        }
    }
}
