/*
 * Runs the firmware update screen against the ring's simulated link. UpdateActivity's pages,
 * counted by ViewPager index, go 0 (info), 1 (download), 2 (battery check), 3 (transfer) and 4
 * (rewrite countdown). Downloads are finished by hand: the shadow DownloadManager keeps the
 * request, the test fetches the file from its local server into the request's destination, and
 * then sends DOWNLOAD_COMPLETE. ring() sets gatt and open() sets controller and activity, which
 * the other helpers use. Work on the app's own threads is awaited with waitFor, and their uncaught
 * exceptions land in crashes.
 */
package com.selretro.orii.ota;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.selretro.orii.AppTestCase;
import com.selretro.orii.Constants;
import com.selretro.orii.R;
import com.selretro.orii.main.MainActivity;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.manager.ConnectionManager;
import com.selretro.orii.manager.UpgradeManager;
import com.selretro.orii.ota.fragment.DownloadFirmwareFragment;
import com.selretro.orii.ota.fragment.TransferFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateTest extends AppTestCase {
    private BluetoothGatt gatt;
    private ActivityController<UpdateActivity> controller;
    private UpdateActivity activity;
    /** What ends the app's own threads with an exception: on a device, the app's crash. */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    /**
     * This is the JVM-wide handler from before the test, put back afterwards so other tests keep
     * it.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void catchCrashes() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on an app thread is recorded instead of just printed, so a test can assert
        // that none happened.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private String firmwareUrl() {
        // server is the base class's local HTTP server; this URL is given to the activity and
        // compared with the download request.
        return "http://127.0.0.1:" + server.getPort() + "/firmware/orii_fw_12.bin";
    }

    /** The ring connected at the given battery level. */
    private void ring(int battery) throws Exception {
        gatt = connectRing();
        // This is the battery level the update checks: 1 is refused, while 2 and 4 pass in the
        // tests below.
        ringSends(gatt, Constants.RING_EVENT_BATTERY_LEVEL, (byte) battery);
    }

    /** UpdateActivity opened as the check-update dialog opens it. */
    private void open() {
        open(new Intent(app, UpdateActivity.class).putExtra("update_file_url", firmwareUrl()));
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its first page is shown
        // when this returns.
        controller = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        activity = controller.get();
    }

    /** As users start it: signed in, the ring on version 11, Settings' check for an update, then Update. */
    private void openFromSettings() throws Exception {
        signedInUser();
        // First launch is marked done before MainActivity is built.
        AppManager.getDatabase().setFirstLaunch(false);
        ring(4);
        // The version arrives as two data bytes, 0 and 11.
        ringSends(gatt, Constants.RING_EVENT_FIRMWARE_VERSION, (byte) 0, (byte) 11);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        select(main, R.id.nav_settings);
        main.findViewById(R.id.check_update).performClick();
        final String offer = main.getString(R.string.ota_recommend_update);
        // The update check completes asynchronously, so the test polls until the dialog shows the
        // update offer.
        waitFor(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return message != null && offer.equals(message.getText().toString());
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the button's handler start the activity before the test reads the started intent.
        shadowOf(Looper.getMainLooper()).idle();
        // The intent MainActivity started, with its extras, opens UpdateActivity.
        open(shadowOf(main).getNextStartedActivity());
    }

    private int page() {
        // The ViewPager's current index is the page number the tests use.
        return ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Page 0's button, then the download as the system does it: the file fetched, the request done, the broadcast. */
    private void download() throws Exception {
        download(0);
    }

    /** As download(), for the test's given request (0 for its first). */
    private void download(int requestId) throws Exception {
        DownloadManager.Request request = startDownload(requestId);
        // The app must request the same URL it was given.
        assertEquals(firmwareUrl(), shadowOf(request).getUri().toString());
        File file = new File(shadowOf(request).getDestination().getPath());
        // The file must go to update_file.bin in the app's external "update" folder.
        assertEquals(new File(activity.getExternalFilesDir("update"), "update_file.bin"), file);
        HttpURLConnection connection = (HttpURLConnection) new URL(firmwareUrl()).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // REPLACE_EXISTING lets a second download in the same test overwrite the first file.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Both sizes are set to the file's length, so the page reads the download as complete
        // (100%).
        shadowOf(request).setBytesSoFar(file.length());
        shadowOf(request).setTotalSize(file.length());
        downloadEnds(request, DownloadManager.STATUS_SUCCESSFUL);
        // The screen lands on page 2 if the battery check refuses and on page 3 if it passes.
        waitFor(() -> page() >= 2);
    }

    /** Page 0's button, then the download's request (the test's first is 0) as DownloadManager has it. */
    private DownloadManager.Request startDownload(int requestId) throws Exception {
        activity.findViewById(R.id.important_info_next_button).performClick();
        waitFor(() -> page() == 1);
        DownloadManager dm = (DownloadManager) app.getSystemService(DownloadManager.class);
        // Requests accumulate over a test, so after this one the count is requestId + 1 and the
        // new request is at index requestId.
        assertEquals(requestId + 1, shadowOf(dm).getRequestCount());
        return shadowOf(dm).getRequest(requestId);
    }

    /** DownloadManager ends the download with the status and sends its broadcast. */
    private void downloadEnds(DownloadManager.Request request, int status) {
        // The status is set before the broadcast, because a failed status must be seen as such
        // when the broadcast is handled.
        shadowOf(request).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until no thread runs the class's code (or its inner classes'). */
    private static void waitForThreadsOf(Class<?> c) throws Exception {
        // Scans every live thread's stack; the name prefix also matches inner and anonymous
        // classes such as Name$1.
        waitFor(() -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().startsWith(c.getName())) {
                        // A thread still runs the class's code, so waitFor polls again.
                        return false;
                    }
                }
            }
            return true;
        });
    }

    /** The user quits the update: the quit button, the dialog's yes, the screen closed. */
    private void quit() throws Exception {
        activity.findViewById(R.id.quit_update_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The activity finishes asynchronously after the yes, so the test waits before destroying
        // it.
        waitFor(() -> activity.isFinishing());
        controller.destroy();
    }

    /** UpgradeManager's progress listeners. */
    private static List<?> listeners() throws Exception {
        Field f = UpgradeManager.class.getDeclaredField("mListeners");
        f.setAccessible(true);
        // mListeners is static, so it is read with a null instance.
        return (List<?>) f.get(null);
    }

    private Notification updateNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        return shadowOf(nm).getNotification(Constants.ORII_NOTIFICATION_UPDATE);
    }

    /**
     * A listener that does nothing; tests override only the callbacks they need.
     */
    private static class Progress implements UpgradeManager.OnUpgradeProgressChangedListener {
        @Override
        public void onProgressChanged(int percent, String remainingTime) {
        }

        @Override
        public void onUpgradeStarted() {
        }

        @Override
        public void onUpgradeFinished() {
        }
    }

    @Test
    public void updateRunsFromSettingsThroughRewriteAndBackToMain() throws Exception {
        openFromSettings();
        final List<Integer> notified = new ArrayList<>();
        final List<String> timesLeft = new ArrayList<>();
        // At each progress callback, records the progress already shown in the update notification
        // and the time-left text.
        UpgradeManager.getInstance().addListener(new Progress() {
            @Override
            public void onProgressChanged(int percent, String remainingTime) {
                notified.add(updateNotification().extras.getInt(Notification.EXTRA_PROGRESS));
                timesLeft.add(remainingTime);
            }
        });
        download();
        // Battery 4 passes the check: the transfer leaves the app's link to the ring and walks the file.
        assertEquals(3, page());
        waitFor(() -> !ConnectionManager.getInstance().isOriiConnected());
        waitFor(() -> page() == 4);
        // On page 4, the transfer percent stays at 95% and the time left still ends in " sec
        // left".
        assertEquals("95%", text(R.id.transfer_percent));
        assertTrue(text(R.id.transfer_time_remain).endsWith(" sec left"));
        assertTrue(notified.contains(50));
        // The first time left is a whole number of seconds, at least 1.
        assertTrue(timesLeft.toString(), timesLeft.get(0).matches("[1-9]\\d* sec"));
        // The rewrite counts down from 20 (real seconds), then goes back to the main screen.
        waitFor(() -> "10".equals(text(R.id.countDownTextView)));
        // By the time the countdown reaches 10, the update no longer runs and the notification
        // says it finished.
        assertFalse(UpgradeManager.getInstance().isUpdating());
        assertEquals(activity.getString(R.string.ota_finished),
                updateNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // When the countdown ends, the screen starts MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.destroy();
    }

    @Test
    public void lowBatteryRefusedUntilChargedThenQuitCancels() throws Exception {
        ring(1);
        open();
        download();
        // Battery 1 is refused: the download is shown as 100% and page 2 shows the low-battery
        // text.
        assertEquals(2, page());
        assertEquals("100%", text(R.id.download_percent));
        assertEquals(activity.getString(R.string.ota_battery_low_text), text(R.id.battery_status_text));
        activity.findViewById(R.id.check_again_button).performClick();
        // Checking again at the same level stays on page 2 and keeps the link to the ring.
        assertEquals(2, page());
        assertTrue(ConnectionManager.getInstance().isOriiConnected());

        ringSends(gatt, Constants.RING_EVENT_BATTERY_LEVEL, (byte) 2);
        activity.findViewById(R.id.check_again_button).performClick();
        // At level 2 the check passes and the transfer page opens.
        assertEquals(3, page());
        // The user opens the quit dialog while the transfer prepares and quits once it runs; the
        // ring's next steps arrive before the quit is handled, and are dropped with it.
        activity.findViewById(R.id.quit_update_button).performClick();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // isShowing() lets only the first callback confirm, since the positive button dismisses
        // the dialog.
        UpgradeManager.getInstance().addListener(new Progress() {
            @Override
            public void onProgressChanged(int percent, String remainingTime) {
                if (dialog.isShowing()) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    SystemClock.sleep(700);
                }
            }
        });
        waitFor(() -> activity.isFinishing());
        // The screen closes on page 3 with the update stopped; the notification says cancelled and
        // lacks the ongoing flag, so it can be dismissed.
        assertEquals(3, page());
        assertFalse(UpgradeManager.getInstance().isUpdating());
        Notification cancelled = updateNotification();
        assertEquals(activity.getString(R.string.ota_cancelled), cancelled.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, cancelled.flags & Notification.FLAG_ONGOING_EVENT);
        controller.destroy();
    }

    @Test
    public void reopeningDuringUpdateResumesAtItsPage() throws Exception {
        // An update running on without the screen (UpgradeManager's own flags), e.g. from its notification.
        set(UpgradeManager.class, UpgradeManager.getInstance(), "updating", true);
        open();
        // With updating set, the screen opens at the transfer page with its quit button.
        assertEquals(3, page());
        assertTrue(activity.findViewById(R.id.quit_update_button).isShown());
        controller.destroy();

        set(UpgradeManager.class, UpgradeManager.getInstance(), "rewriting", true);
        open();
        // rewriting is set while updating is still true, and takes the screen to the countdown
        // page instead.
        assertEquals(4, page());
        assertTrue(activity.findViewById(R.id.countDownTextView).isShown());
        controller.destroy();
    }

    @Test
    public void failedDownloadEndsItsPollingAndIsNotShownAsDone() throws Exception {
        open();
        DownloadManager.Request request = startDownload(0);
        // The failure is sent right after the request, before the download reports any progress.
        downloadEnds(request, DownloadManager.STATUS_FAILED);
        // The page's polling threads must end on failure.
        waitForThreadsOf(DownloadFirmwareFragment.class);
        // The screen stays on the download page and shows "Download failed".
        assertEquals(1, page());
        assertEquals("Download failed", text(R.id.textView));
        controller.destroy();
    }

    @Test
    public void leavingDuringTheDownloadEndsItsPollingAndIgnoresItsEnd() throws Exception {
        open();
        DownloadManager.Request request = startDownload(0);
        // A running status lets the page's polling show the download text.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        // The page polls the download's progress.
        waitFor(() -> activity.getString(R.string.ota_download_firmware_text).equals(text(R.id.textView)));
        // The user leaves the screen.
        controller.pause().stop().destroy();
        // After destroy, the polling threads must stop without throwing.
        waitForThreadsOf(DownloadFirmwareFragment.class);
        assertTrue(crashes.toString(), crashes.isEmpty());
        // The file arrives after the user left.
        downloadEnds(request, DownloadManager.STATUS_SUCCESSFUL);
    }

    @Test
    public void recreatedScreenRunsEachStepOnTheShownPage() throws Exception {
        ring(4);
        open();
        // Rotated on the first page, then on the transfer page while it prepares.
        controller.recreate();
        // recreate() builds a new activity, so the field is read again.
        activity = controller.get();
        download();
        assertEquals(3, page());
        UpdateActivity first = activity;
        controller.recreate();
        activity = controller.get();
        assertEquals(3, page());
        // The destroyed activity is no longer among UpgradeManager's listeners.
        assertFalse(listeners().contains(first));
        // The restored transfer page runs the upgrade; the left page's preparing thread ends quietly.
        waitFor(() -> page() == 4);
        // The new activity registers once its transfer page runs the upgrade.
        assertTrue(listeners().contains(activity));
        waitForThreadsOf(TransferFragment.class);
        assertTrue(crashes.toString(), crashes.isEmpty());
        // The restored page carries the update through to the finished notification.
        waitFor(() -> updateNotification() != null && activity.getString(R.string.ota_finished)
                .equals(updateNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        controller.destroy();
    }

    @Test
    public void uploadErrorEndsTheForegroundAndANewUpdateBindsTheLinkAgain() throws Exception {
        ring(1);
        open();
        download();
        assertEquals(2, page());
        // The file downloaded turns out empty: the link reports a file error as the upload starts.
        Files.write(new File(activity.getExternalFilesDir("update"), "update_file.bin").toPath(), new byte[0]);
        // The flag shows that the upload began, so the wait below is not met before the start.
        final boolean[] started = {false};
        UpgradeManager.getInstance().addListener(new Progress() {
            @Override
            public void onUpgradeStarted() {
                started[0] = true;
            }
        });
        ringSends(gatt, Constants.RING_EVENT_BATTERY_LEVEL, (byte) 2);
        activity.findViewById(R.id.check_again_button).performClick();
        // The empty file makes the upload stop soon after it starts.
        waitFor(() -> started[0] && !UpgradeManager.getInstance().isUpdating());
        // The stopped upload leaves no update notification and takes the service out of the
        // foreground.
        assertNull(updateNotification());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The user quits, then starts the update again.
        quit();
        // Counts the bound connections before the second update, which must add exactly one.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        started[0] = false;
        open();
        // This is the test's second download request, at index 1.
        download(1);
        waitFor(() -> started[0]);
        assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());
        quit();
    }
}
