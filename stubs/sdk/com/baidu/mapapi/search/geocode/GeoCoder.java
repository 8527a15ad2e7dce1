// Stand-in for the Baidu LBS SDK's geocoder (a server, not served). Answers at once, on the
// calling thread, from the place list (core.Places). Reverse geocoding: the address of the nearest
// place, the areas ("region" radius) holding the point, and the pageSize nearest places within
// 1000 m, nearest first. Geocoding: the first place of the city whose name or address holds the
// address asked for.
package com.baidu.mapapi.search.geocode;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption o) {
        if (o.location == null || listener == null) return false;
        List<JSONObject> near = Places.byDistance(Places.all(), o.location);
        List<ReverseGeoCodeResult.PoiRegionsInfo> regions = new ArrayList<>();
        List<PoiInfo> pois = new ArrayList<>();
        for (JSONObject p : near) {
            double d = Places.distance(p, o.location);
            if (d <= p.getDoubleValue("region")) {
                ReverseGeoCodeResult.PoiRegionsInfo r = new ReverseGeoCodeResult.PoiRegionsInfo();
                r.regionTag = p.getString("tag");
                regions.add(r);
            }
            if (d <= 1000 && pois.size() < o.pageSize) pois.add(Places.toPoi(p, o.location, false));
        }
        String address = near.isEmpty() ? "" : near.get(0).getString("address");
        listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(address, regions, pois));
        return true;
    }

    public boolean geocode(GeoCodeOption o) {
        if (o.address == null || listener == null) return false;
        for (JSONObject p : Places.all()) {
            boolean inCity = o.city == null || o.city.equals(p.getString("city"));
            String address = p.getString("address");
            if (inCity && (p.getString("name").contains(o.address) || (address != null && address.contains(o.address)))) {
                listener.onGetGeoCodeResult(new GeoCodeResult(Places.point(p), address));
                return true;
            }
        }
        listener.onGetGeoCodeResult(new GeoCodeResult(null, o.address));
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
