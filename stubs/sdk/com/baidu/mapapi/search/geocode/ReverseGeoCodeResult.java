// Stand-in for the Baidu LBS SDK's geocoding (a server, not served): what is at a point: its address, the areas it
// lies in and the nearby places.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

public class ReverseGeoCodeResult {
    private final String address;
    private final List<PoiRegionsInfo> poiRegionsInfoList;
    private final List<PoiInfo> poiList;

    ReverseGeoCodeResult(String address, List<PoiRegionsInfo> regions, List<PoiInfo> pois) {
        this.address = address;
        this.poiRegionsInfoList = regions;
        this.poiList = pois;
    }

    public String getAddress() { return address; }
    public List<PoiRegionsInfo> getPoiRegionsInfoList() { return poiRegionsInfoList; }
    public List<PoiInfo> getPoiList() { return poiList; }

    /** An area the point lies in. */
    public static class PoiRegionsInfo {
        public String regionTag;

        public String getRegionTag() { return regionTag; }
    }
}
