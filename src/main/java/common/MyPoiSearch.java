/*
 * Wraps the map SDK's searches. The main one is a paged nearby POI search whose pages are merged
 * into one distance-sorted list and handed to a callback. The others are one-shot geocode, reverse
 * geocode and keyword-suggestion requests, each of whose searchers is destroyed after it answers.
 * The nearby search keeps its state on the shared instance: getPoiList resets the option, page
 * number, result list, callback and center, then load sends one page. The result listener then
 * either calls load for the next page or finishes. getTagByReverseGeo is a static helper that
 * picks a short place description out of a reverse geocode result.
 */
package common;

import android.util.Log;

import api.HttpRequestApi;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiDetailInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyPoiSearch {
    /**
     * Lazily created shared instance returned by getMyPoiSearch; the nearby search state lives on
     * it, so a new getPoiList call replaces any search still paging.
     */
    private static MyPoiSearch myPoiSearch;
    private PoiNearbySearchOption nearbySearchOption;//周边搜索参数
    private HttpRequestApi.CallBack callBack;//搜索回调
    private int currentPageNum;//请求页数
    /**
     * Static, so every instance shares the center; load reads it for each page request.
     */
    private static LatLng centerLocation;//搜索中心点
    /**
     * Created anew by each getPoiList call and destroyed by the listener when paging ends.
     */
    private PoiSearch mPoiSearch = null;

    MyPoiSearch() {
    }

    private OnGetPoiSearchResultListener listener = new OnGetPoiSearchResultListener() {

        @Override
        public void onGetPoiResult(PoiResult poiResult) {
            //已经按照距离中心点由近到远排序
            List<PoiInfo> allPoi = poiResult.getAllPoi();
            // Counts how many POIs of the new page already appear, by uid, in the merged list; two
            // or more mean the search is returning results already seen.
            int samePoiCount = 0;

            if (allPoi != null && allPoi.size() > 0) {
                for (PoiInfo info : allPoi) {
                    for (PoiInfo poi : searchPoiList) {
                        if (info.getUid().equals(poi.getUid())) {
                            samePoiCount++;
                            break;
                        }
                    }
                }
                // With fewer than two repeats the whole page is appended, so a single repeated POI
                // ends up in the list twice. Example: a page of 20 with 2 known uids is dropped
                // and the search ends.
                if (samePoiCount < 2) {
                    searchPoiList.addAll(allPoi);
                }
            }
            // Paging goes on while the merged list is under countCapacity, the page had under two
            // repeats, and the page just handled was at most page 5. Pages start at 0, so at most
            // seven pages (0 to 6) are requested. Because countCapacity equals the page capacity
            // of 20, a full first page ends the search at once.
            if (searchPoiList.size() < countCapacity && samePoiCount < 2 && currentPageNum <= 5) {
                currentPageNum++;
                load();
            } else {
                // Merged pages are re-sorted nearest first.
                Collections.sort(searchPoiList, new Comparator<PoiInfo>() {
                    @Override
                    public int compare(PoiInfo poiInfo, PoiInfo t1) {
                        //按距离由近到远排序; equal distances compare equal, and a POI without detail
                        // info counts as farthest
                        int distance = poiInfo.getPoiDetailInfo() == null ? Integer.MAX_VALUE : poiInfo.getPoiDetailInfo().getDistance();
                        int distance1 = t1.getPoiDetailInfo() == null ? Integer.MAX_VALUE : t1.getPoiDetailInfo().getDistance();
                        return Integer.compare(distance, distance1);
                    }
                });
                // The callback receives the merged list itself; with no callback the searcher is
                // still destroyed below.
                if (callBack != null)
                    callBack.onRequestComplete(searchPoiList);
                mPoiSearch.destroy();
            }
        }

        @Override
        public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

        }

        // Only logs the details of each returned POI; nothing here feeds the merged list.
        @Override
        public void onGetPoiDetailResult(PoiDetailSearchResult res) {

            List<PoiDetailInfo> list = res.getPoiDetailInfoList();

            if (list != null && list.size() > 0) {
                for (PoiDetailInfo info : list) {
                    Log.d("LocationListFragement", info.getAddress() + info.getName() + info.getDetail() + info.describeContents());
                }
            }
        }

        @Override
        public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

        }
    };
    /**
     * Target size of the merged list; once it is reached, no further page is loaded.
     */
    private int countCapacity = 20;

    /**
     * Replaced by a new list on each getPoiList call, so a list already handed to an earlier
     * callback is not cleared by a later search.
     */
    private List<PoiInfo> searchPoiList = new ArrayList<>();


    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static MyPoiSearch getMyPoiSearch() {
        if (myPoiSearch == null)
            myPoiSearch = new MyPoiSearch();
        return myPoiSearch;
    }

    /**
     * default method cannot pass the pageSize, it uses 2
     *
     * @param lat
     * @param lng
     * @param listener
     */
    public void reverseGeoCode(double lat, double lng, OnGetGeoCoderResultListener listener) {
        reverseGeoCode(lat, lng, 2, listener);
    }

    /**
     * Each call builds its own GeoCoder and wrapped listener, so parallel requests do not share
     * one; pageSize is passed straight into the request option.
     */
    public void reverseGeoCode(double lat, double lng, int pageSize, OnGetGeoCoderResultListener listener) {
        // 反Geo搜索
        GeoCoder mReverseCoder = GeoCoder.newInstance();
        LatLng l = new LatLng(lat, lng);
        mReverseCoder.setOnGetGeoCodeResultListener(destroyAfterAnswer(mReverseCoder, listener));
        mReverseCoder.reverseGeoCode(new ReverseGeoCodeOption().location(l).pageSize(pageSize).newVersion(1));
    }

    /**
     * Forward geocode of an address within a city; the coder is destroyed once the listener has
     * its answer.
     */
    public void geocode(String city, String address, OnGetGeoCoderResultListener listener) {
        // Geo搜索
        GeoCoder mGeocodeSearch = GeoCoder.newInstance();
        mGeocodeSearch.setOnGetGeoCodeResultListener(destroyAfterAnswer(mGeocodeSearch, listener));
        mGeocodeSearch.geocode(new
                GeoCodeOption().city(
                city).address(address));
    }

    public void getPoiListByKw(LatLng loc, String city, String keyword, final OnGetSuggestionResultListener listener) {
        // 关键字建议搜索. The searcher answers after the request returns, so it is destroyed once
        // its answer is handed on.
        final SuggestionSearch suggestionSearch = SuggestionSearch.newInstance();
        suggestionSearch.setOnGetSuggestionResultListener(new OnGetSuggestionResultListener() {
            @Override
            public void onGetSuggestionResult(SuggestionResult result) {
                listener.onGetSuggestionResult(result);
                suggestionSearch.destroy();
            }
        });

        suggestionSearch.requestSuggestion((new SuggestionSearchOption()).city(city).location(loc).keyword(keyword));
    }

    /**
     * The coder answers after the request returns: its answer is handed on, then it is destroyed.
     */
    private static OnGetGeoCoderResultListener destroyAfterAnswer(final GeoCoder coder, final OnGetGeoCoderResultListener listener) {
        return new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
                listener.onGetGeoCodeResult(result);
                coder.destroy();
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                listener.onGetReverseGeoCodeResult(result);
                coder.destroy();
            }
        };
    }

    /**
     * 反地理位置编码 根据经纬度获得详细地址信息
     *
     * @param getGeoCodeResult
     * @return 获得建筑物或者地址的描述
     */
    public static String getTagByReverseGeo(ReverseGeoCodeResult getGeoCodeResult) {
        // Tries sources in order: the region tag of the first POI region, then the first POI
        // carrying detail info or a parent POI, else an empty string.
        List<ReverseGeoCodeResult.PoiRegionsInfo> poiRegionsInfoList = getGeoCodeResult.getPoiRegionsInfoList();

        if (poiRegionsInfoList != null && poiRegionsInfoList.size() > 0) {
            ReverseGeoCodeResult.PoiRegionsInfo info = poiRegionsInfoList.get(0);
            if (info.getRegionTag() != null) {
                return info.getRegionTag();
            }
        }

        List<PoiInfo> poiList = getGeoCodeResult.getPoiList();
        if (poiList != null && poiList.size() > 0) {
            // Stops at the first POI with detail info and returns its tag even if that tag is
            // null; a POI with neither detail nor parent is skipped.
            for (PoiInfo info : poiList) {
                if (info.getPoiDetailInfo() != null) {
                    return info.getPoiDetailInfo().getTag();
                } else if (info.getParentPoi() != null) {
                    return info.getParentPoi().getParentPoiTag();
                }
            }
        }
        return "";
    }

    public void getPoiList(double mCurrentLatitude, double mCurrentLongitude, HttpRequestApi.CallBack callBack) {
        // A fresh option per search, so settings and page number from an earlier search do not
        // carry over.
        nearbySearchOption = new PoiNearbySearchOption();
        nearbySearchOption.radiusLimit(true);
        nearbySearchOption.scope(2);
        nearbySearchOption.sortType = PoiSortType.distance_from_near_to_far;
        nearbySearchOption.pageCapacity(20);
        // Eight categories are sent in one keyword string, separated by '$'.
        nearbySearchOption.keyword("地铁站$火车站$写字楼$机场$学校$小区$医院$商场");
        // Reset before load, which sends page 0 first; the listener increments it for each further
        // page.
        currentPageNum = 0;
        searchPoiList = new ArrayList<>();
        this.callBack = callBack;
        centerLocation = new LatLng(mCurrentLatitude, mCurrentLongitude);
        // 每次搜索新建搜索器，结束时会被销毁; a previous search still paging is destroyed here
        if (mPoiSearch != null) mPoiSearch.destroy();
        mPoiSearch = PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(listener);
        load();
    }

    /**
     * Requests the page named by currentPageNum around centerLocation; getPoiList must have run
     * first, since it creates both the option and the searcher.
     */
    public void load() {
        nearbySearchOption.pageNum(currentPageNum);
        nearbySearchOption.location(centerLocation);
        mPoiSearch.searchNearby(nearbySearchOption);
    }

}
