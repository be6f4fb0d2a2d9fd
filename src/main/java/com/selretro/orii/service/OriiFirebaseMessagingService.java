/*
 * Receives Firebase Cloud Messaging callbacks. A push that carries a notification payload is shown
 * as a local notification whose text is the payload body and whose tap opens MainActivity. New
 * registration tokens are handed to sendRegistrationToServer.
 */
package com.selretro.orii.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selretro.orii.Constants;
import com.selretro.orii.R;
import com.selretro.orii.main.MainActivity;

public class OriiFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "ORII FCM Service";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");
        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "onMessageReceived");

        // Messages without a notification part, such as data-only pushes, produce no notification
        // here.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getBody());
        }
    }

    private void sendRegistrationToServer(String token) {
    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses a MainActivity already in the task and closes the activities above it,
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once. The same constant serves as the
        // request code here and as the notification id below.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Constants.ORII_NOTIFICATION_PUSH, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.notification_push_channel_id);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_statusbar)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification needs a registered channel, so the channel is created
        // before notify, under the same id the builder already names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.notification_push_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id means each new push replaces the previous push notification instead of
        // adding another.
        notificationManager.notify(Constants.ORII_NOTIFICATION_PUSH, notificationBuilder.build());
    }
}
