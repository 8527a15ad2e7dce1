/*
 * Tests Lock's commands through a BluetoothLeService connected to a BagLock at a fixed address.
 * Results are checked in the lock's own state, in the app's log list and in SPUtils values. setUp
 * clears Lock's static fields by reflection before connecting and before calling
 * Lock.getLockInstance, so each test gets a new Lock on the current App. idle advances the main
 * looper's clock, which lets lock replies and timed relocks happen. Location comes in through
 * system properties, which tearDown clears.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import application.App;

import common.SPUtils;

import device.BagLock;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import model.Lock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Lock's rules over BluetoothLeService and the bag (the lock stand-in): unlock waits for a lock
 * to end, the relock at an unsafe scene, and what the bag reports.
 */
@RunWith(RobolectricTestRunner.class)
public class BagLinkTest {
    private App app;
    private BagLock bag;
    private BluetoothLeService service;
    private Lock lock;

    /** Lock is a process singleton: each test starts with a fresh one on this test's App. */
    public static void resetLock() throws Exception {
        // These two static fields are set to null. If a field is renamed, getDeclaredField throws
        // NoSuchFieldException. AccountTest calls this too before it connects its own bag.
        for (String name : new String[]{"lock", "bridgeWebView"}) {
            java.lang.reflect.Field field = Lock.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() throws Exception {
        resetLock();
        app = App.getAppInstance();
        bag = new BagLock("00:11:22:33:44:55");
        service = new BlueWrapper(app).bluetoothLeService;
        service.connect(bag.getAddress());
        // Lets the connection finish before the Lock is obtained and commands are sent.
        idle(500);
        lock = Lock.getLockInstance(app);
    }

    @After
    public void tearDown() {
        System.clearProperty("obdenor.lat");
        System.clearProperty("obdenor.lon");
    }

    private String lastDesc() {
        List<HashMap<String, Object>> logs = app.getLogList();
        // Reads the scene DESC of the newest log entry. It throws if the log list is empty.
        return (String) ((HashMap) logs.get(logs.size() - 1).get("scene")).get("DESC");
    }

    @Test
    public void unlockWaitsForTheLockToEnd() {
        assertTrue(lock.lock(service, 2));
        // An unlock sent before the looper has run the pending lock is refused. After 500 ms the
        // lock has finished, and the same call succeeds.
        assertFalse(lock.unlock(service, 2));
        idle(500);
        assertTrue(bag.isLocked());
        assertTrue(lock.unlock(service, 2));
        idle(500);
        assertFalse(bag.isLocked());
        assertEquals(0, app.getIsLock());
        assertEquals("恢复开锁", lastDesc());
    }

    @Test
    public void unlockAtAnUnsafeSceneRelocksAfterTheZipperTime() {
        System.setProperty("obdenor.lat", "30.0");
        System.setProperty("obdenor.lon", "120.0");
        app.requestLocation(null);
        // The scene is 0.0001 degrees north of the phone, about 11 m, and marked ISSAFE 0. That
        // makes an unlock there temporary.
        SPUtils.put(app, "SCENARIOLIST", "[{\"OUID\":\"s1\",\"LATITUDE\":30.0001,\"LONGITUDE\":120.0,\"ISSAFE\":0,\"TAG\":\"office\"}]");
        // A relock time of 2, matched by the 2000 ms idle below that brings the relock.
        SPUtils.put(app, "ZIPPER_WARRING_TIME", "2");
        lock.lock(service, 2);
        idle(500);
        assertTrue(lock.unlock(service, 2));
        idle(500);
        assertFalse(bag.isLocked());
        assertEquals("临时开锁", lastDesc());
        idle(2000);
        assertTrue(bag.isLocked());
        assertEquals("恢复上锁", lastDesc());

        // 关闭报警 (99): no relock
        SPUtils.put(app, "ZIPPER_WARRING_TIME", "99");
        assertTrue(lock.unlock(service, 2));
        // 120 seconds of app time pass with the bag still unlocked.
        idle(120000);
        assertFalse(bag.isLocked());
    }

    @Test
    public void bagReportsReachTheAppAndThePhone() {
        lock.setSmallVoice(app, service, false);
        bag.unplugLed();
        bag.startCharging();
        bag.pressButton();
        idle(500);
        // With small voice off, both the bag and the stored "VOICE" read 2.
        assertEquals(2, bag.getVolume());
        assertEquals(2, (int) (Integer) SPUtils.get(app, "VOICE", 1));
        assertFalse(lock.isLedConnect());
        assertEquals(1, app.getCharge());
        // The button press on the bag reaches the phone as a vibration.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }
}
