/*
 * Drives the main screen through its drawer, as a user would, to check that per-app and
 * per-contact settings survive restart(): colour, vibration, the on/off switch, the contact mode
 * and the contact list. It also checks the settings screen's read-speed slider and sound test.
 * open() builds one MainActivity per test and switches the shown fragment, and row() lays a list
 * out so the wanted row has a view holder. pickContact() and swipe() act like the contact picker
 * and an ItemTouchHelper swipe, while the phone side comes from NotifyTestCase.
 */
package com.selretro.orii.notification;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selretro.orii.R;
import com.selretro.orii.main.MainActivity;
import com.selretro.orii.manager.AppManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

public class AppSettingsTest extends NotifyTestCase {
    /**
     * Built on the first open() of a test and reused by every later call, including after
     * restart(); pickContact() acts on it, so each test calls open() first.
     */
    private MainActivity main;

    /** The drawer item, as the user picks it; the screen shown. */
    private View open(int item) throws Exception {
        // The user is signed in before the activity is first built; every later call only changes
        // the drawer selection.
        if (main == null) {
            signedInUser();
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        select(main, item);
        // The returned view is whatever fragment the selection put into content_frame.
        return main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    private static View row(RecyclerView list, int position) {
        // Measures and lays out at a fixed 480 by 1600 px on each call, so rows added since the
        // last call get bound view holders. findViewHolderForAdapterPosition returns null for a
        // row that is not laid out, and that null would throw here. Because the height is fixed,
        // rows below the edge of a short (h200dp) screen are still reached.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(View row, int id) {
        row.findViewById(id).performClick();
    }

    private static int colour(View row) {
        // Works only for rows whose background is a plain ColorDrawable; any other background
        // throws ClassCastException.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private static int icon(View row, int id) {
        // Robolectric's drawable shadow records the resource id the drawable came from, so the
        // result compares directly with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void pickContact(String id, int result) {
        // The add action must launch ACTION_PICK for a result. The reply carries a contact URI
        // whose last segment is the id, which PhoneContacts.query uses as its key when no
        // selection arguments are given. With RESULT_CANCELED the same data is sent, and the app
        // must ignore it.
        shadowOf(main).clickMenuItem(R.id.action_add);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(main).receiveResult(picker, result,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
    }

    /** A swipe as ItemTouchHelper makes it: only on rows its callback lets move. */
    private static void swipe(RecyclerView list, int position) throws Exception {
        // ItemTouchHelper keeps its callback in a private field, read by reflection so the test
        // can ask for movement flags and call onSwiped directly instead of faking touch events.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // decoration 0 spaces the rows, 1 is the ItemTouchHelper
        ItemTouchHelper.Callback swiper = (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(1));
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(list, position));
        // Zero flags means the row may not be swiped (the header row here), so nothing happens;
        // contactPickerAndListRules uses this to show that the header survives a swipe.
        if (swiper.getMovementFlags(list, holder) != 0) {
            swiper.onSwiped(holder, ItemTouchHelper.START);
        }
    }

    @Test // colours and vibrations wrap around, a switched-off app keeps its colour for later
    public void appSettingsAreSavedAndRestoredAtTheNextStart() throws Exception {
        // installWhatsApp() adds the WhatsApp row; in the asserts below, row 0 is SMS and row 2 is
        // WhatsApp.
        installWhatsApp();
        RecyclerView apps = open(R.id.nav_applications).findViewById(R.id.application_recycler_view);
        int[] colours = AppManager.getInstance().getAvailableColors();
        for (int i = 0; i < 3; i++) { // WhatsApp's colour 3 to 4, 5, 0; the SMS vibration 2 to 3, 4, 0
            // A row click advances that app's colour, and the vibration button advances its
            // vibration; the restored checks after the restart show where both ended.
            row(apps, 2).performClick();
            tap(row(apps, 0), R.id.vibration_button);
        }
        // The second row's app is switched off, and then its row is clicked while off.
        tap(row(apps, 1), R.id.enable_switch);
        row(apps, 1).performClick();
        // While off, the row hides its vibration button and shows the disabled colour instead of
        // its own.
        assertEquals(View.INVISIBLE, row(apps, 1).findViewById(R.id.vibration_button).getVisibility());
        assertEquals(AppManager.getInstance().getDisabledColor(main), colour(row(apps, 1)));

        // restart() re-reads storage, so every assert after it checks a stored value, not leftover
        // screen state.
        restart();
        apps = open(R.id.nav_applications).findViewById(R.id.application_recycler_view);
        assertEquals(colours[0], colour(row(apps, 2)));
        assertEquals(R.drawable.vibration0, icon(row(apps, 0), R.id.vibration_button));
        assertFalse(((Checkable) row(apps, 1).findViewById(R.id.enable_switch)).isChecked());
        // Once switched on again, the row shows colours[2]; the click made while it was off did
        // not move it.
        tap(row(apps, 1), R.id.enable_switch);
        assertEquals(colours[2], colour(row(apps, 1)));
    }

    @Test
    public void contactsModeAndAPickedContactAreSavedAndSwipedAway() throws Exception {
        contacts();
        RecyclerView list = open(R.id.nav_contacts).findViewById(R.id.contact_recycler_view);
        // Row 0 is the header holding the mode buttons; mode 3 is the one in which contact rows
        // are shown.
        tap(row(list, 0), R.id.selection_mode_3);
        pickContact("42", Activity.RESULT_OK);
        // Contact 42 is Ann in PhoneContacts, and the row shows her name in capitals.
        View ann = row(list, 1);
        assertEquals("ANN", ((TextView) ann.findViewById(R.id.sender_name)).getText().toString());
        // The row click moves the contact's colour, and the button moves her vibration to 1. Both
        // are written to the database at once, as the colour index 1 after the restart shows.
        ann.performClick();
        tap(ann, R.id.vibration_button);
        assertEquals(1, AppManager.getDatabase().getContact(42).getVibrationIndex());

        restart();
        list = open(R.id.nav_contacts).findViewById(R.id.contact_recycler_view);
        assertTrue(((Checkable) row(list, 0).findViewById(R.id.selection_mode_3)).isChecked());
        assertEquals(AppManager.getInstance().getAvailableColors()[1], colour(row(list, 1)));
        // Row 1 is a contact row, so its flags allow the swipe, which deletes the contact and
        // shows a toast.
        swipe(list, 1);
        assertEquals(0, AppManager.getDatabase().getContactList().length);
        assertEquals("Contact removed", ShadowToast.getTextOfLatestToast());
    }

    @Test // a contact without a number is refused, a cancelled or repeated pick adds nothing; rows show only for "selected"
    @Config(qualifiers = "h200dp") // a short screen: a picked contact lands below its edge
    public void contactPickerAndListRules() throws Exception {
        contacts();
        RecyclerView list = open(R.id.nav_contacts).findViewById(R.id.contact_recycler_view);
        tap(row(list, 0), R.id.selection_mode_3);
        pickContact("44", Activity.RESULT_OK);
        // Contact 44 has an empty number and has_phone_number 0 in PhoneContacts.
        assertEquals("This contact has no phone number", ShadowToast.getTextOfLatestToast());
        pickContact("43", Activity.RESULT_CANCELED);
        // The list is null, not an empty array, while no contact has been stored.
        assertNull(AppManager.getDatabase().getContactList());
        pickContact("43", Activity.RESULT_OK);
        pickContact("43", Activity.RESULT_OK);
        // The second pick of 43 is not stored twice.
        assertArrayEquals(new int[] {43}, AppManager.getDatabase().getContactList());
        // Reopened before the picked contact's row was ever shown, the screen still lists it.
        list = open(R.id.nav_contacts).findViewById(R.id.contact_recycler_view);
        // Row 0 is the header and cannot be swiped, so both rows (the header and Bob) remain.
        swipe(list, 0);
        assertEquals(2, list.getAdapter().getItemCount());
        tap(row(list, 0), R.id.selection_mode_1);
        // Mode 1 keeps the contact row in the adapter but hides it.
        assertEquals(View.INVISIBLE, row(list, 1).getVisibility());
    }

    @Test // a mode chosen in the header also reaches the rows scrolled out of sight
    @Config(qualifiers = "h200dp")
    public void modeChangeReachesRowsScrolledAway() throws Exception {
        contacts();
        RecyclerView list = open(R.id.nav_contacts).findViewById(R.id.contact_recycler_view);
        // Uses the real layout, not row(), so the 200dp screen actually scrolls and recycles rows;
        // child 0 is the header.
        tap(list.getChildAt(0), R.id.selection_mode_3);
        pickContact("42", Activity.RESULT_OK);
        pickContact("43", Activity.RESULT_OK);
        // Runs the list updates posted by the picks before scrolling.
        shadowOf(getMainLooper()).idle();
        list.scrollBy(0, 1000); // down to the rows and back: they wait off screen, bound as shown
        list.scrollBy(0, -1000);
        // The header is tapped after scrolling back, while the contact rows are out of view.
        tap(list.findViewHolderForAdapterPosition(0).itemView, R.id.selection_mode_1);
        list.scrollBy(0, 1000);
        // Runs the layout work posted by the scroll, so position 2 (Bob) has a view holder.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(2).itemView.getVisibility());
    }

    @Test
    public void readSpeedSliderSavesTheSpeedAndSpeaksTheSample() throws Exception {
        SeekBar slider = open(R.id.nav_settings).findViewById(R.id.read_speed_seek_bar);
        // The slider opens at 25.
        assertEquals(25, slider.getProgress());
        // Each DPAD_RIGHT press moves the thumb by the bar's key increment; six presses give the
        // saved speed of 1.06 and the restored position of 31.
        for (int step = 0; step < 6; step++) { // the user moves the thumb right
            slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals(1.06f, AppManager.getDatabase().getReadSpeed(), 0.0001f);
        // Moving the slider also speaks this sample through the speech engine.
        assertEquals("This is how fast Orii reads your messages.",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        restart();
        open(R.id.nav_applications);
        assertEquals(31, ((SeekBar) open(R.id.nav_settings).findViewById(R.id.read_speed_seek_bar)).getProgress());
    }

    @Test
    public void soundTestPlaysTheDemoAndTogglesTheIcon() throws Exception {
        // ShadowMediaPlayer plays only data sources it has media info for, so the demo's resource
        // URI is registered with a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.e_audio_demo_nonna), new ShadowMediaPlayer.MediaInfo(3000, 0));
        View soundTest = open(R.id.nav_settings).findViewById(R.id.sound_test);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // This is the volume before playing, which stopping must restore.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        soundTest.performClick();
        assertEquals(R.drawable.icon_stop, icon(soundTest, R.id.sound_test_icon));
        // Playing sets the music stream to three quarters of its maximum, using integer division:
        // a maximum of 15 gives 11.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 3 / 4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The second click stops playback, switches the icon back to play and restores the saved
        // volume.
        soundTest.performClick();
        assertEquals(R.drawable.icon_play, icon(soundTest, R.id.sound_test_icon));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        soundTest.performClick(); // played again, at 3/4 again
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 3 / 4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
