// Stand-in for the Baidu LBS SDK's suggestion search (a server, not served). Answers at once, on
// the calling thread, from the place list (core.Places): up to 10 places of the city whose name
// holds the keyword, nearest to the given point first.
package com.baidu.mapapi.search.sug;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.search.core.Places;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {
    private OnGetSuggestionResultListener listener;

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    public boolean requestSuggestion(SuggestionSearchOption o) {
        if (o.keyword == null || listener == null) return false;
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : Places.all()) {
            if ((o.city == null || o.city.equals(p.getString("city"))) && p.getString("name").contains(o.keyword)) found.add(p);
        }
        if (o.location != null) found = Places.byDistance(found, o.location);
        List<SuggestionResult.SuggestionInfo> list = new ArrayList<>();
        for (JSONObject p : found.subList(0, Math.min(10, found.size()))) {
            SuggestionResult.SuggestionInfo s = new SuggestionResult.SuggestionInfo();
            s.key = p.getString("name");
            s.address = p.getString("address");
            s.tag = p.getString("tag");
            s.pt = Places.point(p);
            list.add(s);
        }
        listener.onGetSuggestionResult(new SuggestionResult(list));
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
