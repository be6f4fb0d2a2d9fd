/*
 * Drives the ring-pairing flows end to end on Robolectric. Each test switches the radios, builds a
 * real activity and feeds it scan results through the shadow LE scanner's registered callbacks. It
 * then checks the screen text, the ConnectionManager's GATT link and the next activity started.
 * Posted work runs only when a test idles the main looper, so each step that should change the
 * screen is followed by idle() or idleFor(). Scan timeouts are simulated by advancing the looper
 * clock instead of waiting.
 */
package com.selretro.orii.ring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.novoda.noplayer.NoPlayer;
import com.selretro.orii.AppTestCase;
import com.selretro.orii.Constants;
import com.selretro.orii.R;
import com.selretro.orii.main.MainActivity;
import com.selretro.orii.main.fragment.ConnectionFragment;
import com.selretro.orii.main.fragment.NotificationsFragment;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.manager.ConnectionManager;
import com.selretro.orii.tutorial.connection.ConnectionActivity;
import com.selretro.orii.tutorial.start.StartTutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

public class PairingTest extends AppTestCase {

    /**
     * Sets the adapter's enabled state from the argument but always enables location, so false
     * models Bluetooth off on its own.
     */
    private static void radioOn(boolean bluetooth) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
    }

    /**
     * Returns the shadow scanner's registered callbacks; an empty set means no scan is running,
     * which several assertions rely on.
     */
    private static Set<ScanCallback> scans() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        return scanner.getScanCallbacks();
    }

    /** The ring advertises; the scan reports it. */
    private static void ringFound(boolean bonded) {
        BluetoothDevice device = ringDevice();
        // The bond state is set before the result is delivered, so the app sees a bonded or
        // unbonded device when it handles it.
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        // A result sent with no scan running would reach no callback, so the helper fails here
        // instead of silently doing nothing.
        assertFalse("scanning", scans().isEmpty());
        // Iterates over a copy because a callback that stops its scan while handling the result
        // would change the live set during the loop.
        for (ScanCallback callback : new ArrayList<>(scans())) {
            // Callback type 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES; the result carries no
            // scan record, an RSSI of -50 and timestamp 0.
            callback.onScanResult(1, new ScanResult(device, null, -50, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void scanTimesOut() {
        // Advances the clock one millisecond past SCAN_PERIOD so that work scheduled exactly at
        // the end of the period has also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.SCAN_PERIOD + 1));
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView and NullPointerException if no
        // view has that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pairFromMainScreen() throws Exception {
        radioOn(true);
        signedInUser();
        // With first launch cleared, a finished connection leads to the notifications screen;
        // pairingBranches leaves it set and expects the tutorial instead.
        AppManager.getDatabase().setFirstLaunch(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The video plays once the player has opened the app's asset.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the fragment's private player field by reflection, so renaming that field breaks
        // this test at run time, not at compile time.
        Field player = ConnectionFragment.class.getDeclaredField("player");
        player.setAccessible(true);
        assertTrue(((NoPlayer) player.get(main.getFragmentManager().findFragmentById(R.id.content_frame))).isPlaying());
        // Checks the first filter of the first active scan, so the app's scan must be filtered to
        // the ring's service UUID.
        assertEquals(Constants.RING_SERVICE_UUID, shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getBluetoothLeScanner()).getActiveScans().get(0).scanFilters().get(0).getServiceUuid().getUuid());

        // An unbonded ring gives the plain connecting text; a bonded one gives the paired wording
        // checked in pairingBranches.
        ringFound(false);
        assertEquals("Connecting to your Orii…", text(main.findViewById(R.id.content_frame), R.id.statusTextView));
        ringAnswers();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof NotificationsFragment);
    }

    @Test
    public void pairingBranches() throws Exception {
        // Bluetooth off with location on; the dialog tagged enable_bt_gps must already exist once
        // setup returns.
        radioOn(false);
        signedInUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Bluetooth off: the dialog says so; cancelling goes to the applications screen, unscanned.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getFragmentManager()
                .findFragmentByTag("enable_bt_gps")).getDialog();
        assertEquals(main.getString(R.string.ble_enable_bt_message), text(dialog.getWindow().getDecorView(), android.R.id.message));
        // The negative button is the cancel path; the idle lets the resulting fragment switch run
        // before the check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof NotificationsFragment);

        // Bluetooth on, back to the connection screen: scan, time out, retry scans again.
        radioOn(true);
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // Calls the drawer handler directly with the connection item instead of opening and
        // clicking the drawer.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_connection));
        shadowOf(Looper.getMainLooper()).idle();
        View screen = main.findViewById(R.id.content_frame);
        assertFalse(scans().isEmpty());
        scanTimesOut();
        // After the timeout no scan callback may remain registered.
        assertTrue(scans().isEmpty());
        assertTrue(shown(screen, R.id.retry_button));
        assertEquals(main.getString(R.string.connection_scan_retry_message), text(screen, R.id.statusTextView));
        screen.findViewById(R.id.retry_button).performClick();
        // Retry must start a new scan, which the next ringFound asserts before sending its result.
        assertFalse(shown(screen, R.id.retry_button));

        // A bonded ring is connected to, and "connect to new" drops it and scans again.
        ringFound(true);
        assertTrue(shown(screen, R.id.connect_to_new_orii_button));
        assertEquals("Connecting to your paired Orii…", text(screen, R.id.statusTextView));
        // A bonded result must open a GATT link at once.
        assertNotNull(ConnectionManager.getInstance().getGatt());
        // Connect to new must drop that link and scan again; the following ringFound fails if no
        // scan is running.
        screen.findViewById(R.id.connect_to_new_orii_button).performClick();
        assertNull(ConnectionManager.getInstance().getGatt());
        assertFalse(shown(screen, R.id.connect_to_new_orii_button));

        // First launch: once connected the tutorial starts.
        ringFound(false);
        // First launch was never cleared in this test, so the completed connection starts
        // StartTutorialActivity rather than showing notifications.
        ringAnswers();
        assertEquals(StartTutorialActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectFromTutorial() throws Exception {
        radioOn(true);
        // The tutorial's connection screen is built directly, without signedInUser.
        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();

        root.findViewById(R.id.orii_is_on_button).performClick();
        assertFalse(shown(root, R.id.orii_is_on_button));
        // After the timeout the same button is relabelled, and clicking it again restarts the
        // scan.
        scanTimesOut();
        assertEquals("No Orii found", text(root, R.id.title_text_view));
        assertEquals("Search again", text(root, R.id.orii_is_on_button));

        // Found, but the link drops: connect again.
        root.findViewById(R.id.orii_is_on_button).performClick();
        ringFound(false);
        assertEquals("Connecting to your Orii…", text(root, R.id.state_text_view));
        // Takes the link the app opened for the found ring; a connect followed by a disconnect for
        // the same address must lead to the connect again state.
        ShadowBluetoothGatt link = shadowOf(ConnectionManager.getInstance().getGatt());
        link.notifyConnection(ringDevice().getAddress());
        link.notifyDisconnection(ringDevice().getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connect again", text(root, R.id.orii_is_on_button));
        assertTrue(shown(root, R.id.orii_is_on_button));

        root.findViewById(R.id.orii_is_on_button).performClick();
        ringFound(false);
        ringAnswers();
        assertEquals("Orii connected", text(root, R.id.state_text_view));
        // After one second of looper time MainActivity must have been started and this activity
        // must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
