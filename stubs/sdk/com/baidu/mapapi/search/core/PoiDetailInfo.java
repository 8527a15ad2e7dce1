// Stand-in for the Baidu LBS SDK's search (a server, not served): the details of a place, with its distance in metres from the search's centre.
package com.baidu.mapapi.search.core;

public class PoiDetailInfo {
    private final String name, address, tag;
    private final int distance;

    PoiDetailInfo(String name, String address, String tag, int distance) {
        this.name = name;
        this.address = address;
        this.tag = tag;
        this.distance = distance;
    }

    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getTag() { return tag; }
    public int getDistance() { return distance; }
    /** 1: the details are given. */
    public int getDetail() { return 1; }
    public int describeContents() { return 0; }
}
