// Stand-in for the Baidu LBS SDK's search (a server, not served): a nearby search: centre, radius in metres (1000
// unless set), '$'-joined keywords, order and page.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;

public class PoiNearbySearchOption {
    public PoiSortType sortType = PoiSortType.comprehensive;
    LatLng location;
    String keyword = "";
    int radius = 1000;
    int pageNum;
    int pageCapacity = 10;

    public PoiNearbySearchOption location(LatLng location) { this.location = location; return this; }
    public PoiNearbySearchOption keyword(String keyword) { this.keyword = keyword; return this; }
    public PoiNearbySearchOption radius(int radius) { this.radius = radius; return this; }
    /** Results only inside the radius; this stand-in always keeps them inside. */
    public PoiNearbySearchOption radiusLimit(boolean radiusLimit) { return this; }
    /** 1: basic information, 2: with details; this stand-in always gives the details. */
    public PoiNearbySearchOption scope(int scope) { return this; }
    public PoiNearbySearchOption pageNum(int pageNum) { this.pageNum = pageNum; return this; }
    public PoiNearbySearchOption pageCapacity(int pageCapacity) { this.pageCapacity = pageCapacity; return this; }
}
