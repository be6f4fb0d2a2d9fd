/*
 * Forwards each notification broadcast to one listener, passing its packageName, sender and
 * message string extras. Nothing is delivered until setOnNotificationReceivedListener has supplied
 * that listener.
 */
package com.selretro.orii.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selretro.orii.listener.OnNotificationReceivedListener;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationReceiver";
    private OnNotificationReceivedListener listener = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        String packageName = intent.getStringExtra("packageName");
        String sender = intent.getStringExtra("sender");
        String message = intent.getStringExtra("message");
        if(listener != null) {
            listener.onNotificationReceived(packageName, sender, message);
        }
    }
    /**
     * The given context must implement OnNotificationReceivedListener, or the cast throws
     * ClassCastException. A later call replaces the earlier listener.
     */
    public void setOnNotificationReceivedListener(Context context) {
        listener = (OnNotificationReceivedListener) context;
    }
}
