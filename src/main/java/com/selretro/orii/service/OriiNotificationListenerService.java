/*
 * Keeps only WhatsApp notifications and picks a language-specific Processor from the default
 * locale. The processor pulls the sender and message out of the ticker, title, text and text
 * lines. They are then rebroadcast inside the app with the source package.
 */
package com.selretro.orii.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.selretro.orii.Constants;
import com.selretro.orii.notification.Processor;
import com.selretro.orii.notification.whatsapp.ChineseProcessor;
import com.selretro.orii.notification.whatsapp.EnglishProcessor;
import com.selretro.orii.notification.whatsapp.JapaneseProcessor;

import java.util.Locale;

/**
 * Reads WhatsApp notifications and passes their sender and message to OriiService through the
 * ACTION_NOTIFICATION_RECEIVED broadcast. The processor follows the phone's language.
 */
public class OriiNotificationListenerService extends NotificationListenerService {

    private static final String TAG = "NotificationListener";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Only an exact package match passes; notifications from every other app are ignored here.
        if (!"com.whatsapp".equals(sbn.getPackageName())) {
            return;
        }
        Notification notification = sbn.getNotification();
        // The processors take the sender from the ticker text, so a notification without one is skipped.
        if (notification.tickerText == null) {
            Log.d(TAG, "No ticker text, skipped");
            return;
        }
        Bundle extras = notification.extras;
        String tickerText = notification.tickerText.toString();
        // Title and text may be absent; the helper below hands them to the processor as null
        // instead of failing.
        String title = toString(extras.getCharSequence(Notification.EXTRA_TITLE));
        String text = toString(extras.getCharSequence(Notification.EXTRA_TEXT));
        CharSequence[] textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

        Processor processor;
        // Only the language code counts: zh-CN and zh-TW both get the Chinese processor, and any
        // language other than zh or ja falls back to English.
        String language = Locale.getDefault().getLanguage();
        if ("zh".equals(language)) {
            processor = new ChineseProcessor(tickerText, title, text, textLines);
        } else if ("ja".equals(language)) {
            processor = new JapaneseProcessor(tickerText, title, text, textLines);
        } else {
            processor = new EnglishProcessor(tickerText, title, text, textLines);
        }

        Intent intent = new Intent(Constants.ACTION_NOTIFICATION_RECEIVED);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        // Given the filter above, this is always com.whatsapp.
        intent.putExtra("packageName", sbn.getPackageName());
        intent.putExtra("sender", processor.getSender());
        intent.putExtra("message", processor.getMessage());
        Log.d(TAG, "WhatsApp notification from " + sbn.getPackageName());
        sendBroadcast(intent);
    }

    private static String toString(CharSequence charSequence) {
        return charSequence == null ? null : charSequence.toString();
    }
}
