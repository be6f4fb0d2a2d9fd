/*
 * Feeds the app incoming SMS, phone-call states, WhatsApp notifications and push messages the way
 * the system delivers them. It then checks the command bytes written to the ring and what the
 * speech engine reads on a double press. Each check sees only the latest bytes written, so mark()
 * runs before any step that should write nothing, and the assert then expects MARKED. Contacts,
 * the ring's link and the speech engine come from NotifyTestCase.
 */
package com.selretro.orii.notification;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.google.firebase.messaging.RemoteMessage;
import com.selretro.orii.Constants;
import com.selretro.orii.main.MainActivity;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.model.Contact;
import com.selretro.orii.service.OriiFirebaseMessagingService;
import com.selretro.orii.service.OriiNotificationListenerService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Locale;

public class MessageFlowTest extends NotifyTestCase {

    @After
    public void englishAgain() {
        // The default locale is JVM-wide, and the WhatsApp test changes it for each post; without
        // this reset, later tests would run in the last language set.
        Locale.setDefault(Locale.US);
    }

    private void call(String state, String number) {
        // The broadcast carries only the state and, when ringing, the caller's number. The looper
        // is idled so the app's receiver has run before the caller asserts.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(getMainLooper()).idle();
    }

    /** A WhatsApp notification, as the system hands it to the listener service. */
    private static void post(String ticker, String title, String text) {
        // Only ticker, title and text are set, so the app must find the sender and message in
        // them; "chats" is the channel id.
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "chats")
                .setTicker(ticker).setContentTitle(title).setContentText(text).build();
        // A new listener service is created for each post and handed a notification from package
        // com.whatsapp with id 1.
        Robolectric.buildService(OriiNotificationListenerService.class).create().get().onNotificationPosted(
                new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0, 0, notification, Process.myUserHandle(), 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void smsAlertsTheRingAndIsQueued() throws Exception {
        contacts();
        BluetoothGatt gatt = connectRing();
        smsArrives(ANN, "See you at 6");
        // The SMS app alerts with its colour 1 and vibration 2.
        assertArrayEquals(alert(1, 2), written(gatt));
        doublePress(gatt);
        // The number is found in PhoneContacts, so the sender is read out as Ann.
        assertEquals(asList("Ann said: ", "See you at 6", "End of messages."), spoken());
    }

    @Test
    public void whatsAppMessageInEachLanguageReachesTheRingAndQueue() throws Exception {
        installWhatsApp();
        BluetoothGatt gatt = connectRing();
        String[][] posts = {
                {"en", "Message from Ann", "Ann", "Hello"},
                {"zh", "Ben傳來訊息", "Ben", "你好"},
                {"ja", "Catからのメッセージ", "Cat", "こんにちは"},
                // group chats: the ticker names the sender and the group; the text starts with the sender
                {"zh", "Dan @ Club傳來訊息", "Club", "Dan: 晚安"},
                {"ja", "Eve @ Clubからのメッセージ", "Club", "Eve: またね"}};
        for (String[] post : posts) {
            Locale.setDefault(new Locale(post[0]));
            // Every post writes the same alert(3, 3), so without the mark the assert would also
            // pass on the previous post's bytes.
            mark();
            post(post[1], post[2], post[3]);
            // The locale code is the assert's message, so a failure names the language.
            assertArrayEquals(post[0], alert(3, 3), written(gatt));
        }
        doublePress(gatt);
        // Group posts are read under the ticker's "Dan @ Club" name, with the "Dan: " prefix cut
        // from the text.
        assertEquals(asList("Ann said: ", "Hello", "End of messages.", "Ben said: ", "你好", "End of messages.",
                "Cat said: ", "こんにちは", "End of messages.", "Dan @ Club said: ", "晚安", "End of messages.",
                "Eve @ Club said: ", "またね", "End of messages."), spoken());
    }

    @Test // a destroyed service lets go of the broadcasts, the ring's events and the speech engine
    public void destroyedServiceTakesNoMoreMessagesCallsOrPresses() throws Exception {
        contacts();
        BluetoothGatt gatt = connectRing();
        service.onDestroy();
        mark();
        smsArrives(ANN, "Hi");
        call(TelephonyManager.EXTRA_STATE_RINGING, ANN);
        // After the mark, neither the SMS nor the ringing call writes anything.
        assertArrayEquals(MARKED, written(gatt));
        doublePress(gatt);
        assertTrue(spoken().isEmpty());
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void ringingCallAlertsTheRing() throws Exception {
        BluetoothGatt gatt = connectRing();
        call(TelephonyManager.EXTRA_STATE_RINGING, ANN);
        // A ringing call alerts with colour 2 and vibration 1, even with no contacts provider set
        // up.
        assertArrayEquals(alert(2, 1), written(gatt));
    }

    @Test // a call alerts once while it rings, again for the next call; the contacts filter applies
    public void callStatesAndContactsFilter() throws Exception {
        contacts();
        BluetoothGatt gatt = connectRing();
        AppManager.getInstance().setContactSelectionMode(Contact.ContactsSelectionMode.NOTIFICATIONS_FROM_CONTACTS);
        mark();
        // In NOTIFICATIONS_FROM_CONTACTS mode, a number not in PhoneContacts alerts nothing.
        call(TelephonyManager.EXTRA_STATE_RINGING, "5550000");
        assertArrayEquals(MARKED, written(gatt));
        // IDLE ends that call, so the next RINGING counts as a new call.
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        call(TelephonyManager.EXTRA_STATE_RINGING, ANN);
        assertArrayEquals(alert(2, 1), written(gatt));
        mark();
        // A repeated RINGING for the call already ringing, then answering and hanging up, write
        // nothing more.
        call(TelephonyManager.EXTRA_STATE_RINGING, ANN);
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertArrayEquals(MARKED, written(gatt));
        // After IDLE, the next ringing call alerts again.
        call(TelephonyManager.EXTRA_STATE_RINGING, ANN);
        assertArrayEquals(alert(2, 1), written(gatt));
    }

    @Test // "selected" mode: only the selected contacts alert, in their own colour and vibration
    public void selectedContactsAlertTheRingInTheirOwnSettings() throws Exception {
        contacts();
        BluetoothGatt gatt = connectRing();
        // Ann is stored with colour 4 and vibration 0 and is the only selected contact.
        AppManager.getDatabase().insertOrUpdateContact(new Contact(42, "Ann", 4, 0));
        AppManager.getDatabase().updateContactList(new ArrayList<>(asList("42")));
        AppManager.getInstance().setContactSelectionMode(Contact.ContactsSelectionMode.NOTIFICATIONS_FROM_SELECTED);
        mark();
        smsArrives(BOB, "Hi");
        assertArrayEquals(MARKED, written(gatt));
        smsArrives(ANN, "Hello");
        // Ann's alert uses her own 4 and 0, not the SMS app's 1 and 2.
        assertArrayEquals(alert(4, 0), written(gatt));
    }

    @Test
    public void pushMessageShowsANotification() throws Exception {
        OriiFirebaseMessagingService push = Robolectric.buildService(OriiFirebaseMessagingService.class).create().get();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Bundle data = new Bundle();
        data.putString("update", "13");
        // A data message without a body shows nothing.
        push.onMessageReceived(new RemoteMessage(data));
        assertEquals(0, shadowOf(manager).size());
        data.putString(RemoteMessage.KEY_BODY, "A new firmware is ready");
        push.onMessageReceived(new RemoteMessage(data));
        Notification shown = shadowOf(manager).getNotification(Constants.ORII_NOTIFICATION_PUSH);
        assertEquals("Orii", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A new firmware is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
