/*
 * Bridges ConnectionManager and the rest of the app. It hears link states, ring notifications and
 * write acknowledgements from ConnectionManager, and answers them with queued command writes and
 * intents for registered callbacks. On each connection the queue is reset, and the firmware
 * version and battery level are requested and cached for the getters. Message alerts pass
 * AppManager's enabled-app and contact-selection checks before a command is queued. The FIFO
 * mWriteQueue and the mWriting flag let only one write wait for its acknowledgement at a time.
 */
package com.selretro.orii.manager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.selretro.orii.Constants;
import com.selretro.orii.model.App;
import com.selretro.orii.model.Contact;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Turns the ring's notifications into com.selretro.orii.ACTION_* intents for its callbacks and
 * writes the ring's commands (layout in Constants). Writes go one at a time: the next one is
 * sent when the ring acknowledges the last.
 */
public class BleManager extends Manager implements ConnectionManager.Callback {

    private static final String TAG = "BleManager";
    private static final String EXTRA_DATA = "com.selretro.orii.EXTRA_DATA";

    /**
     * Created when the class loads; initialize(context) must still be called so this instance
     * registers with ConnectionManager and hears connection states.
     */
    private static BleManager instance = new BleManager();

    public static BleManager getInstance() {
        return instance;
    }

    public interface Callback {
        void onDataReceived(Intent intent);
    }

    private final List<Callback> mCallbacks = new ArrayList<>();
    /**
     * Commands waiting to be written, oldest first; writeNext polls the head, and any connection
     * change empties it.
     */
    private final LinkedList<byte[]> mWriteQueue = new LinkedList<>();
    /**
     * True while a write has been handed to the GATT and its acknowledgement (onWriteDone) has not
     * come back; write() starts writeNext only when this is false.
     */
    private boolean mWriting;
    private String mFirmwareVersion;
    private int mBatteryLevel = -1;

    @Override
    public boolean initialize(Context context) {
        // Registering here is what makes onConnectionStateChange run, and with it the version and
        // battery requests on each connect.
        ConnectionManager.getInstance().addCallback(this);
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

    /**
     * The firmware version the ring last reported, or null before any report.
     */
    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    /**
     * The battery level (0..5) the ring last reported, or -1 before any report.
     */
    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    @Override
    public void onConnectionStateChange(int state) {
        // Commands and the in-flight flag from the previous link mean nothing on the new one, so
        // they are reset on every state, not only on disconnect.
        mWriteQueue.clear();
        mWriting = false;
        if (state == BluetoothProfile.STATE_CONNECTED) {
            // Both go into the queue in this order: the version request is written at once and the
            // battery request waits for its acknowledgement. ConnectionManager sets its state
            // before calling back, so write() already sees the ring as connected.
            write(new byte[] { Constants.RING_CMD_GET_FIRMWARE_VERSION });
            write(new byte[] { Constants.RING_CMD_GET_BATTERY_LEVEL });
        }
    }

    public void callSwitchHandMode() {
        write(new byte[] { Constants.RING_CMD_SWITCH_HAND_MODE });
    }

    /**
     * Sends the alert for a message from sender through appPackage, if the app is enabled and the
     * contacts mode lets the sender through. flag is accepted as the callers pass it (always
     * true); it changes nothing.
     */
    public void callMessageReceived(Context context, String appPackage, String sender, boolean flag) {
        App app = null;
        // There is no break, so if several apps share the package, the last match is used.
        for (App available : AppManager.getInstance().getAvailableApps()) {
            if (available.getAppPackage().equals(appPackage)) {
                app = available;
            }
        }
        if (app == null || !app.isEnabled()) {
            Log.d(TAG, "No alert: " + appPackage + " not enabled");
            return;
        }
        int colorIndex = app.getColorIndex();
        int vibrationIndex = app.getVibrationIndex();
        // In contacts mode the app's colour and vibration are kept; in selected mode the chosen
        // contact's own settings replace them; any other mode alerts for everyone with the app's
        // settings.
        switch (AppManager.getInstance().getContactSelectionMode()) {
            case NOTIFICATIONS_FROM_CONTACTS:
                if (!isInContacts(context, sender)) {
                    Log.d(TAG, "No alert: " + sender + " not in contacts");
                    return;
                }
                break;
            case NOTIFICATIONS_FROM_SELECTED:
                Contact contact = Contact.lookupContact(context, AppManager.getDatabase().getContactList(), sender);
                if (contact == null) {
                    Log.d(TAG, "No alert: " + sender + " not selected");
                    return;
                }
                colorIndex = contact.getColorIndex();
                vibrationIndex = contact.getVibrationIndex();
                break;
            default:
                break;
        }
        // Three bytes go out: the command, then the colour and vibration indexes, each cast to a
        // byte so only their low 8 bits are sent.
        write(new byte[] { Constants.RING_CMD_MESSAGE_ALERT, (byte) colorIndex, (byte) vibrationIndex });
    }

    /**
     * Senders arrive as a contact's display name (or, for an unknown SMS number, the number
     * itself), so a phone row with that display name means the sender is a contact.
     */
    private static boolean isInContacts(Context context, String sender) {
        // Only the _ID column is asked for, since all that matters is whether a row exists;
        // moveToFirst returns false on an empty result.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone._ID },
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?", new String[] { sender }, null);
        boolean found = false;
        if (cursor != null) {
            found = cursor.moveToFirst();
            cursor.close();
        }
        return found;
    }

    private void write(byte[] command) {
        // While the ring is not in state 2, commands are dropped rather than kept, so nothing
        // written before connecting reaches it.
        if (!ConnectionManager.getInstance().isOriiConnected()) {
            Log.d(TAG, "Not connected, command dropped");
            return;
        }
        mWriteQueue.add(command);
        if (!mWriting) {
            writeNext();
        }
    }

    private void writeNext() {
        // poll returns null on an empty queue, which ends the chain and clears mWriting so the
        // next write() starts a new one. A command polled while the service or characteristic is
        // missing is neither written nor put back.
        byte[] command = mWriteQueue.poll();
        BluetoothGatt gatt = ConnectionManager.getInstance().getGatt();
        BluetoothGattService service = gatt == null ? null : gatt.getService(Constants.RING_SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null
                : service.getCharacteristic(Constants.RING_WRITE_CHARACTERISTIC_UUID);
        if (command == null || characteristic == null) {
            mWriting = false;
            return;
        }
        mWriting = true;
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(command);
        // When the GATT refuses a write, no acknowledgement will come, so the next command is
        // tried at once. Each refusal uses up one command, so the recursion stops when the queue
        // is empty.
        if (!gatt.writeCharacteristic(characteristic)) {
            Log.d(TAG, "Write failed: " + command[0]);
            writeNext();
        }
    }

    /**
     * Called by ConnectionManager when the ring acknowledged the last write.
     */
    void onWriteDone() {
        mWriting = false;
        writeNext();
    }

    /**
     * Called by ConnectionManager with each notification from the ring.
     */
    void onNotification(byte[] value) {
        if (value == null || value.length < 2) {
            return;
        }
        // The second byte is read unsigned, so 0xFF gives 255, not -1.
        int data = value[1] & 0xFF;
        String action;
        switch (value[0]) {
            case Constants.RING_EVENT_FIRMWARE_VERSION:
                if (value.length < 3) {
                    return;
                }
                // The version is two bytes, high byte first: 0x01 0x02 gives (1 << 8) | 2 = 258,
                // stored as the string "258".
                data = (data << 8) | (value[2] & 0xFF);
                mFirmwareVersion = String.valueOf(data);
                action = "com.selretro.orii.ACTION_FIRMWARE_VERSION";
                break;
            case Constants.RING_EVENT_BATTERY_LEVEL:
                // Stored raw; CheckBatteryLevelFragment moves on only when this is above 1, so the
                // initial -1 blocks it.
                mBatteryLevel = data;
                action = "com.selretro.orii.ACTION_BATTERY_LEVEL";
                break;
            case Constants.RING_EVENT_MIC_MODE:
                AppManager.getDatabase().setHandMode(data);
                action = "com.selretro.orii.ACTION_MIC_MODE_CHANGED";
                break;
            case Constants.RING_EVENT_DOUBLE_PRESS:
                action = "com.selretro.orii.ACTION_SINGLE_BUTTON_DOUBLE_PRESSED";
                break;
            case Constants.RING_EVENT_VA_STATE:
                action = "com.selretro.orii.ACTION_VOICE_ASSISTANT_STATE_CHANGED";
                break;
            case Constants.RING_EVENT_VA_COUNTER:
                action = "com.selretro.orii.ACTION_VOICE_ASSISTANT_COUNTER";
                break;
            default:
                Log.d(TAG, "Unknown ring event " + value[0]);
                return;
        }
        Log.d(TAG, action + ": " + data);
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, data);
        // Iterating over a copy lets a callback add or remove callbacks while it is being told.
        for (Callback callback : new ArrayList<>(mCallbacks)) {
            callback.onDataReceived(intent);
        }
    }
}
