// Stand-in for the Baidu LBS SDK's search (a server, not served): a detail answer (this stand-in sends none).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiDetailInfo;

import java.util.List;

public class PoiDetailSearchResult {
    private List<PoiDetailInfo> poiDetailInfoList;

    public List<PoiDetailInfo> getPoiDetailInfoList() {
        return poiDetailInfoList;
    }
}
