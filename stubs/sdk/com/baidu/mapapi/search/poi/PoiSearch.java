// Stand-in for the Baidu LBS SDK's place search (a server, not served). searchNearby answers at
// once, on the calling thread, from the place list (core.Places): the places within the radius whose
// name or tag holds one of the '$'-joined keywords, nearest first (or in list order for
// comprehensive), page pageNum of pageCapacity; a page past the last one repeats the last one.
package com.baidu.mapapi.search.poi;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchNearby(PoiNearbySearchOption o) {
        if (o.location == null || listener == null) return false;
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : Places.all()) {
            if (Places.distance(p, o.location) > o.radius) continue;
            for (String kw : o.keyword.split("\\$")) {
                String tag = p.getString("tag");
                if (!kw.isEmpty() && (p.getString("name").contains(kw) || (tag != null && tag.contains(kw)))) {
                    found.add(p);
                    break;
                }
            }
        }
        if (o.sortType == PoiSortType.distance_from_near_to_far) found = Places.byDistance(found, o.location);
        int cap = Math.max(1, o.pageCapacity);
        int page = Math.max(0, Math.min(o.pageNum, (found.size() - 1) / cap));
        List<PoiInfo> pois = new ArrayList<>();
        for (JSONObject p : found.subList(Math.min(found.size(), page * cap), Math.min(found.size(), page * cap + cap))) {
            pois.add(Places.toPoi(p, o.location, true));
        }
        listener.onGetPoiResult(new PoiResult(pois));
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
