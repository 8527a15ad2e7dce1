// Stand-in for the Baidu LBS SDK's search server (not part of the SDK's API): the place list the
// search stand-ins answer from. It is a JSON array in the file the system property obdenor.places
// names (none: no places), read at each search; each place:
// {"uid", "name", "city", "address", "lat", "lon", "tag" (optional), "parent" (uid of the place it
// lies in, optional), "region" (metres: the place is an area of that radius, optional)}.
package com.baidu.mapapi.search.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Places {
    private Places() {
    }

    public static List<JSONObject> all() {
        String path = System.getProperty("obdenor.places");
        List<JSONObject> list = new ArrayList<>();
        try {
            if (path != null && new File(path).isFile()) {
                String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
                list.addAll(JSON.parseArray(text, JSONObject.class));
            }
        } catch (Exception e) {
            throw new IllegalStateException("bad place list " + path, e);
        }
        return list;
    }

    public static LatLng point(JSONObject place) {
        return new LatLng(place.getDoubleValue("lat"), place.getDoubleValue("lon"));
    }

    public static double distance(JSONObject place, LatLng from) {
        return DistanceUtil.getDistance(point(place), from);
    }

    /** The places sorted nearest to from first. */
    public static List<JSONObject> byDistance(List<JSONObject> places, final LatLng from) {
        List<JSONObject> sorted = new ArrayList<>(places);
        Collections.sort(sorted, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(distance(a, from), distance(b, from));
            }
        });
        return sorted;
    }

    public static JSONObject byUid(String uid) {
        for (JSONObject p : all()) {
            if (uid != null && uid.equals(p.getString("uid"))) return p;
        }
        return null;
    }

    /** A place as a PoiInfo seen from from; the detail is given when withDetail or the place has a tag. */
    public static PoiInfo toPoi(JSONObject place, LatLng from, boolean withDetail) {
        PoiInfo poi = new PoiInfo();
        poi.uid = place.getString("uid");
        poi.name = place.getString("name");
        poi.city = place.getString("city");
        poi.address = place.getString("address");
        poi.location = point(place);
        if (withDetail || place.getString("tag") != null) {
            poi.poiDetailInfo = new PoiDetailInfo(poi.name, poi.address, place.getString("tag"), (int) Math.round(distance(place, from)));
        }
        JSONObject parent = byUid(place.getString("parent"));
        if (parent != null) {
            poi.parentPoi = new PoiInfo.ParentPoiInfo(parent.getString("tag"));
        }
        return poi;
    }
}
