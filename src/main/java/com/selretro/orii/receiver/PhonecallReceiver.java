/*
 * Turns phone-state broadcasts into call events. onReceive maps the state extra to a
 * TelephonyManager call state, and onCallStateChanged compares that state with the previous one to
 * tell received, answered, missed and ended incoming calls apart, notifying every registered
 * listener. The previous state, start time, direction and number are static, so every instance
 * shares them and they survive between broadcasts. Outgoing calls are tracked but raise no event.
 */
package com.selretro.orii.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Date;

public class PhonecallReceiver extends BroadcastReceiver {
    private static final String TAG = "PhonecallReceiver";
    /**
     * Starts as idle, so the first ringing or offhook broadcast counts as a change.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    public interface OnPhoneCallStateChangeListener {
        void onIncomingCallAnswered(Context ctx, String incomingNumber, Date start);
        void onIncomingCallReceived(Context ctx, String incomingNumber, Date start);
        void onIncomingCallEnded(Context ctx, String incomingNumber, Date start, Date end);
        void onMissedCall(Context ctx, String number, Date start);
    }

    /**
     * Unlike the call state, the listener list belongs to each instance, and null entries are
     * skipped when notifying.
     */
    private ArrayList<OnPhoneCallStateChangeListener> listeners = new ArrayList<>();
    public void addListener(OnPhoneCallStateChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        @SuppressWarnings("deprecation")
        String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // Any other state string leaves 0, the value of CALL_STATE_IDLE, so it is handled as idle.
        int state = 0;
        if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
            state = TelephonyManager.CALL_STATE_IDLE;
        }
        else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        }
        else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
            state = TelephonyManager.CALL_STATE_RINGING;
        }
        onCallStateChanged(context, state, number);
    }

    public void onCallStateChanged(Context context, int state, String number) {
        // Repeated broadcasts of the same state stop here, so each event fires once per
        // transition, and lastState is left unchanged.
        if(lastState == state){
            //No change, debounce extras
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                // The number is saved because the later offhook and idle events report savedNumber
                // rather than the number extra of their own broadcast.
                savedNumber = number;
                for(OnPhoneCallStateChangeListener listener : listeners) {
                    if(listener != null) {
                        listener.onIncomingCallReceived(context, number, callStartTime);
                    }
                }
                break;
            // Example: idle → ringing → offhook gives received, then answered with the number
            // saved while ringing. Idle → offhook only sets isIncoming to false and a new start
            // time, with no event.
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook is the pickup of an incoming call; other transitions are outgoing calls
                if(lastState != TelephonyManager.CALL_STATE_RINGING){
                    isIncoming = false;
                    callStartTime = new Date();
                } else {
                    isIncoming = true;
                    callStartTime = new Date();
                    for(OnPhoneCallStateChangeListener listener : listeners) {
                        if(listener != null) {
                            listener.onIncomingCallAnswered(context, savedNumber, callStartTime);
                        }
                    }
                }
                break;
            // Example: idle → ringing → idle reports a missed call with the ringing time as start.
            // Idle → ringing → offhook → idle reports incoming ended, with the answer time as
            // start and now as end. An outgoing call that ends reports nothing, because isIncoming
            // is false.
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle- this is the end of a call.  What type depends on previous state(s)
                if(lastState == TelephonyManager.CALL_STATE_RINGING){
                    //Ring but no pickup-  a miss
                    for(OnPhoneCallStateChangeListener listener : listeners) {
                        if(listener != null) {
                            listener.onMissedCall(context, savedNumber, callStartTime);
                        }
                    }
                }
                else if(isIncoming){
                    for(OnPhoneCallStateChangeListener listener : listeners) {
                        if(listener != null) {
                            listener.onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                        }
                    }
                }
                break;
        }
        // Stored after the switch so that every case above still sees the state before this one.
        lastState = state;
    }
}
