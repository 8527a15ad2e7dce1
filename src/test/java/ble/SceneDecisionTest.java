package ble;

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

import application.App;

import common.SPUtils;

import device.BagLock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Lock;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import server.StubServer;

/**
 * The scene decision (J16): Lock.request → index.html → the server's /Lock.onLock → the callback
 * the service registers → the bag locks, and the reply becomes the log entry.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneDecisionTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.startForApp();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("obdenor.lat");
        System.clearProperty("obdenor.lon");
    }

    private App app;
    private BagLock bag;
    private BluetoothLeService service;

    /** A signed-in account with one scene, and the bag linked. */
    private void signInWithScene(String mobile, String name, String wifi, int isSafe) throws Exception {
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
        SPUtils.put(app, "ID", user.get("ID"));
        bag = new BagLock("00:11:22:33:44:66");
        service = new BlueWrapper(app).bluetoothLeService;
        service.connect(bag.getAddress());
        idle(500);
    }

    @Test
    public void anUnsafeSceneLocksTheBag() throws Exception {
        System.setProperty("obdenor.lat", "30.0001");
        System.setProperty("obdenor.lon", "120.0");
        signInWithScene("13800000001", "地铁站", null, 0);
        app.requestLocation(null);
        assertTrue(Lock.getLockInstance(app).request(app, "auto"));
        idle(500);

        assertTrue(bag.isLocked());
        List<HashMap<String, Object>> logs = app.getLogList();
        HashMap<String, Object> entry = logs.get(logs.size() - 1);
        assertEquals("不安全场景「地铁站」，已上锁", entry.get("result"));
        assertEquals(1, ((HashMap) entry.get("scene")).get("isWarring"));
        assertEquals("auto", entry.get("resultType"));
    }

    @Test
    public void joiningTheWifiOfASafeSceneUnlocksTheBag() throws Exception {
        signInWithScene("13800000002", "家", "aa:bb:cc:dd:ee:ff|home", 1);
        Lock.getLockInstance(app).lock(service, 2);
        idle(500);
        assertTrue(bag.isLocked());

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setSSID("home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(500);

        assertFalse(bag.isLocked());
        List<HashMap<String, Object>> logs = app.getLogList();
        assertEquals("indoorOutdoor", logs.get(logs.size() - 1).get("resultType"));
    }
}
