// Stand-in for the bag's zipper lock (a device, not rebuilt), over Robolectric's Bluetooth
// shadows: it advertises as ZUIPRO, offers service FFE0 with characteristic FFE1, keeps its own
// state and answers each command the app writes with the lines the app reads, the command's own
// echo first. A person's doings with the bag are its public methods (open the zipper, unplug the
// LED module, start charging, press the button, walk out of range).
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class BagLock {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] ADVERTISEMENT = {7, 0x09, 'Z', 'U', 'I', 'P', 'R', 'O'};

    private final String address;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean locked = false, zipperOpen = false, charging = false, ledPlugged = true, inRange = true;
    private int battery = 80, volume = 0, beep = 0;
    private String light = "OFF";
    private final List<String> commands = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic characteristic;

    /** Switches the phone's Bluetooth on and puts the bag in range, advertising every second. */
    public BagLock(String address) {
        this.address = address;
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("ZUIPRO");
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        handler.post(advertise);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (inRange) {
                for (BluetoothAdapter.LeScanCallback scanner : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    scanner.onLeScan(device, -60, ADVERTISEMENT);
                }
            }
            handler.postDelayed(this, 1000);
        }
    };

    /** The phone opened a link: the bag answers it after 200 ms, or fails it after 1 s when out of range. */
    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattCallback callback = shadowGatt.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(ch);
        shadowGatt.setGattCallback(new Link(callback, ch));
        if (inRange) {
            handler.postDelayed(() -> {
                gatt = newGatt;
                phone = callback;
                characteristic = ch;
                shadowGatt.notifyConnection(address);
            }, 200);
        } else {
            handler.postDelayed(() -> callback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED), 1000);
        }
    }

    /** Passes the link's events to the phone's callback; a write is a command to answer first. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback callback;
        private final BluetoothGattCharacteristic ch;

        Link(BluetoothGattCallback callback, BluetoothGattCharacteristic ch) {
            this.callback = callback;
            this.ch = ch;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) gatt = null;
            callback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            callback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            callback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (g == gatt) answer(new String(c.getValue(), StandardCharsets.UTF_8).trim());
            callback.onCharacteristicWrite(g, c, status);
        }
    }

    private void send(String message) {
        if (gatt != null) phone.onCharacteristicChanged(gatt, characteristic, (message + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String onOff(boolean on) {
        return on ? "ON" : "OFF";
    }

    private void answer(String cmd) {
        commands.add(cmd);
        send(cmd);
        if (cmd.equals("QRY_LOCKED")) {
            send("INF_LOCKED_" + onOff(locked) + onOff(zipperOpen));
        } else if (cmd.equals("QRY_LOCKREQ")) {
            // a lock can close only a closed zipper
            send("INF_LOCKREQ_" + onOff(!zipperOpen));
        } else if (cmd.startsWith("QRY_BAT")) {
            send("INF_BAT_" + battery);
        } else if (cmd.equals("QRY_CHARGE")) {
            send("INF_CHARGE_" + onOff(charging));
        } else if (cmd.equals("QRY_LED")) {
            send("INF_LED_" + onOff(ledPlugged));
        } else if (cmd.equals("QRY_VER")) {
            send("INF_VER_1.0");
        } else if (cmd.equals("CMD_LOCK")) {
            locked = !zipperOpen;
            send(locked ? "CMD_LOCKED" : "INF_LOCKED_OFFON");
        } else if (cmd.equals("CMD_UNLOCK")) {
            locked = false;
            send("CMD_UNLOCKED");
        } else if (cmd.startsWith("CMD_BEEP_")) {
            beep = cmd.endsWith("_OFF") ? 0 : Integer.parseInt(cmd.substring(9));
        } else if (cmd.startsWith("CMD_VOLUMN_")) {
            volume = Integer.parseInt(cmd.substring(11));
        } else if (cmd.startsWith("CMD_LED")) {
            if (ledPlugged) light = cmd.endsWith("_OFF") ? "OFF" : cmd.substring(7);
            else send("INF_LED_OFF");
        }
    }

    /** A person opens the zipper; a locked zipper stays shut. */
    public boolean openZipper() {
        if (locked) return false;
        zipperOpen = true;
        send("INF_LOCKED_OFFON");
        return true;
    }

    /** A person closes the zipper: the bag asks the phone whether to lock. */
    public void closeZipper() {
        zipperOpen = false;
        send("CMD_LOCKREQ");
    }

    public void unplugLed() {
        ledPlugged = false;
        light = "OFF";
        send("TRG_LED_OFF");
    }

    public void startCharging() {
        charging = true;
        send("TRG_CHARGE_ON");
    }

    /** The bag's touch button: it calls the phone. */
    public void pressButton() {
        send("CMD_BTNFUNC");
    }

    /** The bag goes out of range: the link drops and no connection succeeds until it comes back. */
    public void goAway() {
        inRange = false;
        if (gatt != null) shadowOf(gatt).notifyDisconnection(address);
    }

    public void comeBack() {
        inRange = true;
    }

    public String getAddress() {
        return address;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** The last beep type sounded (0 none or off). */
    public int getBeep() {
        return beep;
    }

    public int getVolume() {
        return volume;
    }

    /** The light shown, e.g. "_BREATH", "B_FLASH1", or "OFF". */
    public String getLight() {
        return light;
    }

    /** Every command received, in order. */
    public List<String> getCommands() {
        return commands;
    }
}
