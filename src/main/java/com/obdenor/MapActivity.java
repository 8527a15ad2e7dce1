/*
 * Lets the user pick a place on a Baidu map and hands it back to the caller. Start coordinates
 * come from the "lat" and "lon" extras. The map centers there at zoom 18, a marker is dropped once
 * the map loads, and a reverse geocode fills the name and address fields. Unless
 * "unChangeLocation" is set, dragging the map lifts the marker and releasing re-pins it at the
 * screen center, which is then turned into new coordinates and geocoded again. Touching the name
 * opens LocationSearchActivity, whose result recenters the map. Confirm returns latLng, cName and
 * cTag with RESULT_OK.
 */
package com.obdenor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.zuipro.obdenor.R;

import common.MyPoiSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图选点 ， 寻找地址
 */

public class MapActivity extends BaseActivity{
    //搜索地址
    public static final int SEARCH_CODE = 1;
    private TextView locationNameTxt;
    private EditText locationAddressTxt;
    private BaiduMap mBaiduMap;
    private MapView mMapView;
    protected Button confirmLocation;
    /**
     * The current pick, rewritten by each reverse geocode and each search result; name and tag go
     * back on confirm, while the address is only displayed.
     */
    private String cName, cAddreess, cTag;
    private LatLng latLng;
    /**
     * City of the first POI from a reverse geocode; it stays null until one arrives and keeps its
     * old value when a result has no POIs.
     */
    private String city;
    protected Handler handler;
    //是否不可更改位置
    private boolean unChangeLocation;
    /**
     * Event time of the last handled drag move; moves less than 300 ms after it are skipped.
     */
    private Long lastEventTime = 0L;
    private List<LatLng> mList = new ArrayList<LatLng>();
    Point mCenterPoint = null;
    private final String FINDING =  "正在获取地理位置...";
    /**
     * True from the first handled move of a drag until release, so the marker is lifted only once
     * and a release is ignored when no move was handled.
     */
    private boolean isMove = false;
    /**
     * Marker added when the map finishes loading; it is null before that, so drags are ignored
     * until then.
     */
    private Marker overlay;
    /**
     * Pixels the marker rises during a drag: a center at y=800 draws it at y=760, and release puts
     * it back at 800.
     */
    private final int OFFSET = 40;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handler = new Handler();
        this.init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView must follow the activity lifecycle, so it is resumed after the activity and
        // paused before it.
        this.mMapView.onResume();
    }

    @Override
    protected void onPause() {
        this.mMapView.onPause();
        super.onPause();
    }

    /**
     * Location display is turned off and the map view released with the screen.
     */
    @Override
    protected void onDestroy() {
        this.mBaiduMap.setMyLocationEnabled(false);
        this.mMapView.onDestroy();
        super.onDestroy();
    }

    /**
     * The layout must be set first, since initView looks up mapLayout and the text fields inside
     * it.
     */
    protected void init(){
        this.setContentView(R.layout.map_activity);
        this.initView();
    }

    /**
     * Missing extras read as 0, so without coordinates latLng is (0, 0), and without
     * "unChangeLocation" the location is editable. latLng and the views must be set here before
     * initEvent and getAddress use them.
     */
    protected void initParams() {
        Intent intent = this.getIntent();
        Double lon = intent.getDoubleExtra("lon", 0);
        Double lat = intent.getDoubleExtra("lat", 0);
        this.unChangeLocation = intent.getBooleanExtra("unChangeLocation", false);
        this.latLng = new LatLng(lat, lon);
        this.locationNameTxt  = ((TextView)this.findViewById(R.id.map_location_name));
        this.locationAddressTxt = ((EditText)this.findViewById(R.id.map_location_address));
        this.confirmLocation = (Button) this.findViewById(R.id.confirmLocation);
    }

    private void initEvent(){
        if(!this.unChangeLocation) {
            //点击位置名称时跳到搜索界面
            View.OnTouchListener clickLocation = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Acts on release only, and returns true for every event so the view keeps the
                    // gesture until ACTION_UP arrives.
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        Intent intent = new Intent(MapActivity.this.getApplicationContext(), LocationSearchActivity.class);
                        intent.putExtra("lat", latLng.latitude);
                        intent.putExtra("lon", latLng.longitude);
                        // Until a geocode has supplied a city, the search is scoped to 上海.
                        intent.putExtra("city",(city == null) ? "上海" : city);
                        MapActivity.this.startActivityForResult(intent, MapActivity.SEARCH_CODE);
                    }
                    return true;
                }
            };
            this.locationNameTxt.setOnTouchListener(clickLocation);
        }
        //点确定键
        this.confirmLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends whatever is current: cName and cTag are still null if neither a geocode
                // nor a search has answered yet, and the address is not returned.
                Intent intent = new Intent();
                intent.putExtra("lat", latLng.latitude);
                intent.putExtra("lon", latLng.longitude);
                intent.putExtra("name", cName);
                intent.putExtra("tag", cTag);
                MapActivity.this.setResult(Activity.RESULT_OK, intent);
                MapActivity.this.finish();
            }
        });
    }

    /**
     * Only an OK result from the search screen counts; a cancelled search leaves the pick
     * unchanged. Absent coordinates read as 0, and the name and address come straight from the
     * result without a new geocode.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == SEARCH_CODE && resultCode == Activity.RESULT_OK) {
            double lat = data.getDoubleExtra("lat", 0);
            double lon = data.getDoubleExtra("lon", 0);

            this.cName = data.getStringExtra("name");
            this.cAddreess = data.getStringExtra("address");
            this.cTag = data.getStringExtra("tag");

            this.latLng = new LatLng(lat, lon);
            this.mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(this.latLng));
            this.locationNameTxt.setText(this.cName);
            this.locationAddressTxt.setText(this.cAddreess);
        }
    }

    /**
     * The MapView is built in code and added to fill mapLayout. initParams then reads latLng,
     * which the location data, the zoom and the marker below all use.
     */
    protected void initView(){
        this.mMapView = new MapView(this);
        this.mMapView.setId(R.id.mmap);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.mMapView.setLayoutParams(layoutParams);
        LinearLayout element = ((LinearLayout) this.findViewById(R.id.mapLayout));
        element.addView(this.mMapView);
        this.initParams();
        this.initEvent();
        // Geocoding starts before mBaiduMap is fetched; its callback touches only the shared
        // strings and the text fields.
        getAddress();
        this.mMapView = ((MapView) this.findViewById(R.id.mmap));
        this.mBaiduMap = this.mMapView.getMap();
        if(!this.unChangeLocation) {
            this.mBaiduMap.setOnMapTouchListener(touchListener);
        }
        this.mBaiduMap.setMyLocationEnabled(true);
        this.mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // FOLLOWING keeps the map centered on the location data, which is set to the same latLng
        // with accuracy 30 and direction 100.
        MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(30)
                .direction(100)
                .latitude(this.latLng.latitude)
                .longitude(this.latLng.longitude)
                .build();
        this.mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(this.latLng, 18.0F));
        this.mBaiduMap.setMyLocationData(locData);
        MyLocationConfiguration configuration = new MyLocationConfiguration(mCurrentMode, true, null);
        this.mBaiduMap.setMyLocationConfiguration(configuration);
        // The marker is added only after the map has loaded, which is why overlay can be null
        // during early touches.
        this.mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                MapActivity.this.showLineMarker(latLng);
            }
        });
    }

    /**
     * Reverse geocodes latLng through MyPoiSearch. The callback sets the name to the first POI's
     * name, or to the formatted address when there are no POIs, in which case both fields show the
     * same text. The tag comes from MyPoiSearch.getTagByReverseGeo.
     */
    private void getAddress() {
        MyPoiSearch.getMyPoiSearch().reverseGeoCode(this.latLng.latitude, this.latLng.longitude, new OnGetGeoCoderResultListener() {
            public void onGetGeoCodeResult(GeoCodeResult result) {
            }

            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                List<PoiInfo> poiInfoList = result.getPoiList();
                cName = result.getAddress();
                if(poiInfoList != null && poiInfoList.size() > 0){
                    cName = poiInfoList.get(0).name;
                    city = poiInfoList.get(0).city;
                }
                cTag = MyPoiSearch.getTagByReverseGeo(result);
                cAddreess = result.getAddress();

                locationNameTxt.setText(cName);
                locationAddressTxt.setText(cAddreess);
            }
        });
    }

    /**
     * Drag-to-pick: a throttled move lifts the marker and shows FINDING, and release drops it at
     * the map center and geocodes the point under it.
     */
    BaiduMap.OnMapTouchListener touchListener = new BaiduMap.OnMapTouchListener() {
        @Override
        public void onTouch(MotionEvent motionEvent) {
                // Throttle example: moves at 1000 and 1300 ms are handled, while one at 1200 ms is
                // skipped.
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE  && motionEvent.getEventTime() - lastEventTime >= 300) {
                    mCenterPoint = (mBaiduMap.getMapStatus()).targetScreen;
                    mCenterPoint.y = mCenterPoint.y - OFFSET;
                    if ((mCenterPoint != null) && (overlay != null)) {
                        // Only the first handled move of a drag changes the label and lifts the
                        // marker; later ones just advance lastEventTime.
                        if (!isMove) {
                            locationNameTxt.setText(FINDING);
                            isMove = true;
                            overlay.setFixedScreenPosition(mCenterPoint);
                        }
                        lastEventTime = motionEvent.getEventTime();
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Releasing before any handled move in this gesture, or before the marker
                    // exists, does nothing.
                    if ((overlay == null) || (mCenterPoint == null) || !isMove) {
                        return;
                    }
                    // Clearing isMove first lets the next drag lift the marker again. The center
                    // is converted back to map coordinates after the marker is put back, and the
                    // label shows FINDING until the geocode answers.
                    isMove = false;
                    mCenterPoint.y = mCenterPoint.y + OFFSET;
                    overlay.setFixedScreenPosition(mCenterPoint);
                    latLng = (mBaiduMap.getProjection()).fromScreenLocation(mCenterPoint);
                    getAddress();
                }
        }
    };

    /**
     * 在地图上标记一个图标
     * @param latLng
     */
    private void showLineMarker(LatLng latLng) {
        // The icon grows in, is kept in overlay for drag handling, and is raised above other
        // overlays.
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.location);
        MarkerOptions options = new MarkerOptions().icon(bitmapDescriptor).position(latLng);
        options.animateType(MarkerOptions.MarkerAnimateType.grow);
        overlay = (Marker) mBaiduMap.addOverlay(options);
        overlay.setToTop();
    }
}
