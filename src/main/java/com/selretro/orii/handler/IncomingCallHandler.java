/*
 * Receives call state changes from PhonecallReceiver. Only a ringing incoming call reaches the
 * ring, through BleManager.callMessageReceived with the "phonecall" app key. Answered, ended and
 * missed calls produce log lines only.
 */
package com.selretro.orii.handler;

import android.content.Context;
import android.util.Log;

import com.selretro.orii.manager.BleManager;
import com.selretro.orii.model.Contact;
import com.selretro.orii.receiver.PhonecallReceiver;

import java.util.Date;

/**
 * Makes the ring alert for "phonecall" with the caller's name when a call rings. The other call
 * events are only logged.
 */
public class IncomingCallHandler implements PhonecallReceiver.OnPhoneCallStateChangeListener {

    private static final String TAG = "IncomingCallHandler";

    public IncomingCallHandler() {
    }

    @Override
    public void onIncomingCallAnswered(Context ctx, String incomingNumber, Date start) {
        Log.d(TAG, "onIncomingCallAnswered");
    }

    @Override
    public void onIncomingCallReceived(Context ctx, String incomingNumber, Date start) {
        Log.d(TAG, "onIncomingCallReceived");
        // The number goes through Contact.getDisplayNameByNumber first, so the ring is handed a
        // display name. What is shown for unknown or hidden numbers is decided by that lookup.
        BleManager.getInstance().callMessageReceived(ctx, "phonecall",
                Contact.getDisplayNameByNumber(ctx, incomingNumber), true);
    }

    @Override
    public void onIncomingCallEnded(Context ctx, String incomingNumber, Date start, Date end) {
        Log.d(TAG, "onIncomingCallEnded");
    }

    @Override
    public void onMissedCall(Context ctx, String number, Date start) {
        Log.d(TAG, "onMissedCall");
    }
}
