/*
 * Hands the sender and message string extras of each matching broadcast to a single
 * OnSmsReceivedListener, dropping them while none is set.
 */
package com.selretro.orii.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selretro.orii.listener.OnSmsReceivedListener;

public class SMSReceiver extends BroadcastReceiver {
    private OnSmsReceivedListener listener = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        String sender = intent.getStringExtra("sender");
        String message = intent.getStringExtra("message");
        if(listener != null) {
            listener.onSmsReceived(sender, message);
        }
    }

    /**
     * The context must implement OnSmsReceivedListener or the cast fails, and only the latest
     * listener is kept.
     */
    public void setOnSmsReceivedListener(Context context) {
        listener = (OnSmsReceivedListener) context;
    }
}
