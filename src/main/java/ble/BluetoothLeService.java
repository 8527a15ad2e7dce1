package ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import application.App;
import application.MyProfile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obdenor.LockerCallback;
import com.obdenor.ReceiverBooleanListener;
import com.obdenor.ReceiverListener;

import common.SPUtils;
import common.Utils;
import common.VibrateHelp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import model.Lock;

/**
 * The GATT client of the bag's lock (service FFE0, characteristic FFE1, one text line per
 * message). Commands go out one at a time from a queue; a command with a ReceiverBooleanListener
 * holds the queue until its reply has been handled and the listener calls runFirstSend(). Every
 * line received is parsed into App first, then handed to the data listeners. A lost link is
 * reconnected up to getMaxConnectCount() times.
 *
 * The one instance is made by App when the process starts (create), so that the screens find it
 * at once; it is also declared as the manifest's service.
 */
public class BluetoothLeService extends Service {
    public static final String EXTRA_DATA = "ble.EXTRA_DATA";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MAX_CONNECT_COUNT = 3;
    private static final long RECONNECT_DELAY = 2000L;
    private static BluetoothLeService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic characteristic;
    private String mBluetoothDeviceAddress;
    // a BluetoothProfile state: 0 disconnected, 1 connecting, 2 connected
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private int connectCount = 0;
    private boolean ready = false;
    private final StringBuilder received = new StringBuilder();

    private final LinkedList<Command> queue = new LinkedList<Command>();
    // the command being written, or waiting for its reply
    private Command current;

    private final List<ReceiverListener> disConnectListeners = new ArrayList<ReceiverListener>();
    private final List<ReceiverListener> lockResultListeners = new ArrayList<ReceiverListener>();
    private final List<ReceiverListener> dataListeners = new ArrayList<ReceiverListener>();
    private final List<ReceiverListener> discoveredListeners = new ArrayList<ReceiverListener>();

    private static class Command {
        String cmd;
        long delay;
        ReceiverBooleanListener listener;
        boolean written, echoed;
    }

    public static BluetoothLeService getInstance() {
        return instance;
    }

    /**
     * Makes the process's service on the application context.
     */
    public static void create(Context context) {
        BluetoothLeService service = new BluetoothLeService();
        service.attachBaseContext(context);
        service.onCreate();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int getmConnectionState() {
        return mConnectionState;
    }

    public int getConnectCount() {
        return connectCount;
    }

    public int getMaxConnectCount() {
        return MAX_CONNECT_COUNT;
    }

    public String getmBluetoothDeviceAddress() {
        return mBluetoothDeviceAddress;
    }

    /**
     * Connects to the bag at this address; the attempt count starts again.
     */
    public boolean connect(String address) {
        connectCount = 0;
        Lock.getLockInstance(this).setLockerCallback(lockerCallback);
        return connectGatt(address);
    }

    private boolean connectGatt(String address) {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || address == null) return false;
        closeGatt();
        mBluetoothDeviceAddress = address;
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return true;
    }

    /**
     * Closes the link on request: no reconnect follows.
     */
    public void disconnect() {
        connectCount = MAX_CONNECT_COUNT;
        if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
    }

    private void closeGatt() {
        if (mBluetoothGatt != null) mBluetoothGatt.close();
        mBluetoothGatt = null;
        characteristic = null;
        ready = false;
        queue.clear();
        current = null;
        received.setLength(0);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) return;
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mConnectionState = BluetoothProfile.STATE_CONNECTED;
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        lost();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = gatt.getService(MyProfile.UUID_SERVICE);
                    characteristic = service == null ? null : service.getCharacteristic(MyProfile.UUID_NOTIFY);
                    if (gatt != mBluetoothGatt || characteristic == null) return;
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
                    if (descriptor == null) {
                        linkReady();
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mBluetoothGatt) linkReady();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // a command without listener is done once written
                    if (gatt == mBluetoothGatt && current != null && current.written && current.listener == null) {
                        current = null;
                        sendNext();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            received(gatt, ch.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
            received(gatt, value);
        }
    };

    private void linkReady() {
        ready = true;
        fire(discoveredListeners, new Intent("ble.ACTION_GATT_SERVICES_DISCOVERED"));
        // a reconnect has succeeded: the next loss counts from zero
        connectCount = 0;
        sendNext();
    }

    private void lost() {
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        // a lock in progress ends with the link
        Lock.getLockInstance(this).setLocking(false);
        closeGatt();
        boolean retry = connectCount < MAX_CONNECT_COUNT;
        fire(disConnectListeners, new Intent("ble.ACTION_GATT_DISCONNECTED"));
        if (retry) {
            connectCount++;
            mConnectionState = BluetoothProfile.STATE_CONNECTING;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mConnectionState == BluetoothProfile.STATE_CONNECTING && mBluetoothGatt == null) connectGatt(mBluetoothDeviceAddress);
                }
            }, RECONNECT_DELAY);
        }
    }

    private void received(final BluetoothGatt gatt, final byte[] value) {
        if (value == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt != mBluetoothGatt) return;
                received.append(new String(value, StandardCharsets.UTF_8));
                int end;
                while ((end = received.indexOf("\n")) >= 0) {
                    String line = received.substring(0, end + 1);
                    received.delete(0, end + 1);
                    onLine(line);
                }
            }
        });
    }

    /**
     * One line from the bag: into App, to the data listeners, then to the listener of the
     * command it answers (the first line after that command's echo).
     */
    private void onLine(String line) {
        parse(line);
        Intent intent = new Intent("ble.ACTION_DATA_AVAILABLE");
        intent.putExtra(EXTRA_DATA, line);
        fire(dataListeners, intent);
        Command command = current;
        if (command == null || command.listener == null || !command.written) return;
        if (!command.echoed) {
            command.echoed = line.equals(command.cmd + "\n");
            return;
        }
        command.listener.runReceiverBoolean(this, intent);
        if ("CMD_LOCK".equals(command.cmd)) Lock.getLockInstance(this).setLocking(false);
        if (current == command) {
            command.listener.runReceiverAfter(this, intent);
        }
    }

    /**
     * What the bag reports goes into App (and the stored volume, the LED module and the phone).
     */
    private void parse(String line) {
        App app = App.getAppInstance();
        String msg = line.trim();
        if (msg.equals("CMD_LOCKED")) {
            app.setIsLock(1);
        } else if (msg.equals("CMD_UNLOCKED")) {
            app.setIsLock(0);
        } else if (msg.startsWith("INF_LOCKED_")) {
            // INF_LOCKED_<lock><zipper open>: ONOFF locked, OFFON unlocked
            app.setIsLock(msg.startsWith("INF_LOCKED_ON") ? 1 : 0);
        } else if (msg.startsWith("INF_LOCKREQ_")) {
            app.setLockReq(msg.endsWith("_ON") ? 1 : 0);
        } else if (msg.startsWith("INF_BAT_")) {
            app.setBattery(Utils.castToInt(msg.substring("INF_BAT_".length())));
        } else if (msg.endsWith("CHARGE_ON") || msg.endsWith("CHARGE_OFF")) {
            app.setCharge(msg.endsWith("_ON") ? 1 : 0);
        } else if (msg.startsWith("INF_LED_") || msg.startsWith("TRG_LED_")) {
            // INF_LED_* answers QRY_LED, TRG_LED_* tells that the LED module was plugged or pulled
            Lock.getLockInstance(this).setLedConnect(msg.endsWith("_ON"));
        } else if (msg.matches("CMD_VOLUMN_\\d")) {
            SPUtils.put(this, MyProfile.VoiceProfile.VOICE, Integer.parseInt(msg.substring(msg.length() - 1)));
        } else if (line.equals(MyProfile.ResultProfile.CMD_BTNFUNC)) {
            // the bag's button calls the phone
            VibrateHelp.vSimple(this, 1000);
        } else if (msg.equals("CMD_LOCKREQ")) {
            // the bag asks whether to lock (its zipper was closed)
            Lock.getLockInstance(this).request(this, "auto");
        }
    }

    public void writeCharacteristic(String cmd) {
        writeCharacteristic(cmd, 0L, null);
    }

    public void writeCharacteristic(String cmd, long delayMs) {
        writeCharacteristic(cmd, delayMs, null);
    }

    public void writeCharacteristic(String cmd, ReceiverBooleanListener listener) {
        writeCharacteristic(cmd, 0L, listener);
    }

    /**
     * Queues the command; it goes out delayMs after the one before it is done.
     */
    public void writeCharacteristic(String cmd, long delayMs, ReceiverBooleanListener listener) {
        Command command = new Command();
        command.cmd = cmd;
        command.delay = delayMs;
        command.listener = listener;
        queue.add(command);
        if (current == null) sendNext();
    }

    /**
     * Goes on with the queue after a listener's command (ReceiverBooleanListener.runReceiverAfter).
     */
    public void runFirstSend() {
        current = null;
        sendNext();
    }

    private void sendNext() {
        if (current != null || !ready || queue.isEmpty()) return;
        current = queue.poll();
        final Command command = current;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (current != command || characteristic == null) return;
                command.written = true;
                characteristic.setValue(command.cmd.getBytes(StandardCharsets.UTF_8));
                if (!mBluetoothGatt.writeCharacteristic(characteristic) && command.listener == null) {
                    current = null;
                    sendNext();
                }
            }
        }, command.delay);
    }

    public void addDisConnectListener(ReceiverListener listener) {
        disConnectListeners.add(listener);
    }

    public void addLockResultListener(ReceiverListener listener) {
        lockResultListeners.add(listener);
    }

    public void addDataListener(ReceiverListener listener) {
        dataListeners.add(listener);
    }

    public void addDiscoveredListener(ReceiverListener listener) {
        discoveredListeners.add(listener);
    }

    public void removeAllListener() {
        disConnectListeners.clear();
        lockResultListeners.clear();
        dataListeners.clear();
        discoveredListeners.clear();
    }

    /**
     * App's log ("log") or notices ("notify") changed.
     */
    public void fireLockResult(final String listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                fire(lockResultListeners, new Intent("ble.ACTION_LOCK_RESULT").putExtra("listener", listener));
            }
        });
    }

    private void fire(List<ReceiverListener> listeners, Intent intent) {
        for (ReceiverListener listener : new ArrayList<ReceiverListener>(listeners)) {
            listener.runReceiver(this, intent);
        }
    }

    /**
     * The page's scene decision (Lock.onLock) locks or unlocks the bag: lock true locks, false
     * unlocks; the reply itself becomes the log entry. "get" only asks and changes nothing.
     */
    private final LockerCallback lockerCallback = new LockerCallback() {
        @Override
        public void onCallback(Context context, final String data, final String runType) {
            if ("get".equals(runType)) return;
            final JSONObject json;
            try {
                json = JSON.parseObject(data);
            } catch (RuntimeException e) {
                return;
            }
            if (json == null || json.get("lock") == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Lock lock = Lock.getLockInstance(BluetoothLeService.this);
                    if (Utils.castToBoolean(json.get("lock"))) {
                        lock.lock(BluetoothLeService.this, MyProfile.LockProfile.SERVICE_LOCK, runType, json);
                    } else {
                        lock.unlock(BluetoothLeService.this, MyProfile.LockProfile.SERVICE_LOCK, runType, json);
                    }
                }
            });
        }
    };
}
