// Stand-in for the Baidu LBS SDK's suggestion search (a server, not served): a typed keyword, in a city, near a point.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;

public class SuggestionSearchOption {
    String city, keyword;
    LatLng location;

    public SuggestionSearchOption city(String city) { this.city = city; return this; }
    public SuggestionSearchOption keyword(String keyword) { this.keyword = keyword; return this; }
    public SuggestionSearchOption location(LatLng location) { this.location = location; return this; }
}
