/*
 * Decodes the PDUs of an incoming SMS broadcast. For each one it sends an ACTION_SMS_RECEIVED
 * broadcast limited to this app's package, carrying a sender label prepared for speech and the
 * message body. A summary of all parts goes only to the log.
 */
package com.selretro.orii.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.selretro.orii.Constants;
import com.selretro.orii.model.Contact;

public class SMSListenerService extends BroadcastReceiver {

    private static final String  TAG  = "SMSListenerService";

    public SMSListenerService() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received a sms");
        Log.d(TAG, "Context: " + context);

        Bundle b = intent.getExtras();
        SmsMessage[] messages;
        String str = "";

        // Without extras or a pdus array, nothing is decoded or sent.
        if ( b != null ) {
            Object[] pdus = (Object[]) b.get("pdus");

            if ( pdus != null ) {

                messages = new SmsMessage[pdus.length];
                for ( int i = 0; i < messages.length; i++ ) {
                    // From Android M the format extra is passed, so 3GPP and 3GPP2 PDUs are each
                    // decoded in their own format.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String format = b.getString("format");
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                    } else {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }
                    String address = messages[i].getOriginatingAddress();
                    String subject = messages[i].getPseudoSubject();
                    // When the message has no pseudo subject, the sender is looked up among the
                    // contacts by its display address.
                    if (subject == null || subject.equals("")) {
                        subject = Contact.getDisplayNameByNumber(context, messages[i].getDisplayOriginatingAddress());
                    }
                    // Example: a sender of 12 becomes " 1  2 " after the loop, so text-to-speech
                    // reads the digits singly. A replacement only adds spaces around a digit, so
                    // later passes never match it again.
                    for (int j = 0; j <= 9; j++) {
                        subject = subject.replaceAll(String.valueOf(j), " " + j + " "); //Space out digits so they are read one by one
                    }

                    String message = messages[i].getMessageBody();
                    str += "SMS From: " + subject;
                    str += " : ";
                    str += message;
                    str += "\n";


                    // There is one broadcast per PDU, so a message split into several parts
                    // reaches listeners as several messages. setPackage keeps the broadcast inside
                    // this app.
                    Intent smsReceivedIntent = new Intent(Constants.ACTION_SMS_RECEIVED);
                    smsReceivedIntent.setPackage(context.getPackageName());
                    Bundle extras = new Bundle();
                    extras.putString("sender", subject);
                    extras.putString("message", message);
                    smsReceivedIntent.putExtras(extras);
                    context.sendBroadcast(smsReceivedIntent);
                }

                Log.d(TAG, str);
            }
        }
    }
}
