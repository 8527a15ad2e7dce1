/*
 * Runs the scene decision end to end on the control screen. openWithScene registers an account
 * with one scene at 30.0, 120.0, stores its ID for the app, and opens ControlActivity for a
 * BagLock by address. Each test then triggers a decision, either a zipper close with the place set
 * through system properties or joining the scene's Wi-Fi, and checks the bag state, the last log
 * entry and the tip. The fields are set only by openWithScene, so every test calls it before using
 * them.
 */
package com.obdenor;

import static ble.BagLinkTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import application.App;

import ble.BagLinkTest;

import com.zuipro.obdenor.R;

import common.SPUtils;

import device.BagLock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import server.WithServer;

import third.AutoTextView;

/**
 * The scene decision (J16): Lock.request → index.html → the server's /Lock.onLock → the callback
 * the service registers → the bag locks or unlocks, and the reply is the log entry and the tip
 * the control screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneDecisionTest extends WithServer {
    private App app;
    private BagLock bag;
    private ControlActivity activity;

    @AfterClass
    public static void clearPlace() {
        // The place properties are cleared after the class so later classes do not read this
        // place.
        System.clearProperty("obdenor.lat");
        System.clearProperty("obdenor.lon");
    }

    /** A signed-in account with one scene, on the control screen with its bag. */
    private void openWithScene(String mobile, String name, String wifi, int isSafe) throws Exception {
        // Resets the lock left by earlier tests before a new bag is created.
        BagLinkTest.resetLock();
        app = App.getAppInstance();
        Map<String, Object> user = server.register(mobile, "secret", "小明");
        Map<String, Object> scene = new HashMap<>();
        scene.put("s", user.get("ID"));
        scene.put("name", name);
        scene.put("wifi", wifi);
        scene.put("lat", 30.0);
        scene.put("lon", 120.0);
        scene.put("isSafe", isSafe);
        server.call("/user.saveScenario", scene);
        // Stores the account ID in SPUtils, where the app reads the account to act for.
        SPUtils.put(app, "ID", user.get("ID"));
        bag = new BagLock("00:11:22:33:44:66");
        Intent intent = new Intent(app, ControlActivity.class).putExtra("deviceAddress", bag.getAddress());
        activity = Robolectric.buildActivity(ControlActivity.class, intent).setup().get();
        // Two seconds let the control screen connect to the bag before the test acts.
        idle(2000);
    }

    private HashMap<String, Object> lastLog() {
        List<HashMap<String, Object>> logs = app.getLogList();
        // The newest entry is last; an empty log makes get throw.
        return logs.get(logs.size() - 1);
    }

    @Test
    public void theBagsLockRequestAtAnUnsafeSceneLocksIt() throws Exception {
        // 30.0001 is about 11 m north of the scene at 30.0.
        System.setProperty("obdenor.lat", "30.0001");
        System.setProperty("obdenor.lon", "120.0");
        openWithScene("13800000001", "地铁站", null, 0);
        // Fixes the place from the properties before the bag asks for a decision.
        app.requestLocation(null);
        bag.openZipper();
        // Opening and then closing the zipper makes the bag send its lock request.
        bag.closeZipper();
        idle(1000);

        assertTrue(bag.isLocked());
        assertEquals("不安全场景「地铁站」，已上锁", lastLog().get("result"));
        // The logged scene carries isWarring 1 for the unsafe scene.
        assertEquals(1, ((HashMap) lastLog().get("scene")).get("isWarring"));
        AutoTextView tip = (AutoTextView) activity.findViewById(R.id.lock_tip);
        // AutoTextView switches views, so the shown tip is read from getCurrentView.
        assertEquals("不安全场景「地铁站」，已上锁", ((TextView) tip.getCurrentView()).getText().toString());
    }

    @Test
    public void joiningTheWifiOfASafeSceneUnlocksTheBag() throws Exception {
        openWithScene("13800000002", "家", "aa:bb:cc:dd:ee:ff|home", 1);
        // The bag is locked first so that an unlock can be seen.
        activity.findViewById(R.id.control_lock_layout).performClick();
        idle(500);
        assertTrue(bag.isLocked());

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("aa:bb:cc:dd:ee:ff");
        // BSSID and SSID match the scene's "aa:bb:cc:dd:ee:ff|home".
        shadowOf(wifi).setSSID("home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast is what makes the app read the new network and ask for a
        // decision.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(500);

        assertFalse(bag.isLocked());
        // The unlock is logged with resultType "indoorOutdoor".
        assertEquals("indoorOutdoor", lastLog().get("resultType"));
    }
}
