// Stand-in for the Baidu LBS SDK's map (a renderer, not served): something drawn on the map.
package com.baidu.mapapi.map;

public abstract class Overlay {
    public void setToTop() {
    }
}
