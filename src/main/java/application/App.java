package application;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import ble.BluetoothLeService;

import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.obdenor.ReceiverLocationListener;

import common.SPUtils;
import common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The application (the manifest's application class): process-wide state that the bag, the
 * location client and the network monitor report, read by the screens and by Lock. It starts
 * the Bluetooth service at once, so the control screen finds it running.
 */
public class App extends MyApplication {
    private static App appInstance;

    /**
     * DEV adds the control screen's test page. The system property obdenor.env=DEV selects it;
     * anything else is RELEASE.
     */
    public enum EnvironmentType { DEV, RELEASE }

    private final Location location = new Location();
    private NetWork netWork;
    // isLock: 1 locked, 0 unlocked, -1 unknown until the bag reports
    private int isLock = -1, lockReq = 0, battery = 0, charge = 0, lockType = 0;
    private final List<HashMap<String, Object>> logList = new ArrayList<HashMap<String, Object>>();
    private final List<HashMap<String, Object>> notifyList = new ArrayList<HashMap<String, Object>>();
    private boolean requestConnect = false;
    private LocationClient mLocationClient;
    private final List<ReceiverLocationListener> locationListeners = new ArrayList<ReceiverLocationListener>();

    public static App getAppInstance() {
        return appInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appInstance = this;
        addBackgroundNotify();
        refreshNetWork();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A new network asks for a new scene decision while the bag is linked; leaving or
                // joining wifi counts as going out or in.
                int indoor = location.userIndoorState;
                if (refreshNetWork()) request(indoor != location.userIndoorState ? "indoorOutdoor" : "network");
            }
        }, filter);
        mLocationClient = new LocationClient(this);
        mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                location.update(bdLocation);
                List<ReceiverLocationListener> waiting = new ArrayList<ReceiverLocationListener>(locationListeners);
                locationListeners.clear();
                for (ReceiverLocationListener listener : waiting) listener.runReceiver(bdLocation);
            }
        });
        mLocationClient.start();
        BluetoothLeService.create(this);
    }

    public EnvironmentType getEnvironment() {
        return "DEV".equals(System.getProperty("obdenor.env")) ? EnvironmentType.DEV : EnvironmentType.RELEASE;
    }

    /**
     * The phone's system name, told from its maker: EMUI on Huawei and Honor phones, MIUI on
     * Xiaomi, else the maker's name.
     */
    public static String getName() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toUpperCase();
        if (maker.contains("HUAWEI") || maker.contains("HONOR")) return "EMUI";
        if (maker.contains("XIAOMI")) return "MIUI";
        return maker;
    }

    /**
     * Asks for a scene decision of the given result type while the bag is linked.
     */
    private void request(String resultType) {
        BluetoothLeService service = BluetoothLeService.getInstance();
        if (service != null && service.getmConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            model.Lock.getLockInstance(this).request(this, resultType);
        }
    }

    public Location getLocation() {
        return location;
    }

    public LocationClient getmLocationClient() {
        return mLocationClient;
    }

    /**
     * Asks for a new fix; the listener (may be null) gets it once.
     */
    public void requestLocation(ReceiverLocationListener listener) {
        if (listener != null) locationListeners.add(listener);
        if (mLocationClient.isStarted()) mLocationClient.requestLocation();
        else mLocationClient.start();
    }

    public NetWork getNetWork() {
        return netWork;
    }

    /**
     * Reads the active network and the wifi link; true when it differs from the one known.
     */
    private boolean refreshNetWork() {
        NetWork now = new NetWork();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        now.enabled = info != null && info.isConnected();
        now.wifi = now.enabled && info.getType() == ConnectivityManager.TYPE_WIFI;
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (now.wifi && wm != null && wm.getConnectionInfo() != null) {
            WifiInfo wifiInfo = wm.getConnectionInfo();
            now.bSsid = wifiInfo.getBSSID() == null ? "" : wifiInfo.getBSSID();
            now.ssid = wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID().replace("\"", "");
            List<ScanResult> results = wm.getScanResults();
            for (ScanResult result : results == null ? new ArrayList<ScanResult>() : results) {
                // An open network (no WEP/WPA in its capabilities) counts as public wifi.
                if (now.bSsid.equals(result.BSSID)) {
                    now.publicWiFi = !result.capabilities.contains("WEP") && !result.capabilities.contains("WPA");
                }
            }
        }
        // the phone counts as indoors while it is on wifi
        location.userIndoorState = now.wifi ? 1 : 0;
        boolean changed = netWork == null || netWork.enabled != now.enabled || netWork.wifi != now.wifi || !netWork.bSsid.equals(now.bSsid);
        netWork = now;
        return changed;
    }

    public int getIsLock() {
        return isLock;
    }

    public void setIsLock(int isLock) {
        this.isLock = isLock;
    }

    public int getLockReq() {
        return lockReq;
    }

    public void setLockReq(int lockReq) {
        this.lockReq = lockReq;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    /**
     * 1 automatic (service), 2 manual: see MyProfile.LockProfile.
     */
    public void setLockType(int lockType) {
        this.lockType = lockType;
    }

    public int getLastLockType() {
        return lockType;
    }

    public boolean getRequestConnect() {
        return requestConnect;
    }

    public void setRequestConnect(boolean requestConnect) {
        this.requestConnect = requestConnect;
    }

    /**
     * The result log, oldest entry first. Each entry holds result (the text shown), scene (a
     * map; isWarring above 0 marks a warning), canClick and uuid.
     */
    public List<HashMap<String, Object>> getLogList() {
        return logList;
    }

    /**
     * Notices, newest first: title, type and the keys the notice page reads.
     */
    public List<HashMap<String, Object>> getNotifyList() {
        return notifyList;
    }

    private HashMap<String, Object> addLog(String result, HashMap<String, Object> scene, Object canClick, Object uuid) {
        HashMap<String, Object> entry = new HashMap<String, Object>();
        entry.put("result", result);
        entry.put("scene", scene);
        entry.put("canClick", canClick == null ? false : canClick);
        entry.put("uuid", uuid == null ? UUID.randomUUID().toString() : uuid.toString());
        entry.put("time", Utils.now());
        logList.add(entry);
        fireLockResult("log");
        return entry;
    }

    /**
     * Stores the scene decision the page answered (result, scene, canClick, uuid).
     */
    public void setLastResult(JSONObject json, String resultType) {
        JSONObject scene = json.getJSONObject("scene");
        HashMap<String, Object> entry = addLog(json.getString("result"),
                scene == null ? new HashMap<String, Object>() : new HashMap<String, Object>(scene),
                json.get("canClick"), json.get("uuid"));
        entry.put("resultType", resultType);
    }

    /**
     * Stores a lock or unlock of the app's own (a map from buildLogMap with its DESC) as the
     * entry's scene.
     */
    public void setLastResult(HashMap<String, Object> logMap) {
        addLog(logMap.get("time") + " " + logMap.get("DESC"), logMap, false, null);
    }

    /**
     * type 0 lock, 1 unlock.
     */
    public HashMap<String, Object> buildLogMap(int type) {
        HashMap<String, Object> logMap = new HashMap<String, Object>();
        logMap.put("type", type);
        logMap.put("time", Utils.nowTime());
        logMap.put("locationName", location.getLocationName());
        return logMap;
    }

    public void setWarringResult(String text) {
        HashMap<String, Object> scene = new HashMap<String, Object>();
        scene.put("isWarring", 1);
        addLog(text, scene, false, null);
    }

    /**
     * The newest entry that is no warning; an empty map when there is none.
     */
    public Map getLastNotWarringLogList() {
        for (int i = logList.size() - 1; i >= 0; i--) {
            HashMap<String, Object> scene = (HashMap<String, Object>) logList.get(i).get("scene");
            if (scene == null || Utils.castToInt(scene.get("isWarring")) <= 0) return logList.get(i);
        }
        return new HashMap<String, Object>();
    }

    private HashMap<String, Object> findLog(String uuid) {
        for (HashMap<String, Object> entry : logList) {
            if (uuid.equals(entry.get("uuid"))) return entry;
        }
        return null;
    }

    /**
     * Puts the scene saved in the scene editor into the entry with this uuid.
     */
    public HashMap<String, Object> setResultByUuid(String uuid, HashMap<String, Object> scene) {
        HashMap<String, Object> entry = findLog(uuid);
        if (entry != null) entry.put("scene", scene);
        return entry;
    }

    /**
     * Empties the scene of the entry with this uuid, after the scene was deleted.
     */
    public HashMap<String, Object> setEmptySceneByUuid(String uuid) {
        HashMap<String, Object> entry = findLog(uuid);
        if (entry != null) entry.put("scene", new HashMap<String, Object>());
        return entry;
    }

    public void addNotify(String text) {
        HashMap<String, Object> notify = new HashMap<String, Object>();
        notify.put("title", text);
        notify.put("type", "notify");
        notify.put("time", Utils.now());
        notifyList.add(0, notify);
        fireLockResult("notify");
    }

    /**
     * The notice row that leads to the phone's background-run settings.
     */
    private void addBackgroundNotify() {
        HashMap<String, Object> notify = new HashMap<String, Object>();
        notify.put("title", MyProfile.STARTUP_TIP[3]);
        notify.put("type", "requestAcl");
        notify.put("key", MyProfile.RUN_BACKGROUND_PERMISSION);
        notify.put("canClick", true);
        notifyList.add(notify);
    }

    private void fireLockResult(String listener) {
        BluetoothLeService service = BluetoothLeService.getInstance();
        if (service != null) service.fireLockResult(listener);
    }

    /**
     * The scene of SCENARIOLIST at the current place: the same wifi, or within 50 m. A copy
     * with isSafe (the scene's ISSAFE), or null.
     */
    public HashMap<String, Object> getCurrentSafe() {
        Object scenes = Utils.fromJSon((String) SPUtils.get(this, "SCENARIOLIST", ""), false);
        if (!(scenes instanceof List)) return null;
        for (Object item : (List) scenes) {
            if (!(item instanceof HashMap)) continue;
            HashMap<String, Object> scene = (HashMap<String, Object>) item;
            String wifi = scene.get("WIFI") == null ? "" : scene.get("WIFI").toString();
            boolean sameWifi = netWork != null && netWork.isWifi() && !"".equals(netWork.getBSsid())
                    && wifi.startsWith(netWork.getBSsid() + "|");
            boolean near = location.getLatitude() != 0 && scene.get("LATITUDE") != null && scene.get("LONGITUDE") != null
                    && location.distance(Utils.castToDouble(scene.get("LATITUDE")), Utils.castToDouble(scene.get("LONGITUDE"))) <= 50;
            if (sameWifi || near) {
                HashMap<String, Object> safe = new HashMap<String, Object>(scene);
                safe.put("isSafe", Utils.castToInt(scene.get("ISSAFE")));
                return safe;
            }
        }
        return null;
    }

    /**
     * Resets the state of the signed-in account (logout).
     */
    public void clearParams() {
        isLock = -1;
        lockReq = 0;
        battery = 0;
        charge = 0;
        lockType = 0;
        requestConnect = false;
        logList.clear();
        notifyList.clear();
        addBackgroundNotify();
    }

    /**
     * The current and the last fix, with the facts derived from them.
     */
    public class Location {
        private double latitude, longitude, lastLatitude, lastLongitude;
        private String tag = "", locationName = "";
        // gpsType 1 once a fix has coordinates
        private int gpsType = 0, userIndoorState = -1, speedType = 0;
        private long time = 0, shortTime = 0;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getLastLatitude() {
            return lastLatitude;
        }

        public double getLastLongitude() {
            return lastLongitude;
        }

        public String getTag() {
            return tag;
        }

        public int getGpsType() {
            return gpsType;
        }

        /**
         * Milliseconds between the last two fixes.
         */
        public long getShortTime() {
            return shortTime;
        }

        /**
         * 1 indoor, 0 outdoor, -1 unknown.
         */
        public int getUserIndoorState() {
            return userIndoorState;
        }

        public String getLocationName() {
            return locationName;
        }

        /**
         * MyProfile.MotionState value of the last speed.
         */
        public int getSpeedType() {
            return speedType;
        }

        /**
         * "lat,lon"
         */
        public String getLocation() {
            return latitude + "," + longitude;
        }

        double distance(double lat, double lon) {
            return DistanceUtil.getDistance(new LatLng(latitude, longitude), new LatLng(lat, lon));
        }

        /**
         * A new fix: the one before becomes the last, the speed between them gives the motion
         * state, and the scene at the place gives the tag.
         */
        void update(BDLocation fix) {
            long now = System.currentTimeMillis();
            if (time > 0) {
                shortTime = now - time;
                double kmh = distance(fix.getLatitude(), fix.getLongitude()) / Math.max(shortTime, 1) * 3600;
                speedType = MyProfile.MotionState.BYBUS.getValue();
                for (MyProfile.MotionState state : MyProfile.MotionState.values()) {
                    if (kmh <= state.getSpeed()) {
                        speedType = state.getValue();
                        break;
                    }
                }
                lastLatitude = latitude;
                lastLongitude = longitude;
            }
            time = now;
            latitude = fix.getLatitude();
            longitude = fix.getLongitude();
            gpsType = latitude != 0 || longitude != 0 ? 1 : 0;
            locationName = fix.getLocationDescribe() == null ? "" : fix.getLocationDescribe();
            HashMap<String, Object> scene = getCurrentSafe();
            tag = scene == null || scene.get("TAG") == null ? "" : scene.get("TAG").toString();
        }
    }

    /**
     * The current network; its getters are what the scene decision's page reads.
     */
    public class NetWork {
        private boolean enabled, wifi, publicWiFi;
        private String bSsid = "", ssid = "";

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isWifi() {
            return wifi;
        }

        public boolean isPublicWiFi() {
            return publicWiFi;
        }

        public String getBSsid() {
            return bSsid;
        }

        public String getSsid() {
            return ssid;
        }
    }
}
