package com.selretro.orii.ring;

import static com.selretro.orii.Constants.*;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.selretro.orii.AppTestCase;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.manager.BleManager;
import com.selretro.orii.manager.ConnectionManager;
import com.selretro.orii.model.App;
import com.selretro.orii.model.Contact;
import com.selretro.orii.model.Contact.ContactsSelectionMode;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;

public class RingAlertTest extends AppTestCase {

    /** The phone's contacts: Alice (id 7) and Bob (id 8), queried by id or by display name. */
    public static class PhoneContacts extends ContentProvider {
        private static final String[][] PEOPLE = {{"7", "Alice"}, {"8", "Bob"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            int key = selection.startsWith(Phone._ID) ? 0 : 1;
            int column = projection[0].equals(Phone._ID) ? 0 : 1;
            for (String[] person : PEOPLE) {
                if (person[key].equals(args[0])) {
                    cursor.addRow(new Object[] {person[column]});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** What the ring gets for a message; a switch command written first marks "nothing sent". */
    private void assertAlert(byte[] expected, String appPackage, String sender) {
        BleManager.getInstance().callSwitchHandMode();
        BleManager.getInstance().callMessageReceived(app, appPackage, sender, true);
        byte[] written = shadowOf(ConnectionManager.getInstance().getGatt()).getLatestWrittenBytes();
        assertArrayEquals(sender, expected == null ? new byte[] {RING_CMD_SWITCH_HAND_MODE} : expected, written);
    }

    private static byte[] alert(int colour, int vibration) {
        return new byte[] {RING_CMD_MESSAGE_ALERT, (byte) colour, (byte) vibration};
    }

    @Test
    public void alertFollowsAppAndContactMode() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        connectRing();
        AppManager manager = AppManager.getInstance();

        // All: the app's own colour and vibration (SMS: 1, 2) for anyone; an app not installed: nothing.
        assertAlert(alert(1, 2), "sms", "+85291234567");
        assertAlert(null, "com.whatsapp", "Alice");

        manager.setContactSelectionMode(ContactsSelectionMode.NOTIFICATIONS_FROM_CONTACTS);
        assertAlert(alert(1, 2), "sms", "Alice");
        assertAlert(null, "sms", "+85291234567");

        manager.setContactSelectionMode(ContactsSelectionMode.NOTIFICATIONS_FROM_SELECTED);
        AppManager.getDatabase().updateContactList(new ArrayList<>(Collections.singletonList("7")));
        AppManager.getDatabase().insertOrUpdateContact(new Contact(7, "Alice", 4, 5));
        assertAlert(alert(4, 5), "sms", "Alice");
        assertAlert(null, "sms", "Bob");

        for (App available : manager.getAvailableApps()) {
            if (available.getAppPackage().equals("sms")) {
                available.setEnable(false);
            }
        }
        assertAlert(null, "sms", "Alice");
    }
}
