// Stand-in for the Baidu LBS SDK's suggestion search (a server, not served): the places suggested for a keyword.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class SuggestionResult {
    private final List<SuggestionInfo> suggestions;

    SuggestionResult(List<SuggestionInfo> suggestions) {
        this.suggestions = suggestions;
    }

    public List<SuggestionInfo> getAllSuggestions() {
        return suggestions;
    }

    public static class SuggestionInfo {
        public String key;
        public String address;
        public String tag;
        public LatLng pt;

        public LatLng getPt() { return pt; }
        public String getTag() { return tag; }
        public void setTag(String tag) { this.tag = tag; }
        public void setAddress(String address) { this.address = address; }
    }
}
