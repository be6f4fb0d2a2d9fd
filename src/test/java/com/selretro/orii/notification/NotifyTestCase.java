/*
 * Base for the notification tests, standing in for the phone around the app. It installs a fake
 * contacts provider and builds real SMS_RECEIVED broadcasts from a number and a text. It also
 * installs WhatsApp and reruns AppManager's start-up, and it exposes the ring's latest written
 * bytes and the engine's spoken list for tests to compare. ANN and BOB are numbers PhoneContacts
 * knows, so messages from them resolve to names.
 */
package com.selretro.orii.notification;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;

import com.selretro.orii.AppTestCase;
import com.selretro.orii.Constants;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.manager.BleManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The phone around the app: contacts, SMS, WhatsApp, the speech engine, the next start. */
public abstract class NotifyTestCase extends AppTestCase {
    protected static final String ANN = "5551234";
    protected static final String BOB = "5559876";
    protected TextToSpeech tts;

    @Before
    public void speechEngineReady() {
        // JUnit runs the base class's @Before methods first, so this takes the last TextToSpeech
        // created by then. It then reports a successful init to the listener the app registered.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** The next start of the app: AppManager reads the stored settings again. */
    protected void restart() throws Exception {
        set(AppManager.class, AppManager.getInstance(), "mAvailableApps", new ArrayList<>());
        // AppManager's app list is emptied first, so that initialize() rebuilds it from storage
        // and the installed packages.
        AppManager.getInstance().initialize(app);
    }

    protected void installWhatsApp() throws Exception {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        // AppManager sees the new package only after restart().
        restart();
    }

    protected static void contacts() {
        // Registers PhoneContacts under the contacts authority, so the app's contact lookups and
        // picks reach it.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** The system's SMS_RECEIVED broadcast with one GSM deliver PDU (UCS-2 text). */
    protected void smsArrives(String number, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] {0, 4, (byte) number.length(), (byte) 0x81});
        for (int i = 0; i < number.length(); i += 2) {
            // Packs two digits per byte, with the later digit in the high nibble; an odd digit
            // count fills the last high nibble with 15. For ANN, "5551234" (7 digits) gives 0x55,
            // 0x21, 0x43, 0xF4.
            int high = i + 1 < number.length() ? number.charAt(i + 1) - '0' : 15;
            pdu.write(high << 4 | (number.charAt(i) - '0'));
        }
        // UTF-16BE gives two bytes per character here, and the length byte written next counts
        // those bytes, so "Hi" gives 4. That count is a single byte, so a body must encode to at
        // most 255 bytes.
        byte[] text = body.getBytes("UTF-16BE");
        pdu.write(new byte[] {0, 8, 0x52, 0x10, 0x10, 0x12, 0, 0, 0, (byte) text.length});
        pdu.write(text);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
        // Idled so the app's SMS receiver has handled the message before the test goes on.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * These are the bytes mark() writes; a check that still finds them knows nothing was sent
     * since.
     */
    protected static final byte[] MARKED = {Constants.RING_CMD_SWITCH_HAND_MODE};

    /** Another ring command, so that a new alert is told from an earlier one. */
    protected static void mark() {
        BleManager.getInstance().callSwitchHandMode();
        shadowOf(getMainLooper()).idle();
    }

    protected static byte[] alert(int colour, int vibration) {
        // The alert command byte is followed by the colour index and the vibration index.
        return new byte[] {Constants.RING_CMD_MESSAGE_ALERT, (byte) colour, (byte) vibration};
    }

    protected static byte[] written(BluetoothGatt gatt) {
        // Only the latest write is visible, which is why mark() exists.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    protected static void doublePress(BluetoothGatt gatt) {
        // The double-press event carries a zero data byte.
        ringSends(gatt, Constants.RING_EVENT_DOUBLE_PRESS, (byte) 0);
    }

    protected List<String> spoken() {
        return shadowOf(tts).getSpokenTextList();
    }

    /** The phone's contacts {id, name, number, has a number}, found by id, name or number. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Cid has no number: an empty string and has_phone_number 0.
         */
        static final String[][] ROWS = {{"42", "Ann", ANN, "1"}, {"43", "Bob", BOB, "1"}, {"44", "Cid", "", "0"}};
        static final String[] COLUMNS = {"_id", "display_name", "data1", "has_phone_number", "contact_id"};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The key is the first selection argument when there is one; otherwise it is the URI's
            // last segment, as with a picked contact's id.
            String key = args != null ? args[0] : uri.getLastPathSegment();
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
            for (String[] row : ROWS) {
                // A row matches when the key equals its id, name or number, so an empty key would
                // match Cid.
                if (Arrays.asList(row).subList(0, 3).contains(key)) {
                    // The id is repeated as contact_id. MatrixCursor.RowBuilder.add skips columns
                    // the cursor lacks, so a projection receives only the columns it names.
                    String[] values = {row[0], row[1], row[2], row[3], row[0]};
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    for (int i = 0; i < COLUMNS.length; i++) {
                        builder.add(COLUMNS[i], values[i]);
                    }
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // The provider is read-only: the write methods change nothing.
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
}
