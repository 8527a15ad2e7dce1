// Stand-in for the Baidu LBS SDK's geocoding (a server, not served): a point to describe, with how many nearby places to list.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
    LatLng location;
    int pageSize = 10;

    public ReverseGeoCodeOption location(LatLng location) { this.location = location; return this; }
    public ReverseGeoCodeOption pageSize(int pageSize) { this.pageSize = pageSize; return this; }
    public ReverseGeoCodeOption newVersion(int newVersion) { return this; }
}
