/*
 * Owns the one BluetoothGatt to the ring and takes it from connectGatt through service discovery
 * to enabling notifications, reporting each step through setState. runOnMain moves every GATT
 * callback onto the main thread. The connection, discovery and descriptor callbacks compare their
 * gatt with mGatt, so events from a link that connect, disconnect or stop has replaced are
 * dropped. A drop reported by the stack goes through disconnect(), which closes the GATT and
 * reports state 0. BleManager writes through getGatt and isOriiConnected, and is fed
 * acknowledgements and notifications from here.
 */
package com.selretro.orii.manager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selretro.orii.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the GATT link to the ring and reports BluetoothProfile states to its callbacks: 1 while
 * connecting, 2 once the ring's service is found and its notifications are on, 0 when the link is
 * gone. GATT events and state reports are handled on the main thread; ring notifications and
 * write completions go on to BleManager.
 */
public class ConnectionManager extends Manager {

    private static final String TAG = "ConnectionManager";

    /**
     * Created eagerly; initialize must run before connect, since connectGatt needs mContext and
     * runOnMain needs mHandler.
     */
    private static ConnectionManager instance = new ConnectionManager();

    public static ConnectionManager getInstance() {
        return instance;
    }

    public interface Callback {
        void onConnectionStateChange(int state);
    }

    private Context mContext;
    private Handler mHandler;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    /**
     * The last state passed to setState; isOriiConnected reads it, and only onDescriptorWrite or a
     * missing descriptor move it to 2.
     */
    private int mState = BluetoothProfile.STATE_DISCONNECTED;
    private final List<Callback> mCallbacks = new ArrayList<>();

    @Override
    public boolean initialize(Context context) {
        // Keeping the application context rather than the caller's means this long-lived singleton
        // does not hold on to an activity.
        mContext = context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
        return super.initialize(context);
    }

    public void addCallback(Callback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    public void connect(BluetoothDevice device) {
        Log.d(TAG, "connect " + device.getAddress());
        if (mGatt != null) {
            // The previous link is closed without disconnect(), so no state 0 is reported between
            // the old link and the new one; its later callbacks fail the gatt == mGatt checks.
            mGatt.close();
        }
        mDevice = device;
        // State 1 is set before connectGatt, so it is in place before any GATT event for this
        // link.
        setState(BluetoothProfile.STATE_CONNECTING);
        // With autoConnect false this is a direct attempt, whose outcome arrives in
        // onConnectionStateChange.
        mGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");
        // Cleared first, so a disconnect callback for this link is ignored
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        // The guard keeps repeated calls from reporting state 0 more than once.
        if (mState != BluetoothProfile.STATE_DISCONNECTED) {
            setState(BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /**
     * Lets the update link take the ring: closes the GATT link without reporting. Nothing here
     * reconnects on its own; a following disconnect() reports state 0.
     */
    public void stop() {
        // mState is left unchanged, so isOriiConnected keeps its answer until disconnect() runs.
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    public boolean isOriiConnected() {
        return mState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * The ring last connected to, or null before any connect.
     */
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    private void setState(final int state) {
        mState = state;
        // Callbacks change views, so they hear of the state on the main thread whoever set it.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : new ArrayList<>(mCallbacks)) {
                    callback.onConnectionStateChange(state);
                }
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        // Running inline when already on the main thread keeps order with the caller; from a
        // binder thread the work is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            Log.d(TAG, "onConnectionStateChange status " + status + ", state " + newState);
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    // Events from a GATT that connect, disconnect or stop has already closed are
                    // ignored.
                    if (gatt != mGatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // The state stays 1 during discovery; onServicesDiscovered carries the
                        // chain on.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        disconnect();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mGatt) {
                        return;
                    }
                    BluetoothGattService service = gatt.getService(Constants.RING_SERVICE_UUID);
                    BluetoothGattCharacteristic notify = service == null ? null
                            : service.getCharacteristic(Constants.RING_NOTIFY_CHARACTERISTIC_UUID);
                    // A failed discovery, or a device without the ring service or notify
                    // characteristic, is dropped and reported as state 0.
                    if (status != BluetoothGatt.GATT_SUCCESS || notify == null) {
                        Log.d(TAG, "Not a ring (status " + status + ")");
                        disconnect();
                        return;
                    }
                    // This enables local delivery; the ring itself starts sending only after the
                    // CCC descriptor below is written.
                    gatt.setCharacteristicNotification(notify, true);
                    BluetoothGattDescriptor ccc = notify.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIG_UUID);
                    if (ccc != null) {
                        // State 2 follows in onDescriptorWrite, once notifications are on.
                        ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(ccc);
                    } else {
                        setState(BluetoothProfile.STATE_CONNECTED);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    // Only the first descriptor write while connecting moves the state to 2; later
                    // ones change nothing.
                    if (gatt == mGatt && mState == BluetoothProfile.STATE_CONNECTING) {
                        setState(BluetoothProfile.STATE_CONNECTED);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    // There is no link check here: each completed characteristic write releases
                    // BleManager's next queued command.
                    BleManager.getInstance().onWriteDone();
                }
            });
        }

        // Before API 33, and on API 33+ through the default of the three-argument form
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final byte[] value) {
            // Only the ring's notify characteristic is forwarded; the value array is captured now
            // because it is read later on the main thread.
            if (!Constants.RING_NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                return;
            }
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    BleManager.getInstance().onNotification(value);
                }
            });
        }
    };
}
