/*
 * Lets the user pick a place near a position passed in the intent. A reverse geocode of that
 * position fills the first list with nearby points of interest. A search runnable given to the
 * base class looks up keyword suggestions for the text in searchEdit and reverse-geocodes each one
 * to complete its address and tag. formatPoiList and formatSug turn both kinds of result into the
 * row maps ConfigAdapter shows. Tapping a row with nonzero coordinates returns its coordinates,
 * name, address and tag as RESULT_OK and closes the screen.
 */
package com.obdenor;

import adapter.ConfigAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.zuipro.obdenor.R;

import common.MyPoiSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import third.EmptyRecyclerView;
import third.RecyclerItem;

public class LocationSearchActivity extends SearchActivity {
    private EmptyRecyclerView recyclerView;
    private ConfigAdapter locationAdapter;
    /**
     * Search context read from the launching intent; latLng is (0,0) when the extras are missing.
     */
    private String city;
    private LatLng latLng;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        initView();
    }

    /**
     * Builds one row per point of interest, or an empty list for a null or empty input. rTag is
     * the tag to fall back on.
     */
    private ArrayList<HashMap<String, Object>> formatPoiList(List<PoiInfo> poiInfoList, String rTag) {
        ArrayList<HashMap<String, Object>> data = new ArrayList<>();
        if (poiInfoList == null || poiInfoList.size() <= 0) return data;
        // One map is reused and cleared for each item; adding a shallow clone keeps the rows
        // separate.
        HashMap<String, Object> hashMap = new HashMap<>();
        int i = 0;
        for (PoiInfo poiInfo: poiInfoList) {
            String tag = poiInfo.getParentPoi() != null ? poiInfo.getParentPoi().getParentPoiTag() : null;
            hashMap.clear();
            hashMap.put("title", poiInfo.name);
            hashMap.put("desc", poiInfo.address);
            hashMap.put("lat", poiInfo.location.latitude);
            hashMap.put("lon", poiInfo.location.longitude);
            // The parent's tag wins unless there is no parent or the tag is empty. A parent whose
            // tag is null gives null, not rTag.
            hashMap.put("tag", poiInfo.getParentPoi() != null && !"".equals(tag) ? tag : rTag);
            hashMap.put("iconSize", R.dimen.sp_10);
            // Only the first row gets the location icon in the primary color; the others get a
            // gray dot.
            hashMap.put("icon", i == 0 ? this.getText(R.string.icon_location_1) : this.getText(R.string.icon_dot));
            hashMap.put("iconColor", i == 0 ? R.color.primary : R.color.gray);
            data.add((HashMap<String, Object>) hashMap.clone());
            i++;
        }
        return data;
    }

    /**
     * Builds one row from a suggestion, or an empty map for null; index picks the icon as in
     * formatPoiList. getPt must be non-null, which the caller checks.
     */
    private HashMap<String, Object> formatSug(int index, SuggestionResult.SuggestionInfo sugInfo) {
        HashMap<String, Object> hashMap = new HashMap<>();
        if (sugInfo != null) {
            hashMap.clear();
            hashMap.put("title", sugInfo.key);
            hashMap.put("desc", sugInfo.address);
            hashMap.put("tag", sugInfo.tag);
            hashMap.put("lat", sugInfo.getPt().latitude);
            hashMap.put("lon", sugInfo.getPt().longitude);
            hashMap.put("iconSize", R.dimen.sp_10);
            hashMap.put("icon", index == 0 ? this.getText(R.string.icon_location_1) : this.getText(R.string.icon_dot));
            hashMap.put("iconColor", index == 0 ? R.color.primary : R.color.gray);
        }
        return hashMap;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initView() {
        super.initView();
        // Keyword search around latLng within city; the suggestions come back through the listener
        // below.
        runnable = new Runnable() {
            @Override
            public void run() {
                String kw = searchEdit.getText().toString();
                // Empty text starts no search and leaves the list as it is.
                if ("".equals(kw)) return;
                MyPoiSearch.getMyPoiSearch().getPoiListByKw(latLng, city, kw, new OnGetSuggestionResultListener() {
                    @Override
                    public void onGetSuggestionResult(SuggestionResult suggestionResult) {
                        List<SuggestionResult.SuggestionInfo> slist = suggestionResult.getAllSuggestions();
                        // Arrays let the callbacks update the reply count and result list they
                        // share.
                        final int[] searchCount = {0};
                        final ArrayList<HashMap<String, Object>> results = new ArrayList<>();
                        // Suggestions without a point are skipped. Each of the others gets its own
                        // reverse geocode, and the replies may arrive in any order.
                        for (int i = 0; i < slist.size(); i++) {
                            final SuggestionResult.SuggestionInfo info = slist.get(i);
                            if (info.getPt() != null) {
                                final int finalI = i;
                                MyPoiSearch.getMyPoiSearch().reverseGeoCode(info.getPt().latitude, info.getPt().longitude, 2, new OnGetGeoCoderResultListener() {
                                    @Override
                                    public void onGetGeoCodeResult(GeoCodeResult poiRsult) {

                                    }
                                    @Override
                                    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                                        // Fills in the suggestion's address and, if missing, its
                                        // tag before formatting; info is that same suggestion
                                        // object.
                                        slist.get(finalI).setAddress(reverseGeoCodeResult.getAddress());
                                        if ("".equals(slist.get(finalI).getTag()) || slist.get(finalI).getTag() == null)
                                            slist.get(finalI).setTag(MyPoiSearch.getTagByReverseGeo(reverseGeoCodeResult));
                                        // The icon follows arrival order, so the first reply, not
                                        // the first suggestion, gets the location icon.
                                        HashMap<String, Object> hashMap = formatSug(searchCount[0], info);
                                        results.add(hashMap);
                                        searchCount[0] ++;
                                        // Each of the first five replies, in whatever order they
                                        // arrive, refreshes the list with all replies so far; each
                                        // later reply is appended.
                                        if (locationAdapter != null && searchCount[0] <= 5) {
                                            locationAdapter.refresh(results);
                                        } else if (locationAdapter != null) {
                                            locationAdapter.loadMore(hashMap);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        };
        // Missing extras give coordinates of 0 and a null city.
        Intent i = getIntent();
        search = SearchFactory.getSearchInstance("location");
        double lat = i.getDoubleExtra("lat", 0);
        double lon = i.getDoubleExtra("lon", 0);
        this.city = i.getStringExtra("city");
        this.latLng = new LatLng(lat, lon);
        this.recyclerView = (EmptyRecyclerView) findViewById(R.id.single_recyler);
        RecyclerItem.setRecyclerVariable(this, recyclerView, false);
        recyclerView.setEmptyView(findViewById(R.id.empty_view));
        // The reverse geocode of the starting position supplies the first nearby list. The tag of
        // the first returned region becomes the fallback tag, or an empty string if there are no
        // regions.
        MyPoiSearch.getMyPoiSearch().reverseGeoCode(lat, lon, 10, new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

            }
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                String regionTag = "";
                List<ReverseGeoCodeResult.PoiRegionsInfo> poiRegionsInfoList = reverseGeoCodeResult.getPoiRegionsInfoList();
                if (poiRegionsInfoList != null && poiRegionsInfoList.size() > 0)
                    regionTag = poiRegionsInfoList.get(0).regionTag;
                // The first reply creates and attaches the adapter, and later replies only refresh
                // it. Keyword replies that arrive before the adapter exists are not shown.
                if (locationAdapter == null) {
                    HashMap<String,Object> configMap = new HashMap<>();
                    configMap.clear();
                    configMap.put("recyclerType", "text");
                    configMap.put("recyclerDesc", "1");
                    locationAdapter = new ConfigAdapter(getApplicationContext(), formatPoiList(reverseGeoCodeResult.getPoiList(), regionTag), R.layout.slide_recycler_item, (Map<String,Object>)configMap.clone());
                    locationAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            HashMap m = (HashMap) locationAdapter.getItem(position);
                            // Rows at exactly 0 latitude or longitude are ignored, so tapping them
                            // does not close the screen.
                            if (m != null && (double) m.get("lat") != 0 && (double) m.get("lon") != 0) {
                                Intent intent = new Intent();
                                intent.putExtra("lat", (double)m.get("lat"));
                                intent.putExtra("lon", (double)m.get("lon"));
                                intent.putExtra("name", (String)m.get("title"));
                                intent.putExtra("address", (String)m.get("desc"));
                                intent.putExtra("tag", (String)m.get("tag"));
                                setResult(Activity.RESULT_OK, intent);
                                LocationSearchActivity.this.finish();
                            }
                        }
                    });
                    recyclerView.setAdapter(locationAdapter);
                } else locationAdapter.refresh(formatPoiList(reverseGeoCodeResult.getPoiList(), regionTag));
            }
        });
    }
}
