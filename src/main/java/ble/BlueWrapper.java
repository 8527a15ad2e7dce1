/*
 * The scanning flag and the one posted stop runnable keep start and stop paired, so the stop
 * callback fires once per scan, whether the timeout or a caller ends it.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Scans for bags (LE scan, results to the LeScanCallback) and connects through the running
 * BluetoothLeService. A scan ends by stopScanLeDevice or after SCAN_PERIOD; either way the
 * StopLeCanCallback is told.
 */
public class BlueWrapper {
    /**
     * In milliseconds: a scan runs at most ten seconds.
     */
    private static final long SCAN_PERIOD = 10000L;
    public BluetoothLeService bluetoothLeService;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private StopLeCanCallback stopLeCanCallback;
    /**
     * Bound to the main looper, so the timeout stop runs on the UI thread whichever thread started
     * the scan.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean scanning = false;

    public interface StopLeCanCallback {
        void onCallback();
    }

    public BlueWrapper(Context context) {
        this(context, null, null);
    }

    public BlueWrapper(Context context, BluetoothAdapter.LeScanCallback leScanCallback, StopLeCanCallback stopLeCanCallback) {
        // Read once here, so the wrapper must be built after App has created the service.
        this.bluetoothLeService = BluetoothLeService.getInstance();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = manager == null ? null : manager.getAdapter();
        this.leScanCallback = leScanCallback;
        this.stopLeCanCallback = stopLeCanCallback;
    }

    public void connect(String address) {
        bluetoothLeService.connect(address);
    }

    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanLeDevice();
        }
    };

    public void scanLeDevice(boolean enable) {
        if (!enable) {
            stopScanLeDevice();
            return;
        }
        // A start while a scan runs is ignored, so only one stop runnable is pending; with no
        // adapter nothing starts and scanning stays false.
        if (scanning || bluetoothAdapter == null) return;
        scanning = true;
        bluetoothAdapter.startLeScan(leScanCallback);
        handler.postDelayed(stopRunnable, SCAN_PERIOD);
    }

    /**
     * Ends a running scan and tells the StopLeCanCallback; does nothing when none runs.
     */
    public void stopScanLeDevice() {
        if (!scanning) return;
        scanning = false;
        // Dropping the pending timeout keeps it from cutting a later scan short.
        handler.removeCallbacks(stopRunnable);
        bluetoothAdapter.stopLeScan(leScanCallback);
        if (stopLeCanCallback != null) stopLeCanCallback.onCallback();
    }
}
