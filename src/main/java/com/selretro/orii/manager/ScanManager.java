/*
 * Runs one BLE scan at a time, filtered on the ring's service UUID in low-latency mode. The scan
 * ends on its first result or when mTimeout fires after the given period. mScanning is the shared
 * gate: start sets it, stop clears it, and the scan callback drops anything that arrives while it
 * is false. Results and timeouts go to whichever single listener is set at that moment, if any.
 */
package com.selretro.orii.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.selretro.orii.Constants;

import java.util.Collections;

/**
 * Scans for a ring advertising Constants.RING_SERVICE_UUID. Each start reports the first ring
 * found once through onOriiFound and stops, or stops and calls onScanTimeout when the period ends
 * with none found.
 */
public class ScanManager extends Manager {

    private static final String TAG = "ScanManager";

    private static ScanManager instance = new ScanManager();

    public static ScanManager getInstance() {
        return instance;
    }

    public interface OnStateChangedListener {
        void onOriiFound(BluetoothDevice device, boolean bonded);

        void onScanTimeout();
    }

    private BluetoothManager mBluetoothManager;
    private BluetoothLeScanner mScanner;
    private Handler mHandler;
    private OnStateChangedListener mListener;
    /**
     * True between start and stop, even when no scanner exists; stop calls stopScan only when both
     * hold.
     */
    private boolean mScanning;

    @Override
    public boolean initialize(Context context) {
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mHandler = new Handler(Looper.getMainLooper());
        return super.initialize(context);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    public void clearOnStateChangedListener() {
        mListener = null;
    }

    public void start(long period) {
        // Cancels a pending timeout and any running scan, so a restart gets a fresh period and a
        // single callback registration.
        stop();
        BluetoothAdapter adapter = mBluetoothManager.getAdapter();
        // The scanner is null while Bluetooth is off; the scan then just times out.
        mScanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        mScanning = true;
        if (mScanner != null) {
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(Constants.RING_SERVICE_UUID))
                    .build();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            mScanner.startScan(Collections.singletonList(filter), settings, mScanCallback);
        }
        // Posted whether or not a scan started, so a start that no result or stop() ends finishes
        // with onScanTimeout.
        mHandler.postDelayed(mTimeout, period);
        Log.d(TAG, "Scan started for " + period + " ms");
    }

    public void stop() {
        // Removing the timeout first keeps a stopped scan from reporting onScanTimeout later.
        mHandler.removeCallbacks(mTimeout);
        if (mScanning && mScanner != null) {
            mScanner.stopScan(mScanCallback);
        }
        mScanning = false;
    }

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Scan timeout");
            stop();
            if (mListener != null) {
                mListener.onScanTimeout();
            }
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results after the first one (or after stop) are not reported.
            if (!mScanning) {
                return;
            }
            // Stopping before notifying lets the listener call start again from onOriiFound
            // without this scan getting in the way.
            stop();
            BluetoothDevice device = result.getDevice();
            // The bond state is read when the device is found and passed on as it is; the scan
            // itself does not pair.
            boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
            Log.d(TAG, "Found " + device.getAddress() + ", bonded: " + bonded);
            if (mListener != null) {
                mListener.onOriiFound(device, bonded);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The timeout still ends this scan and reports it.
            Log.d(TAG, "Scan failed: " + errorCode);
        }
    };
}
