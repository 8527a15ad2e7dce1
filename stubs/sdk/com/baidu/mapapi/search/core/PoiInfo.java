// Stand-in for the Baidu LBS SDK's search (a server, not served): one place found.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
    public String name;
    public String uid;
    public String address;
    public String city;
    public LatLng location;
    PoiDetailInfo poiDetailInfo;
    ParentPoiInfo parentPoi;

    public String getUid() { return uid; }
    public PoiDetailInfo getPoiDetailInfo() { return poiDetailInfo; }
    public ParentPoiInfo getParentPoi() { return parentPoi; }

    /** The place this one lies in. */
    public static class ParentPoiInfo {
        private final String tag;

        ParentPoiInfo(String tag) {
            this.tag = tag;
        }

        public String getParentPoiTag() { return tag; }
    }
}
