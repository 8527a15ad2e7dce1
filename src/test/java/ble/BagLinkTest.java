package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import application.App;

import com.obdenor.ReceiverListener;

import common.SPUtils;

import device.BagLock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import model.Lock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The link to the bag (the lock stand-in) through BlueWrapper and BluetoothLeService, and the
 * lock and unlock flows of Lock over it.
 */
@RunWith(RobolectricTestRunner.class)
public class BagLinkTest {
    private App app;
    private BagLock bag;
    private BluetoothLeService service;
    private Lock lock;

    /** Lock is a process singleton: each test starts with a fresh one on this test's App. */
    public static void resetLock() throws Exception {
        for (String name : new String[]{"lock", "bridgeWebView"}) {
            java.lang.reflect.Field field = Lock.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() throws Exception {
        resetLock();
        app = App.getAppInstance();
        bag = new BagLock("00:11:22:33:44:55");
        service = new BlueWrapper(app).bluetoothLeService;
        service.connect(bag.getAddress());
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
        return (String) ((HashMap) logs.get(logs.size() - 1).get("scene")).get("DESC");
    }

    @Test
    public void reconnectsUpToTheMaximumThenStops() {
        assertEquals(2, service.getmConnectionState());
        final List<Integer> seen = new ArrayList<>();
        service.addDisConnectListener(new ReceiverListener() {
            @Override
            public void runReceiver(Context context, Intent intent) {
                seen.add(service.getConnectCount());
            }
        });
        bag.goAway();
        idle(20000);
        assertEquals(Arrays.asList(0, 1, 2, 3), seen);
        assertEquals(0, service.getmConnectionState());
        assertEquals(1 + service.getMaxConnectCount(),
                shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bag.getAddress())).getBluetoothGatts().size());

        // a tap connects again, and a bag back in range within the attempts is found again
        bag.comeBack();
        service.connect(bag.getAddress());
        idle(500);
        assertEquals(2, service.getmConnectionState());
        bag.goAway();
        idle(1000);
        bag.comeBack();
        final int[] countAtDiscovery = {-1};
        service.addDiscoveredListener(new ReceiverListener() {
            @Override
            public void runReceiver(Context context, Intent intent) {
                countAtDiscovery[0] = service.getConnectCount();
            }
        });
        idle(3000);
        assertEquals(2, service.getmConnectionState());
        assertEquals(1, countAtDiscovery[0]);
        assertEquals(0, service.getConnectCount());
    }

    @Test
    public void lockIsAcceptedWithTheZipperClosed() {
        assertTrue(lock.lock(service, 2));
        idle(500);
        assertTrue(bag.isLocked());
        assertEquals(1, app.getIsLock());
        assertFalse(lock.isLocking());
        assertEquals("上锁至下一场景", lastDesc());
        assertEquals(Arrays.asList("QRY_LOCKREQ", "CMD_LOCK"), bag.getCommands());
    }

    @Test
    public void lockIsRefusedWithTheZipperOpen() {
        bag.openZipper();
        assertTrue(lock.lock(service, 2));
        idle(500);
        assertFalse(bag.isLocked());
        assertEquals(0, app.getIsLock());
        assertEquals(2, bag.getBeep());
        assertTrue(lock.isShowLockError());
        assertFalse(lock.isLocking());
    }

    @Test
    public void unlockWaitsForTheLockToEnd() {
        assertTrue(lock.lock(service, 2));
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
        SPUtils.put(app, "SCENARIOLIST", "[{\"OUID\":\"s1\",\"LATITUDE\":30.0001,\"LONGITUDE\":120.0,\"ISSAFE\":0,\"TAG\":\"office\"}]");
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
    }

    @Test
    public void bagReportsReachTheAppAndThePhone() {
        lock.setSmallVoice(app, service, false);
        bag.unplugLed();
        bag.startCharging();
        bag.pressButton();
        idle(500);
        assertEquals(2, bag.getVolume());
        assertEquals(2, (int) (Integer) SPUtils.get(app, "VOICE", 1));
        assertFalse(lock.isLedConnect());
        assertEquals(1, app.getCharge());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }
}
