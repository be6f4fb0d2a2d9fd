/*
 * Checks how the app reacts to messages from an already connected ring. Each test connects through
 * the AppTestCase helpers, injects events with ringSends on the shared gatt field, and asserts on
 * the drawer, settings rows, notifications, toasts and stored data. linkLost simulates the ring
 * dropping by notifying a disconnection on that same gatt and idling the main looper, so gatt must
 * be set before it is called.
 */
package com.selretro.orii.ring;

import static com.selretro.orii.Constants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selretro.orii.AppTestCase;
import com.selretro.orii.R;
import com.selretro.orii.main.MainActivity;
import com.selretro.orii.manager.AppManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RingEventsTest extends AppTestCase {
    /**
     * Holds the current link; connectRing replaces it, and ringSends and linkLost act on whatever
     * it holds at that moment.
     */
    private BluetoothGatt gatt;

    /** A signed-in user past the first launch, the ring connected, the main screen open. */
    private MainActivity mainConnected() throws Exception {
        signedInUser();
        AppManager.getDatabase().setFirstLaunch(false);
        // The ring is connected before the activity is built, so the main screen starts in the
        // connected state.
        gatt = connectRing();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void linkLost() {
        shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerShowsBatteryAndFirmwareAndLowBatteryIsNotified() throws Exception {
        MainActivity main = mainConnected();
        ImageView battery = (ImageView) ((NavigationView) main.findViewById(R.id.nav_view))
                .getHeaderView(0).findViewById(R.id.battery_level);
        View firmware = main.findViewById(R.id.firmware_version);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);

        ringSends(gatt, RING_EVENT_FIRMWARE_VERSION, (byte) 1, (byte) 2);
        // The expected text matches reading the two bytes high byte first: 1 × 256 + 2 = 258.
        assertEquals("Firmware version 258", text(main.getWindow().getDecorView(), R.id.firmware_version));
        ringSends(gatt, RING_EVENT_BATTERY_LEVEL, (byte) 3);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals(R.drawable.battery03, shadowOf(battery.getDrawable()).getCreatedFromResId());
        // Level 3 shows the battery03 image and must raise no low-battery notification.
        assertNull(shadowOf(notifications).getNotification(ORII_NOTIFICATION_LOW_BATTERY));

        // Level 1 must post the low-battery notification, and level 2 afterwards must remove it
        // again.
        ringSends(gatt, RING_EVENT_BATTERY_LEVEL, (byte) 1);
        Notification low = shadowOf(notifications).getNotification(ORII_NOTIFICATION_LOW_BATTERY);
        assertEquals("Orii battery low", low.extras.getString(Notification.EXTRA_TITLE));
        ringSends(gatt, RING_EVENT_BATTERY_LEVEL, (byte) 2);
        assertNull(shadowOf(notifications).getNotification(ORII_NOTIFICATION_LOW_BATTERY));

        linkLost();
        // Both drawer items must hide once the link is lost.
        assertEquals(View.GONE, battery.getVisibility());
        assertEquals(View.GONE, firmware.getVisibility());
    }

    @Test
    public void voiceAssistantUsesAreCounted() throws Exception {
        // No activity is built here; only the stored counter is checked.
        gatt = connectRing();
        ringSends(gatt, RING_EVENT_VA_COUNTER, (byte) 3);
        ringSends(gatt, RING_EVENT_VA_COUNTER, (byte) 0);
        ringSends(gatt, RING_EVENT_VA_STATE, (byte) 1);
        ringSends(gatt, RING_EVENT_VA_STATE, (byte) 0);
        String stored = new Gson().toJson(AppManager.getDatabase().getVaCounter());
        // From the four events exactly two entries must be stored, with counts 3 then 1, each with
        // a numeric timestamp; the regex also fixes their order, and the message prints the stored
        // JSON on failure.
        assertTrue(stored, stored.matches("\\[\\{\"count\":3,\"timestamp\":\\d+},\\{\"count\":1,\"timestamp\":\\d+}]"));
    }

    @Test
    public void micModeSwitchFollowsTheRing() throws Exception {
        MainActivity main = mainConnected();
        select(main, R.id.nav_settings);
        View row = main.findViewById(R.id.mic_mode);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("Microphone mode: right hand", text(row, R.id.mic_mode_label));

        row.performClick();
        // The tap must write exactly the one-byte switch command; the label is checked only after
        // the ring's mic-mode reply.
        assertArrayEquals(new byte[] {RING_CMD_SWITCH_HAND_MODE}, shadowOf(gatt).getLatestWrittenBytes());
        ringSends(gatt, RING_EVENT_MIC_MODE, (byte) 1);
        assertEquals("Microphone mode: left hand", text(row, R.id.mic_mode_label));
        assertEquals("Switched to left hand mode", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppManager.getDatabase().getHandMode());

        // Hidden while the ring is away; back with the stored mode when it returns.
        linkLost();
        assertEquals(View.GONE, row.getVisibility());
        // Reconnecting on the same activity must show the row again with the stored left-hand
        // mode.
        gatt = connectRing();
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("Microphone mode: left hand", text(row, R.id.mic_mode_label));
    }

    @Test
    public void checkUpdateAnswers() throws Exception {
        MainActivity main = mainConnected();
        // A firmware version is reported before the first check, which must then end in the
        // already-latest toast.
        ringSends(gatt, RING_EVENT_FIRMWARE_VERSION, (byte) 0, (byte) 12);
        select(main, R.id.nav_settings);
        final View check = main.findViewById(R.id.check_update);

        check.performClick();
        // The answer comes later, so the test waits on the toast text instead of asserting
        // straight after the click.
        waitFor(() -> "Your Orii already has the latest firmware".equals(ShadowToast.getTextOfLatestToast()));

        // Points the endpoint property at port 1 on the loopback host, where the request is
        // expected to fail and produce the connection_fail toast.
        System.setProperty("orii.endpoint", "http://127.0.0.1:1/api/v0.4");
        check.performClick();
        waitFor(() -> main.getString(R.string.connection_fail).equals(ShadowToast.getTextOfLatestToast()));

        linkLost();
        check.performClick();
        // With the link lost, the refusal toast is checked at once without waiting.
        assertEquals("Please connect your Orii first", ShadowToast.getTextOfLatestToast());
    }
}
