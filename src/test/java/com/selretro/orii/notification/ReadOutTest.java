/*
 * Checks how queued messages are read out on a double press: grouped by sender and time slot, at
 * the stored speed. It also checks what a press says while the engine is speaking or when the
 * queue is empty. SpeakingTts replaces the engine's shadow so a test can make it report that it is
 * still speaking. later() advances the main looper's clock to cross slot windows.
 */
package com.selretro.orii.notification;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.selretro.orii.manager.AppManager;
import com.selretro.orii.model.App;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

@Config(shadows = ReadOutTest.SpeakingTts.class)
public class ReadOutTest extends NotifyTestCase {

    /** The speech engine, which can be told to be still speaking. */
    @Implements(TextToSpeech.class)
    public static class SpeakingTts extends ShadowTextToSpeech {
        /**
         * The flag is static, so it outlives a test; the test that sets it to true resets it
         * before ending.
         */
        static boolean speaking;

        @Implementation
        protected boolean isSpeaking() {
            return speaking;
        }
    }

    private static void later(int seconds) {
        // Runs the main looper's tasks that fall due within those seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private int speechRate() throws Exception {
        // TextToSpeech keeps its speech rate in the private mParams bundle as the rate times 100,
        // so 1.5 reads back as 150.
        java.lang.reflect.Field params = TextToSpeech.class.getDeclaredField("mParams");
        params.setAccessible(true);
        return ((Bundle) params.get(tts)).getInt("rate");
    }

    @Test
    public void doublePressReadsTheQueueBySenderAtTheSavedSpeed() throws Exception {
        SpeakingTts.speaking = false;
        contacts();
        // Stored before restart(), so the app loads it at start-up.
        AppManager.getDatabase().updateReadSpeed(1.5f);
        restart();
        BluetoothGatt gatt = connectRing();
        smsArrives(ANN, "Dinner?");
        smsArrives(BOB, "Call me");
        smsArrives(ANN, "At 7");
        doublePress(gatt);
        assertEquals(asList("Ann said: ", "Dinner?", "At 7", "End of messages.",
                "Bob said: ", "Call me", "End of messages."), spoken());
        assertEquals(150, speechRate());

        SpeakingTts.speaking = true;
        doublePress(gatt);
        // A press while the engine is speaking empties the queue.
        assertEquals("Messages cleared.", shadowOf(tts).getLastSpokenText());
        SpeakingTts.speaking = false;
        doublePress(gatt);
        assertEquals("No new messages.", shadowOf(tts).getLastSpokenText());
    }

    @Test // a slot holds a sender's messages up to a minute apart; the sender waiting longest reads next
    @Config(instrumentedPackages = "com.selretro.orii.handler") // its clock is the test's clock
    public void messagesGroupIntoTimeSlotsAndTheOldestSenderReadsFirst() throws Exception {
        contacts();
        BluetoothGatt gatt = connectRing();
        smsArrives(ANN, "a1");
        // Messages exactly one window apart still fall into the first slot.
        later(MessageCollection.TIME_SLOT_WINDOW_SECONDS);
        smsArrives(ANN, "a2");
        later(10);
        smsArrives(BOB, "b1");
        // 130 seconds is far past the window, so a3 opens a new slot for Ann, which is read after
        // Bob's older slot.
        later(130);
        smsArrives(ANN, "a3");
        doublePress(gatt);
        assertEquals(asList("Ann said: ", "a1", "a2", "End of messages.", "Bob said: ", "b1", "End of messages.",
                "Ann said: ", "a3", "End of messages."), spoken());
    }

    @Test // a switched-off app neither alerts the ring nor queues its messages
    public void messagesOfADisabledAppAreDropped() throws Exception {
        // Replaces the stored SMS app with one that is switched off.
        AppManager.getDatabase().insertOrUpdateApp(new App("SMS", "sms", null, false, 1, 2));
        restart();
        BluetoothGatt gatt = connectRing();
        mark();
        smsArrives(ANN, "Hello");
        assertArrayEquals(MARKED, written(gatt));
        doublePress(gatt);
        assertEquals(asList("No new messages."), spoken());
    }
}
