/*
 * Manages saved location scenarios, deleting and saving them through asynchronous server posts.
 * Each successful change is mirrored in the SCENARIOLIST JSON cache in preferences, and then the
 * Lock instance is asked to request with setting. Saving first rejects a scenario that repeats a
 * cached one on the same WiFi within 50 metres. requestLocation supplies coordinates either from a
 * given map or from the app's location service.
 */
package model;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import api.HttpRequestApi;

import application.App;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.obdenor.ReceiverLocationListener;

import common.SPUtils;
import common.T;
import common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import third.ZLoading;

public class LocationModel {

    private Context context;

    public LocationModel(Context context) {
        this.context = context;
    }

    /**
     * 删除场景
     */
    public void deleteScenario(final String ouid, final HttpRequestApi.CallBack callBack) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("ouid", ouid);
        final ZLoading zLoading = new ZLoading(context);
        // The loading dialog is dismissed in the response callback whatever the result.
        zLoading.showLoading("正在删除场景...");
        HttpRequestApi.doPostAsyn("/user.deleteScenario", param, false, new HttpRequestApi.CallBack() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onRequestComplete(Object result) {
                zLoading.dismiss();
                HashMap<String, Object> state = (HashMap<String, Object>) result;
                // Only a response without errorCode updates the cache, calls back and triggers the
                // lock request; on error the callback is never called.
                if (state.get("errorCode") == null) {
                    // The cache defaults to an empty JSON array when nothing is stored, which
                    // skips the removal but still calls back.
                    String scenarioListStr = (String) SPUtils.get(context, "SCENARIOLIST", "[]");
                    ArrayList<HashMap<String, Object>> scenarioList = (ArrayList<HashMap<String, Object>>) Utils.fromJSon(scenarioListStr, false);
                    if (null != scenarioList && scenarioList.size() > 0) {
                        for (HashMap<String, Object> item : scenarioList) {
                            if (ouid.equals(item.get("OUID"))) {
                                // Removing while iterating only works because the loop breaks
                                // right after, so only the first entry with this OUID is dropped.
                                scenarioList.remove(item);
                                break;
                            }
                        }

                        SPUtils.put(context, "SCENARIOLIST", JSON.toJSONString(scenarioList));
                    }

                    if (callBack != null) {
                        callBack.onRequestComplete(state);
                    }

                    // This runs after the cache is written and the callback has fired.
                    Lock.getLockInstance(context).request(context, "setting");
                }
            }
        }, context);
    }

    /**
     * 保存场景
     */
    public void saveScenario(final Map<String, Object> param, final Context context, final HttpRequestApi.CallBack callBack) {
        App.Location location = App.getAppInstance().getLocation();
        param.put("gpsType", location.getGpsType());
        // Indoor state 1 is sent as isOutdoor 0; any other value is sent as 1.
        param.put("isOutdoor", location.getUserIndoorState() == 1 ? 0 : 1); // 是否室外

        String url = "/user.saveScenario";
        // A present ouid means the scenario already exists, so the update endpoint is used.
        if (param.get("ouid") != null) {// 修改场景
            url = "/user.updateScenario";
        }

        int scenarioType = 0;
        String scenarioListStr = (String) SPUtils.get(context, "SCENARIOLIST", "[]");
        ArrayList<HashMap<String, Object>> scenarioList = (ArrayList<HashMap<String, Object>>) Utils.fromJSon(scenarioListStr, false);
        if (scenarioList != null && scenarioList.size() > 0) {
            for (HashMap<String, Object> scenario : scenarioList) {
                // A null WiFi on either side counts as empty, so two scenarios without WiFi are
                // compared by distance alone.
                String scenarioWifi = scenario.get("WIFI") == null ? "" : (String) scenario.get("WIFI");
                String paramWifi = param.get("wifi") == null ? "" : (String) param.get("wifi");
                if (paramWifi.equals(scenarioWifi)) {
                    // 同一WiFi下50米范围内当做重复保存处理
                    double distance = DistanceUtil.getDistance(
                            new LatLng(Utils.castToDouble(scenario.get("LATITUDE")), Utils.castToDouble(scenario.get("LONGITUDE"))),
                            new LatLng(Utils.castToDouble(param.get("lat")), Utils.castToDouble(param.get("lon"))));
                    // Example: the same WiFi and points 30 metres apart mark a duplicate, so the
                    // toast is shown and no request or loading dialog follows.
                    if (distance < 50) {
                        scenarioType = 1;
                        break;
                    }
                }
            }
        }
        if (scenarioType == 1) {
            T.showOnTop(context, "已有当前WiFi和地点的场景");
            return;
        }

        final String finalUrl = url;
        final ZLoading zLoading = new ZLoading(context);
        zLoading.showLoading("正在保存场景...");
        HttpRequestApi.doPostAsyn(url, param, new HttpRequestApi.CallBack() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onRequestComplete(Object result) {
                zLoading.dismiss();

                HashMap<String, Object> resultMap = (HashMap<String, Object>) result;
                // Any errorCode ends handling without touching the cache or calling back; a null
                // result is tolerated only for updates.
                if (resultMap != null && resultMap.get("errorCode") != null) {
                    return;
                }

                if ("/user.saveScenario".equals(finalUrl)) {
                    if (resultMap == null) {
                        return;
                    }
                }

                String scenarioListStr = (String) SPUtils.get(context, "SCENARIOLIST", "[]");
                ArrayList<HashMap<String, Object>> scenarioList = (ArrayList<HashMap<String, Object>>) Utils.fromJSon(scenarioListStr, false);
                HashMap<String, Object> scenario = null;
                if ("/user.updateScenario".equals(finalUrl)) {
                    // Every cached entry whose OUID matches is updated in place, and the last
                    // match is passed to the callback; if none matches, the callback gets null.
                    for (HashMap<String, Object> temp : scenarioList) {
                        if (temp.get("OUID").equals(param.get("ouid"))) {
                            // 修改列表中的数据
                            temp.put("ISSAFE", param.get("isSafe"));
                            temp.put("TAG", param.get("tag"));
                            temp.put("MOVETYPE", param.get("moveType"));
                            scenario = temp;
                        }
                    }
                } else {
                    if (null != scenarioList) {
                        // A new scenario is the server's response map itself, appended to the
                        // cache as returned.
                        scenario = resultMap;
                        scenarioList.add(scenario);
                    }
                }
                SPUtils.put(context, "SCENARIOLIST", JSON.toJSONString(scenarioList));

                if (callBack != null) {
                    callBack.onRequestComplete(scenario);
                }

                Lock.getLockInstance(context).request(context, "setting");
            }
        }, context);
    }

    /**
     * 获取当前的地理位置
     */
    public void requestLocation(Map<String, Object> param, final HttpRequestApi.CallBack callBack) {
        // When both LATITUDE and LONGITUDE are present, the callback fires synchronously with
        // these values as doubles under the lat and lon keys.
        if (param != null && param.get("LATITUDE") != null && param.get("LONGITUDE") != null) {
            if(callBack != null) {
                Map<String, Object> locat = new HashMap<String, Object>();
                locat.put("lat", Utils.castToDouble(param.get("LATITUDE")));
                locat.put("lon", Utils.castToDouble(param.get("LONGITUDE")));
                callBack.onRequestComplete(locat);
            }
        } else {
            // Otherwise the callback fires later, when the app's location listener delivers a
            // BDLocation.
            App.getAppInstance().requestLocation(new ReceiverLocationListener() {
                @Override
                public void runReceiver(BDLocation location) {
                    if(callBack != null) {
                        Map<String, Object> locat = new HashMap<String, Object>();
                        locat.put("lat", location.getLatitude());
                        locat.put("lon", location.getLongitude());
                        callBack.onRequestComplete(locat);
                    }
                }
            });
        }
    }
}
