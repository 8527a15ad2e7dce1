/*
 * Drives a Bluetooth lock device through named commands written to BluetoothLeService, including
 * its lights, buzzer, volume and notifications, and asks a script in a hidden BridgeWebView for
 * decisions by sending it a JSON snapshot of location, network, settings and state. The class is a
 * process-wide singleton, and its Led, Handler and script page are shared by every caller. Both
 * lock and unlock consult App's lock flag before writing anything. lock applies its result inside
 * the reply listener of the lock command, while unlock records its result before sending the
 * unlock command and may post a delayed relock on the Handler. lock sets the locking flag, and
 * unlock refuses to run while it is set.
 */
package model;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.ArrayMap;
import android.util.Log;

import api.HttpRequestApi;

import application.App;
import application.MyProfile;

import ble.BluetoothLeService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.obdenor.LockerCallback;
import com.obdenor.ReceiverBooleanListener;
import com.obdenor.TimeListFragment;

import common.L;
import common.SPUtils;
import common.Utils;
import common.WebViewTool;

import java.util.HashMap;

public class Lock {

    private static WebViewTool webViewTool;
    /**
     * The one instance handed out by getLockInstance; it is built on the first call and reused
     * afterwards.
     */
    private static Lock lock;
    /**
     * Static page that runs the decision script; initWebView creates it, and every request reuses
     * it.
     */
    private static BridgeWebView bridgeWebView;
    private boolean ledConnect;
    private boolean isInit;
    /**
     * lock sets this to true before the lock command is written; while it is true, unlock returns
     * false without writing anything. Within this class, only setLocking can set it back to false.
     */
    private boolean locking = false;
    public LockerCallback lockerCallback;
    private Handler handler;
    /**
     * Relock task posted by unlock. Both lock and unlock remove it and null it before doing their
     * own work, so at most one relock is pending at a time.
     */
    private Runnable lockRunnable;
    /**
     * Becomes true once request gets past its connection check; nothing in this class resets it.
     */
    private boolean requestedLock = false;
    public boolean isRequestedLock() {
        return requestedLock;
    }

    private Lock(Context context) {
        this.context = context;
        // new Handler() binds to the calling thread's Looper, so the first getLockInstance call
        // must come from a thread that has one; the delayed relock runs on that thread.
        handler = new Handler();
        // Also creates the Led, so getLed is non-null once construction finishes.
        initWebView(context);
    }

    public boolean isLedConnect() {
        return ledConnect;
    }

    public void setLedConnect(boolean ledConnect) {
        this.ledConnect = ledConnect;
    }

    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean init) {
        isInit = init;
    }

    public boolean isLocking() {
        return locking;
    }

    public void setLocking(boolean locking) {
        this.locking = locking;
    }

    private int sleepState = 2;
    public int getSleepState() {
        return sleepState;
    }

    public void setSleepState(int sleepState) {
        this.sleepState = sleepState;
    }

    /**
     * Cleared by requestLock with no listener, by a lock reply whose lockReq is 1, and at the
     * start of unlock; set when a lock reply carries any other lockReq.
     */
    private boolean showLockError = false;
    public boolean isShowLockError() {
        return showLockError;
    }

    /**
     * Starts at 1, and autoLed puts it back to 1 when it switches away from a "reset" light type.
     */
    private int isLong = 1;
    public int getIsLong() {
        return isLong;
    }

    public void setIsLong(int isLong) {
        this.isLong = isLong;
    }

    /**
     * 1 after buzzer writes a beep and 0 after closeBuzzer; closeBuzzer uses it to skip a second
     * off command.
     */
    private int buzzerState = 0;
    public int getBuzzerState() {
        return buzzerState;
    }

    public void setBuzzerState(int buzzerState) {
        this.buzzerState = buzzerState;
    }

    private Led led;

    public Led getLed() {
        return led;
    }

    public void setLed(Led led) {
        this.led = led;
    }

    /**
     * Holds the current light state, 1 after openLed and 0 after closeLed, plus the type last set
     * by autoLed, which decides whether the next call toggles one light or switches to another.
     */
    public class Led{
        private String ledType;
        private int ledState = 0;

        public int getLedState() {
            return ledState;
        }


        /**
         * Asks the script for a new decision with runType "led" only when the state really changes
         * and isUserClick is true. openLed and closeLed pass false for the FIND_FLASH1 suffix, so
         * that flash never triggers a request. The BluetoothLeService instance is passed as the
         * Context.
         */
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        public void setLedState(int ledState , boolean isUserClick) {
            boolean sendMsg = (this.ledState != ledState) ;
            this.ledState = ledState;
            if (sendMsg && isUserClick) {
                BluetoothLeService service = BluetoothLeService.getInstance();
                if (service != null) {
                    Lock.getLockInstance(context).request(service,"led");
                }
            }
        }

        public String getLedType() {
            return ledType;
        }

        public void setLedType(String ledType) {
            this.ledType = ledType;
        }
    }
    /**
     * Maps the stored SAFE_LEVEL, which reads as 1 when unset, to a label. Levels 1, 2 and 3 each
     * have their own label, and any other value falls back to the same label as 2.
     */
    public static String getSafeLevel(Context context){
        String safeLevel= "一般";

        switch (((int) SPUtils.get(context, "SAFE_LEVEL",1))){
            case 1:
                safeLevel = "谨慎";
                break;
            case 2:
                safeLevel = "一般";
                break;
            case 3:
                safeLevel = "轻松";
                break;
        }
        return safeLevel;
    }


    /**
     * Uses the same mapping as getSafeLevel but returns the longer description; an unset level
     * reads as 1, and out-of-range values get the level 2 text.
     */
    public static  String getSafeLevelDesc(Context context){
        String  safeLevelDesc= "让聪明的小Z来帮您吧";
        int security = (int) SPUtils.get(context, "SAFE_LEVEL",1);

        switch (security){
            case 1:
                safeLevelDesc= "只有家才是安全的港湾";
                break;
            case 2:
                safeLevelDesc= "让聪明的小Z来帮您吧";
                break;
            case 3:
                safeLevelDesc= "除了人多的地儿，我哪都不怕";
                break;
        }
        return safeLevelDesc;
    }

    public LockerCallback getLockerCallback() {
        return lockerCallback;
    }

    public void setLockerCallback(LockerCallback lockerCallback) {
        this.lockerCallback = lockerCallback;
    }

    private Context context;

    /**
     * Loads MyProfile.HTMLURL, with the request parameters appended, into a fresh script page with
     * JavaScript enabled. It also replaces the Led, so calling it resets the light state to 0 and
     * clears the led type.
     */
    private void initWebView(Context context) {
        bridgeWebView = new BridgeWebView(context);
        bridgeWebView.getSettings().setJavaScriptEnabled(true);
        StringBuffer httpParam =  HttpRequestApi.getParamStringBuffer(context,null);
        String url = MyProfile.HTMLURL + httpParam;
        bridgeWebView.setDefaultHandler( new DefaultHandler());
        bridgeWebView.loadUrl(url);
        led = new Led();
    }

    /**
     * Creates the singleton on the first call using that Context; later calls return the same
     * instance and ignore their argument.
     */
    public static Lock getLockInstance(Context context) {
        if (lock == null) {
            lock = new Lock(context);
        }
        return lock;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public boolean request(final Context context, final String type) {
         return  this.request(context, type, null);
    }

    /**
     * Starts the map with the current and previous coordinates from App, then hands it to the
     * four-argument request, which adds the remaining fields.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public boolean request(final Context context, final String type, final HttpRequestApi.CallBack callBack){
        ArrayMap<String, Object> map = new ArrayMap<>();
        final App app = App.getAppInstance();
        final App.Location location = app.getLocation();
        map.put("latitude", location.getLatitude());
        map.put("longitude", location.getLongitude());
        map.put("lastLatitude", location.getLastLatitude());
        map.put("lastLongitude", location.getLastLongitude());
        return  this.request( context,  type,  map,  callBack);
    }

    /**
     * map must be non-null, since fields are put into it. Returns false with no side effects
     * unless the service exists and is connecting or connected. True means the script call was
     * dispatched, not answered.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public boolean request(final Context context, final String type,ArrayMap<String, Object> map, final HttpRequestApi.CallBack callBack) {
        final BluetoothLeService service = BluetoothLeService.getInstance();

        // only while the service is connected or connecting
        if (service == null
                || (service.getmConnectionState() != BluetoothProfile.STATE_CONNECTED &&
                service.getmConnectionState() != BluetoothProfile.STATE_CONNECTING)) {
            return  false;
        }
        requestedLock = true;
        // bridgeWebView is static and is normally set by the constructor; if it is null, it is
        // rebuilt on the singleton, which also replaces the Led.
        if (bridgeWebView == null) {
            lock.initWebView(context);
        }
        final App.Location location = App.getAppInstance().getLocation();
        App.NetWork network = App.getAppInstance().getNetWork();
        String time = Utils.nowTime();
        String unLockTime = TimeListFragment.getShowTime(context, "TIME_UNLOCK_LIST");
        String scene1 = (String) SPUtils.get( context, "SCENARIOLIST", "");
        App app = App.getAppInstance();

        // SAFE_LEVEL defaults to 2 here, while getSafeLevel and getSafeLevelDesc read it with a
        // default of 1.
        map.put("safeLevel", SPUtils.get(context, "SAFE_LEVEL",2));
        map.put("tag", location.getTag());
        map.put("gpsType", location.getGpsType());
        map.put("shortRequestLocationTime", location.getShortTime());
        map.put("network", network);
        map.put("runType",  type);
        map.put("isIndoor", location.getUserIndoorState());
        map.put("scene1", scene1);
        // Read straight from the Led, so a request started by Led.setLedState already sees the new
        // state.
        map.put("ledState", lock.getLed().ledState);
        map.put("time", time);
        map.put("unLockTime", unLockTime);
        map.put("locationName", location.getLocationName());
        // True only when App's last lock type equals MyProfile.LockProfile.MANUAL_LOCK.
        map.put("isManual", app.getLastLockType() == MyProfile.LockProfile.MANUAL_LOCK);
        map.put("isLock", app.getIsLock());


        final String jsonString = JSON.toJSONString(map);

        L.writeLog(context, jsonString + "\r\n");
        // The reply arrives later through this callback: it is written out, then passed with the
        // original type to lockerCallback and then to callBack, each only if set.
        bridgeWebView.callHandler("Lock.onLock", jsonString, new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                L.writeLog(context, data + "\r\n");
                if (lockerCallback != null) {
                    lockerCallback.onCallback(context, data, type);
                }
                if(callBack != null){
                    callBack.onRequestComplete(data);
                }
            }
        });

        return  true;
    }




    /**
     * 锁车通用方法，建议用lock(BluetoothLeService service, int lockType)
     */

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void requestLock(BluetoothLeService service, final int lockType, final long delay,  final ReceiverBooleanListener callback) {
        service.writeCharacteristic("CMD_LOCK", delay, callback);
        if (callback == null) {
            App.getAppInstance().setLockType(lockType);
            showLockError = false;
            setLockResult(lockType,"auto",null,false);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void requestLock(BluetoothLeService service, final int lockType) {
        // Uses zero delay and no listener, so the result is recorded at once.
        this.requestLock(service, lockType,0L, null);
    }

    /**
     * 锁车方法
     */

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean lock(BluetoothLeService service, int lockType) {
        return  this.lock(service,lockType, "auto",null);
    }

    /**
     * 锁车方法，
     *
     * @param lockType:上锁方式
     */


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean lock(BluetoothLeService service, int lockType, String resultType, JSONObject json) {

        App app = App.getAppInstance();

        if (app.getIsLock() == 1){
            if (lockType == MyProfile.LockProfile.MANUAL_LOCK) {
                service.writeCharacteristic("QRY_LOCKED");
                service.writeCharacteristic("QRY_LOCKREQ", new ReceiverBooleanListener() {
                    @Override
                    public boolean runReceiverBoolean(Context context, Intent intent) {
                        if (app.getIsLock() == 0) {
                            // Retries the full lock only when the reply has flipped App to
                            // unlocked; the listener returns false in both cases.
                            lock(service,lockType, resultType, json);
                        }
                        return  false;
                    }

                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    public void runReceiverAfter(Context context, Intent intent) {
                        service.runFirstSend();
                    }
                });
            }else  if(lockType == MyProfile.LockProfile.SERVICE_LOCK){
                setLockResult(lockType,resultType,json,false);
            }
            return  false;
        }
        if (handler != null && lockRunnable != null) {
            handler.removeCallbacks(lockRunnable);
            lockRunnable = null;
        }
        locking = true;
        // Queries lock-request state before runLock writes CMD_LOCK with a delay of 100; the lock
        // reply is then judged by App's lockReq.
        service.writeCharacteristic("QRY_LOCKREQ");

        runLock(service, lockType, resultType, json);
        return  true;
    }

    /**
     * With json, the result is saved unless this is a service lock with setLockRes true, in which
     * case it is saved only when resultType is a substring of the listed kinds or the log list is
     * empty. Every caller in this class passes false, so json is always saved here.
     */
    private  void setLockResult(int lockType, String resultType,JSONObject json,boolean setLockRes){
        App app = App.getAppInstance();
        if (json != null) {
            if(lockType == MyProfile.LockProfile.SERVICE_LOCK && setLockRes){
                if ("network,indoorOutdoor,led,setting".contains(resultType) || app.getLogList().size() <= 0){
                    app.setLastResult(json, resultType);
                }
            }else {
                app.setLastResult(json, resultType);
            }
        } else {
            // Without json, a type 0 log entry is built and flagged as a message, and then its
            // DESC is chosen. A last scene of 临时开锁 yields 恢复上锁 for any lock type; otherwise only
            // manual locks write a result.
            boolean lastResult = false;
            HashMap<String,Object> logMap= app.buildLogMap(0);
            logMap.put("isMessage", 1);

            HashMap<String,Object> scene  =  (HashMap<String, Object>) app.getLastNotWarringLogList().get("scene");
            if (scene != null &&  "临时开锁".equals(scene.get("DESC")) ) {
                logMap.put("DESC", "恢复上锁");
                app.setLastResult(logMap);
                lastResult =  true;
            }
            if (!lastResult && lockType == MyProfile.LockProfile.MANUAL_LOCK) {

                HashMap<String,Object> lastLockLocation = app.getCurrentSafe();
                // No current safe place, or an isSafe of 1, gives 上锁至下一场景. Any other isSafe gives
                // 手动上锁, but only when USE_SAFE (1 if unset) is 1. Example: isSafe 0 with USE_SAFE
                // 1 writes 手动上锁; with USE_SAFE 0 it writes nothing.
                if (lastLockLocation == null || (lastLockLocation != null && Utils.castToInt(lastLockLocation.get("isSafe")) == 1) ) {
                    logMap.put("DESC", "上锁至下一场景");
                    app.setLastResult(logMap);
                } else if ((int) SPUtils.get(context, "USE_SAFE",1) == 1) {
                    logMap.put("DESC", "手动上锁");
                    app.setLastResult(logMap);
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void runLock(final BluetoothLeService service, final int lockType, final String resultType, final JSONObject json){
        final App app = App.getAppInstance();
        requestLock(service,lockType,100L,new ReceiverBooleanListener() {
            @Override
            public boolean runReceiverBoolean(Context context, Intent intent) {
                if (app.getLockReq() == 1) {
                    app.setLockType(lockType);
                    showLockError = false;
                    setLockResult(lockType,resultType,json,false);
                    return true;
                } else {
                    showLockError = true;
                    buzzer(service, 2);
                }
                return false;
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void runReceiverAfter(Context context, Intent intent) {
                service.runFirstSend();
            }
        });
    }

    /**
     * 开牵引线
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void openAlert(BluetoothLeService service) {
        service.writeCharacteristic("CMD_ALERT_ON");
    }

    /**
     * 关牵引线
     */

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void closeAlert(BluetoothLeService service) {
        service.writeCharacteristic("CMD_ALERT_OFF",100L);
    }

    /**
     * 解锁方法
     *
     * @param lockType：解锁方式
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean unlock(BluetoothLeService service, int lockType) {
        return  this.unlock(service,lockType, "manual",null);
    }

    /**
     * Mirrors setLockResult for unlocking, with the same json branch. unlock passes setLockRes
     * true only on its already-unlocked path, so only there is a service unlock's json filtered by
     * resultType and the log list.
     */
    public void setUnLockResult( int lockType,String resultType,JSONObject json,boolean setLockRes) {
        App app = App.getAppInstance();
        if (json != null){
            if(lockType == MyProfile.LockProfile.SERVICE_LOCK && setLockRes){
                if ("network,indoorOutdoor,led,setting".contains(resultType) || app.getLogList().size() <= 0){
                    app.setLastResult(json, resultType);
                }
            }else {
                app.setLastResult(json, resultType);
            }
        }else {
            // Without json, a type 1 log entry is built. A last scene of 上锁至下一场景, the entry
            // setLockResult writes, yields 恢复开锁 for any lock type; otherwise only manual unlocks
            // go on.
            HashMap<String, Object> logMap = app.buildLogMap(1);
            logMap.put("isMessage", 1);
            boolean lastResult = false;
            HashMap<String, Object> scene = (HashMap<String, Object>) app.getLastNotWarringLogList().get("scene");


            if (scene != null && "上锁至下一场景".equals(scene.get("DESC"))) {
                logMap.put("DESC", "恢复开锁");
                app.setLastResult(logMap);
                lastResult = true;
            }

            HashMap<String, Object> lastLockLocation = app.getCurrentSafe();
            if (!lastResult && lockType == MyProfile.LockProfile.MANUAL_LOCK) {
                // An isSafe of 1 gives 恢复开锁, and any other non-zero value gives 手动开锁 when USE_SAFE
                // is 1. No place, or an isSafe of 0, gives 临时开锁, which a later lock without json
                // turns into 恢复上锁. Example: isSafe 2 with USE_SAFE 0 writes nothing.
                if (lastLockLocation != null
                        && Utils.castToInt(lastLockLocation.get("isSafe")) != 0) {
                    if (lastLockLocation != null &&  Utils.castToInt(lastLockLocation.get("isSafe")) == 1){
                        logMap.put("DESC", "恢复开锁");
                        app.setLastResult(logMap);
                    }else if ((int) SPUtils.get(context, "USE_SAFE",1) == 1){
                        logMap.put("DESC", "手动开锁");
                        app.setLastResult(logMap);
                    }
                } else {
                    logMap.put("DESC", "临时开锁");
                    app.setLastResult(logMap);
                }
            }
        }

    }

    /**
     * Refused while locking is set. If App already reports unlocked, a manual unlock re-queries
     * lock state, the result is recorded with filtering, and false is returned. Otherwise the
     * pending relock is cancelled, the lock type and result are recorded before CMD_UNLOCK is
     * written, and a relock may be scheduled.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean unlock(final BluetoothLeService service, int lockType,String resultType,JSONObject json) {
        if (isLocking()) {
            return  false;
        }
        App app = App.getAppInstance();
        showLockError = false;
        if(app.getIsLock() == 0 ) {
            if(lockType == MyProfile.LockProfile.MANUAL_LOCK) service.writeCharacteristic("QRY_LOCKED");
            setUnLockResult( lockType, resultType, json,true);
            return  false;
        }
        if (handler != null && lockRunnable != null) {
            handler.removeCallbacks(lockRunnable);
            lockRunnable = null;
        }

        app.setLockType(lockType);
        setUnLockResult( lockType, resultType, json,false);
        HashMap<String,Object>  lastLockLocation = app.getCurrentSafe();

        service.writeCharacteristic("CMD_UNLOCK");


        // A type 2 unlock at a place with isSafe 0 schedules a relock. ZIPPER_WARRING_TIME is in
        // seconds; -1, the default, and 99 (关闭报警) disable it and 0 means 500 ms. Example: 5 gives 5000 ms.
        if (lockType == MyProfile.LockProfile.MANUAL_LOCK && lastLockLocation != null
                && Utils.castToInt(lastLockLocation.get("isSafe")) == 0){
            int warringTime = Utils.castToInt(SPUtils.get(context, "ZIPPER_WARRING_TIME", "-1")) ;
            if (warringTime > -1 && warringTime != 99) {
                if (warringTime == 0)warringTime = 500;
                else warringTime = warringTime * 1000;
                // The relock calls lock as a SERVICE_LOCK with result type "auto", and it is
                // dropped if lock or unlock runs before it fires.
                lockRunnable = new Runnable() {
                    @Override
                    public void run() {
                        lock(service, MyProfile.LockProfile.SERVICE_LOCK);
                    }
                };
                handler.postDelayed(lockRunnable, warringTime);
            }
        }

        return true;
    }

    /**
     * 左转向灯
     *
     * @param suffix,左转向灯提示
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void left(BluetoothLeService service, String suffix) {
        autoLed(service, "L", suffix);

    }

    /**
     * 呼吸灯
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void hx(BluetoothLeService service) {
        // Uses _BREATH as the light type with an empty suffix, so openLed writes CMD_LED_BREATH
        // and closeLed writes CMD_LEDA_OFF.
        autoLed(service,   "_BREATH", "");
    }

    /**
     * 危险灯
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void urgent(BluetoothLeService service) {
        // Uses _WARNING as the light type with an empty suffix, so openLed writes CMD_LED_WARNING
        // and closeLed writes CMD_LEDA_OFF.
        autoLed(service,  "_WARNING", "");
    }

    /**
     * 自动开关灯
     *
     * @param ledType：L，B，R--左转向灯，尾灯，右转向灯
     * @param suffix:亮灯的种类
     */

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void autoLed(BluetoothLeService service, String ledType, String suffix) {
        if (led.ledState == 0) {
            openLed(service, ledType, suffix);
            led.setLedType(ledType);
        } else if (led.ledState == 1 && ledType.equals(led.getLedType())) {
            closeLed(service, ledType, suffix);
            led.setLedType(ledType);
        } else if (led.ledState == 1 && !ledType.equals(led.getLedType())) {
            String lastLedType = led.getLedType();
            Log.d("Lock", "closeLed");

            // A previous type of "reset" closes all three of L, B and R and restores isLong to 1,
            // instead of closing a single light.
            if ("reset".equals(led.getLedType())) {
                closeLed(service, "L", suffix);
                closeLed(service, "B", suffix);
                closeLed(service, "R", suffix);
                isLong = 1;
            } else {
                closeLed(service, lastLedType, suffix);
            }
            led.setLedType(ledType);
            openLed(service, ledType, suffix);

        }
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void closeLed(BluetoothLeService service, String ledType, String suffix) {
        if ("_BREATH".equals(ledType) || "_WARNING".equals(ledType)) {
            service.writeCharacteristic("CMD_LED" + "A" + "_OFF");
        } else {
            service.writeCharacteristic("CMD_LED" + ledType + "_OFF");
        }
        led.setLedState(0,!"FIND_FLASH1".equals(suffix));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void openLed(BluetoothLeService service, String ledType, String suffix) {

        service.writeCharacteristic("CMD_LED" + ledType + ("FIND_FLASH1".equals(suffix)?"_FLASH1":suffix));
        led.setLedState(1,!"FIND_FLASH1".equals(suffix));
    }

    /**
     * 右转向灯
     *
     * @param suffix,右转向灯提示
     */


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void right(BluetoothLeService service, String suffix) {
        autoLed(service, "R", suffix);
    }

    /**
     * 车灯
     *
     * @param suffix,刹车灯交互
     */

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stop(BluetoothLeService service, String suffix) {
        autoLed(service,"B", suffix);
    }


    /**
     * 开蜂鸣器，配 closeBuzzer
     *
     * @param type：蜂鸣类型
     */

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void buzzer(BluetoothLeService service, int type) {
        setBuzzerState(1);
        service.writeCharacteristic("CMD_BEEP" + "_" + type);
    }

    /**
     * 关蜂鸣器
     */


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void closeBuzzer(BluetoothLeService service) {
        // Nothing is written when no beep has been started since the last close.
        if (buzzerState == 0) return;
        setBuzzerState(0);
        service.writeCharacteristic("CMD_BEEP" + "_OFF",1000L);
    }


    /**
     * 蓝牙请求状态通用方法
     *
     * @param cmd：查询命令，如 QRY_LOCKREQ、QRY_LOCKED
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void queryCmd(BluetoothLeService service, String cmd) {
        service.writeCharacteristic(cmd);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void resetFlash(BluetoothLeService service, int sceneType) {

        if (isLong == 1 && sceneType == 0) {
            openLed(service, "L", "_FLASH2");
        } else {
            closeLed(service, "L", "_ON");
        }

        if (isLong == 1 && sceneType == 0) {
            openLed(service, "R", "_FLASH2");
        } else {
            closeLed(service, "R",  "_ON");
        }
    }

    /**
     * 推送通知消息
     *
     * @param type:通知类型（微信：W，短信：M，电话：C）
     */

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void showNotify(BluetoothLeService service, String type, int stopType) {
        // The stop type is appended with no separator, so W and 1 give CMD_NOTIFY_W1.
        service.writeCharacteristic("CMD_NOTIFY" + "_" + type + stopType);
    }

    /**
     * 声音大小设置
     *
     * @param volume：1--静音，2--小声，3--正常音量
     * @param hasVoice：设置后是否响一声蜂鸣器
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setVoice(final Context context, BluetoothLeService service, int volume, boolean hasVoice) {
        // Writes CMD_VOLUMN_ plus the level, then optionally beep type 1, which also sets
        // buzzerState to 1.
        service.writeCharacteristic("CMD_VOLUMN" + "_" + volume);
        if (hasVoice) this.buzzer(service, 1);
    }

    /**
     * 设置小声
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setSmallVoice(final Context context, BluetoothLeService service) {
        // Sounds the confirmation beep by default; setLargeVoice has the same default.
        setSmallVoice( context, service, true);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setSmallVoice(final Context context, BluetoothLeService service,boolean hasVoice) {
        setVoice(context, service, MyProfile.VoiceProfile.VOICE_SMALL, hasVoice);
    }

    /**
     * 设置大声
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setLargeVoice(final Context context, BluetoothLeService service) {
        setLargeVoice( context,  service,true);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setLargeVoice(final Context context, BluetoothLeService service, boolean hasVoice) {
        setVoice(context, service, MyProfile.VoiceProfile.VOICE_LARGE, hasVoice);
    }

    /**
     * 静音
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setMuteVoice(final Context context, BluetoothLeService service) {
        // Mute always sounds the confirmation beep after setting the level.
        setVoice(context, service, MyProfile.VoiceProfile.VOICE_MUTE, true);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setNotify(BluetoothLeService service, String notifyType, String switchWord) {
        // Builds the same command shape as showNotify but with a string suffix, so notifySMS with
        // "1" writes CMD_NOTIFY_M1.
        service.writeCharacteristic("CMD_NOTIFY" + "_" + notifyType + switchWord);
    }


    /**
     * 设置微信消息通知
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void notifyWechat(BluetoothLeService service,String switchWord) {
        setNotify(service, "W",switchWord);
    }

    /**
     * 设置短信消息通知
     */

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void notifySMS(BluetoothLeService service, String switchWord) {
        setNotify(service, "M", switchWord);
    }

    /**
     * 设置来电通知
     */

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void notifyPhone(BluetoothLeService service, String switchWord) {
        setNotify(service, "C", switchWord);
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void openBatUnLock(BluetoothLeService service) {
        service.writeCharacteristic("SET_BATUNLOCK_ON");
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void closeBatUnLock(BluetoothLeService service) {
        service.writeCharacteristic("SET_BATUNLOCK_OFF");
    }
}
