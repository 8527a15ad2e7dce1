package ble;

import static ble.BagLinkTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void anUnsafeSceneLocksTheBag() throws Exception {
        BagLinkTest.resetLock();
        App app = App.getAppInstance();
        Map<String, Object> user = server.register("13800000001", "secret", "小明");
        Map<String, Object> scene = new HashMap<>();
        scene.put("s", user.get("ID"));
        scene.put("name", "地铁站");
        scene.put("tag", "subway");
        scene.put("lat", 30.0);
        scene.put("lon", 120.0);
        scene.put("isSafe", 0);
        server.call("/user.saveScenario", scene);
        SPUtils.put(app, "ID", user.get("ID"));
        System.setProperty("obdenor.lat", "30.0001");
        System.setProperty("obdenor.lon", "120.0");
        app.requestLocation(null);

        BagLock bag = new BagLock("00:11:22:33:44:66");
        BluetoothLeService service = new BlueWrapper(app).bluetoothLeService;
        service.connect(bag.getAddress());
        idle(500);
        assertTrue(Lock.getLockInstance(app).request(app, "auto"));
        idle(500);

        assertTrue(bag.isLocked());
        List<HashMap<String, Object>> logs = app.getLogList();
        HashMap<String, Object> entry = logs.get(logs.size() - 1);
        assertEquals("不安全场景「地铁站」，已上锁", entry.get("result"));
        assertEquals(1, ((HashMap) entry.get("scene")).get("isWarring"));
        assertEquals("auto", entry.get("resultType"));
    }
}
