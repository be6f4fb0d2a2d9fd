/*
 * Exercises the settings rows that open the FAQ and the tutorial, then walks the tutorial pager,
 * its volume buttons and demo playback, and the use screen that ends first launch. Robolectric
 * records started intents without launching them. Each test therefore reads the next started
 * intent from the shadow and builds that activity itself with the same intent. The media player is
 * Robolectric's shadow, and the created instance is captured to check its playing state.
 */
package com.selretro.orii.tutorial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.rd.PageIndicatorView;
import com.selretro.orii.AppTestCase;
import com.selretro.orii.R;
import com.selretro.orii.main.MainActivity;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.support.SupportActivity;
import com.selretro.orii.tutorial.start.StartTutorialActivity;
import com.selretro.orii.tutorial.use.OriiUseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;

public class TutorialTest extends AppTestCase {

    /** Signed in, on the main screen, the drawer's Settings item chosen; returns the row's next screen. */
    private Intent settingsRow(int row) throws Exception {
        signedInUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        select(main, R.id.nav_settings);
        // Discards activity starts queued while the main screen was set up, so the returned intent
        // comes from the row click alone; it is null if the click started nothing.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(row).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static boolean shows(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        // Only the first match counts, and isShown() is also false if any ancestor is hidden.
        return !found.isEmpty() && found.get(0).isShown();
    }

    @Test
    public void faqRowShowsQuestionsAndAnswers() throws Exception {
        Intent intent = settingsRow(R.id.faq);
        assertEquals(SupportActivity.class.getName(), intent.getComponent().getClassName());
        Activity faq = Robolectric.buildActivity(SupportActivity.class, intent).setup().get();
        assertTrue(shows(faq, R.string.support_faq_q_pair));
        assertTrue(shows(faq, R.string.support_faq_a_pair));
        assertTrue(shows(faq, R.string.support_faq_q_alert));
    }

    @Test
    public void tutorialFromSettingsEndsFirstLaunch() throws Exception {
        final MediaPlayer[] player = new MediaPlayer[1];
        // Gives every data source a 3000 ms duration and no preparation delay, so the shadow
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The array lets the lambda store the player; if several are created it keeps the last,
        // and if none is created the later isPlaying checks throw NullPointerException.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        Intent intent = settingsRow(R.id.tutorial);
        assertEquals(StartTutorialActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<StartTutorialActivity> controller = Robolectric.buildActivity(StartTutorialActivity.class, intent).setup();
        StartTutorialActivity tutorial = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.container);
        PageIndicatorView indicator = (PageIndicatorView) tutorial.findViewById(R.id.pageIndicatorView);
        View done = tutorial.findViewById(R.id.done_button);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Five pages, 0 to 4: the indicator tracks pages 0 to 3 and the done button appears only
        // on page 4.
        assertEquals(5, indicator.getCount());
        assertTrue(shows(tutorial, R.string.tutorial_unscrew_text));
        assertEquals(View.INVISIBLE, done.getVisibility());
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, indicator.getSelection());
            assertEquals(View.VISIBLE, indicator.getVisibility());
        }
        // The demo must stay silent on the first four pages.
        assertFalse(player[0].isPlaying());

        // The hearing page: the demo plays when shown, the buttons step the music volume.
        pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player[0].isPlaying());
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals(View.INVISIBLE, indicator.getVisibility());
        AudioManager audio = (AudioManager) tutorial.getSystemService(AudioManager.class);
        // Integer arithmetic: with a maximum of 15, start is 15 × 3 / 4 = 11.
        int start = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 3 / 4;
        assertEquals(start, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tutorial.findViewById(R.id.adjust_up).performClick();
        tutorial.findViewById(R.id.adjust_up).performClick();
        // Each click moves the music volume by exactly one step: two ups give start + 2, then one
        // down gives start + 1.
        assertEquals(start + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tutorial.findViewById(R.id.adjust_down).performClick();
        assertEquals(start + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Held, a button steps on until the finger lifts or the gesture is cancelled.
        View down = tutorial.findViewById(R.id.adjust_down);
        down.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        down.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The long click and its idle account for exactly one step down, from start + 1 to start;
        // any step after the cancel, during the idled second, would drop below start and fail
        // here.
        assertEquals(start, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Leaving the page pauses the demo.
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player[0].isPlaying());
        pager.setCurrentItem(4);
        // The test returns to the hearing page so that Done is pressed from the last page.
        shadowOf(Looper.getMainLooper()).idle();

        done.performClick();
        assertTrue(tutorial.isFinishing());
        intent = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(OriiUseActivity.class.getName(), intent.getComponent().getClassName());
        OriiUseActivity use = Robolectric.buildActivity(OriiUseActivity.class, intent).setup().get();
        // Finishing the start tutorial must leave first launch set; only the use screen's done
        // button clears it.
        assertTrue(AppManager.getInstance().isFirstLaunch());
        use.findViewById(R.id.use_done_button).performClick();
        assertFalse(AppManager.getInstance().isFirstLaunch());
        assertTrue(use.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(use).getNextStartedActivity().getComponent().getClassName());

        // The tutorial closing while a button is held stops the steps too.
        down.performLongClick();
        // No idle runs between the long click and the teardown, so the assertion after the idled
        // second requires that nothing the held button queued changes the volume once the activity
        // is destroyed.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(start, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
