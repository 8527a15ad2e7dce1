// Stand-in for the Baidu LBS SDK's map (a renderer, not served): what an overlay is built from.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay build();
}
