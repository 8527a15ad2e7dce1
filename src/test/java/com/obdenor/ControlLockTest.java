/*
 * Opens ControlActivity for one BagLock, with a session ID in preferences, and checks how the
 * screen follows the bag's range and zipper. It reads the BluetoothLeService singleton's
 * connection state and attempt count, the battery dial's status, and the app's notice and log
 * lists. setUp resets the shared lock state before anything else, because the service and App
 * instance persist between tests. Its idle(2000) lets the connect on open finish before each test
 * starts.
 */
package com.obdenor;

import static ble.BagLinkTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import application.App;

import ble.BagLinkTest;
import ble.BluetoothLeService;

import com.zuipro.obdenor.R;

import common.SPUtils;

import device.BagLock;

import java.util.HashMap;
import java.util.List;

import model.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import third.CircleProgressView;

/**
 * The control screen with the bag (the lock stand-in): connect on open (J8), also after a bag switch,
 * and lock (J9) as a person taps it.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlLockTest {
    private App app;
    private BagLock bag;
    private ControlActivity activity;

    @Before
    public void setUp() throws Exception {
        BagLinkTest.resetLock();
        app = App.getAppInstance();
        SPUtils.put(app, "ID", "session");
        bag = new BagLock("00:11:22:33:44:77");
        Intent intent = new Intent(app, ControlActivity.class)
                .putExtra("deviceAddress", bag.getAddress()).putExtra("deviceName", "ZUIPRO");
        // The address and name extras are what the screen connects to on open.
        activity = Robolectric.buildActivity(ControlActivity.class, intent).setup().get();
        idle(2000);
    }

    private CircleProgressView dial() {
        return (CircleProgressView) activity.findViewById(R.id.batteryProgress);
    }

    @Test
    public void aControlScreenOpenedAfterABagSwitchConnectsIt() {
        // After the link is dropped through Device, a new screen for the same address must connect
        // again by itself.
        new Device(activity).disconnectDevice(bag.getAddress(), "ZUIPRO");    // as enabling a bag in the settings does
        Intent intent = new Intent(app, ControlActivity.class)
                .putExtra("deviceAddress", bag.getAddress()).putExtra("deviceName", "ZUIPRO");
        activity = Robolectric.buildActivity(ControlActivity.class, intent).setup().get();
        idle(2000);
        // The tests read connection state 2 as linked.
        assertEquals(2, BluetoothLeService.getInstance().getmConnectionState());
        assertEquals(CircleProgressView.UNLOCKED, dial().getStatus());
    }

    @Test
    public void connectsOnOpenAndReconnectsUpToTheMaximum() {
        BluetoothLeService service = BluetoothLeService.getInstance();
        assertEquals(2, service.getmConnectionState());
        assertEquals(CircleProgressView.UNLOCKED, dial().getStatus());
        // Battery 80 and volume 2 are the values exchanged with the bag at connect.
        assertEquals(80, app.getBattery());
        assertEquals(2, bag.getVolume());

        // a loss reconnects, and tells so once linked again
        bag.goAway();
        idle(500);
        // Half a second after a loss, the dial shows ON_CONNECT while the reconnect runs.
        assertEquals(CircleProgressView.ON_CONNECT, dial().getStatus());
        bag.comeBack();
        idle(3000);
        assertEquals(2, service.getmConnectionState());
        // Once the bag is back and linked, the newest app notice has the blue_connect title.
        assertEquals(activity.getString(R.string.blue_connect), app.getNotifyList().get(0).get("title"));

        // out of range, the attempts run out
        bag.goAway();
        // 20 s out of range lets every attempt run out, and the service's count stops at its
        // maximum. The adapter's shadow then holds one BluetoothGatt per attempt plus the two
        // earlier links (on open and after comeBack), hence 2 + max.
        idle(20000);
        assertEquals(CircleProgressView.UN_CONNECT, dial().getStatus());
        assertEquals(service.getMaxConnectCount(), service.getConnectCount());
        assertEquals(2 + service.getMaxConnectCount(), shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(bag.getAddress())).getBluetoothGatts().size());

        // back in range, a tap on the dial connects again
        bag.comeBack();
        // Once attempts are used up, onClickDown on the dial with "lock" is the tap that starts a
        // fresh connect.
        dial().getTouchListener().onClickDown(0, 0, "lock");
        idle(1000);
        assertEquals(2, service.getmConnectionState());
        assertEquals(CircleProgressView.UNLOCKED, dial().getStatus());
    }

    @Test
    public void lockWithTheZipperOpenIsRefusedWithAWarning() {
        bag.openZipper();
        idle(100);
        // With the zipper open, the lock tap is refused: the bag stays unlocked and beeps twice,
        // and the last log entry carries lock_error with the scene's isWarring set to 1.
        activity.findViewById(R.id.control_lock_layout).performClick();
        idle(1000);
        assertFalse(bag.isLocked());
        assertEquals(2, bag.getBeep());
        List<HashMap<String, Object>> logs = app.getLogList();
        HashMap<String, Object> last = logs.get(logs.size() - 1);
        assertTrue(((String) last.get("result")).contains(activity.getString(R.string.lock_error)));
        assertEquals(1, ((HashMap) last.get("scene")).get("isWarring"));

        bag.closeZipper();
        // Gives the closed zipper time to reach the app before the lock is tapped again.
        idle(2000);
        activity.findViewById(R.id.control_lock_layout).performClick();
        idle(1000);
        assertTrue(bag.isLocked());
        assertEquals(CircleProgressView.LOCKED, dial().getStatus());
        HashMap<String, Object> entry = logs.get(logs.size() - 1);
        // A lock that succeeds logs the scene description 上锁至下一场景.
        assertEquals("上锁至下一场景", ((HashMap) entry.get("scene")).get("DESC"));
    }
}
