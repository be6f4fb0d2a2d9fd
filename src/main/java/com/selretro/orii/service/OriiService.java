/*
 * Ties the app's message and call sources to the BLE device and to speech output. onCreate
 * registers receivers for SMS, app-notification and phone-state broadcasts, and incoming SMS and
 * notifications are queued in MessageHandler and announced through BleManager. Binding runs
 * initialize, which sets up the manager singletons, subscribes to BleManager callbacks and starts
 * text-to-speech, and the incoming call handler is attached only once the engine is ready. Device
 * events arrive in onDataReceived, where a double press reads queued messages aloud and other
 * actions update battery notices, show mic-mode toasts or store voice assistant counts.
 */
package com.selretro.orii.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.selretro.orii.Constants;
import com.selretro.orii.R;
import com.selretro.orii.handler.IncomingCallHandler;
import com.selretro.orii.handler.MessageHandler;
import com.selretro.orii.listener.OnNotificationReceivedListener;
import com.selretro.orii.listener.OnSmsReceivedListener;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.manager.BleManager;
import com.selretro.orii.manager.ConnectionManager;
import com.selretro.orii.manager.ScanManager;
import com.selretro.orii.model.VoiceAssistantCounter;
import com.selretro.orii.receiver.NotificationReceiver;
import com.selretro.orii.receiver.PhonecallReceiver;
import com.selretro.orii.receiver.SMSReceiver;

import java.util.ArrayList;
import java.util.Locale;

public class OriiService extends Service implements BleManager.Callback, OnSmsReceivedListener, OnNotificationReceivedListener {
    private static final String TAG = "OriiService";
    private TextToSpeech tts;
    private boolean destroyed = false;
    private MessageHandler mMessageHandler;
    private SMSReceiver smsReceiver;
    private NotificationReceiver notificationReceiver;
    private PhonecallReceiver phonecallReceiver;
    private IncomingCallHandler mIncomingCallHandler;
    private String mMacAddress;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        destroyed = true;
        // These calls pair with the registrations in onCreate. Removing the BLE callback and
        // shutting down speech release what initialize acquired.
        unregisterReceiver(smsReceiver);
        unregisterReceiver(notificationReceiver);
        unregisterReceiver(phonecallReceiver);
        BleManager.getInstance().removeCallback(this);
        if (tts != null) {
            tts.shutdown();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mMessageHandler = new MessageHandler();
        smsReceiver = new SMSReceiver();
        // The permission argument lets only broadcasters holding
        // Constants.PERMISSION_MESSAGE_BROADCAST reach this receiver.
        registerReceiver(smsReceiver, new IntentFilter(Constants.ACTION_SMS_RECEIVED), Constants.PERMISSION_MESSAGE_BROADCAST, null);
        smsReceiver.setOnSmsReceivedListener(this);

        notificationReceiver = new NotificationReceiver();
        registerReceiver(notificationReceiver, new IntentFilter(Constants.ACTION_NOTIFICATION_RECEIVED), Constants.PERMISSION_MESSAGE_BROADCAST, null);
        notificationReceiver.setOnNotificationReceivedListener(this);

        phonecallReceiver = new PhonecallReceiver();
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // This receiver has no permission argument, and its listener is added only later, once
        // speech setup succeeds.
        registerReceiver(phonecallReceiver, filter);
    }

    /**
     * Runs on every bind. setupTTS checks for an existing engine, so a second bind creates no new
     * one.
     */
    public boolean initialize() {
        ScanManager.getInstance().initialize(this);
        ConnectionManager.getInstance().initialize(this);
        BleManager.getInstance().initialize(this);
        AppManager.getInstance().initialize(this);

        BleManager.getInstance().addCallback(this);
        setupTTS();
        Log.d(TAG, "initialized OriiService.");
        return true;
    }

    @Override
    public void onNotificationReceived(String packageName, String sender, String message) {
        Log.d(TAG, "onNotificationReceived");
        mMessageHandler.addMessage(packageName, sender, message);
        BleManager.getInstance().callMessageReceived(this, packageName, sender, true);
    }

    @Override
    public void onSmsReceived(String sender, String message) {
        Log.d(TAG, "onSmsReceived");
        // SMS use the fixed key sms in place of a package name, both in the queue and in the
        // device call.
        mMessageHandler.addMessage("sms", sender, message);
        BleManager.getInstance().callMessageReceived(this, "sms", sender, true);
    }

    public interface Callback {
        void onServiceConnected();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Setup happens here rather than in onCreate, so BLE and speech start only when a client
        // binds.
        initialize();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Bound clients in the same process get the service object directly through getService.
     */
    public class LocalBinder extends Binder {
        public OriiService getService() {
            return OriiService.this;
        }
    }
    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onDataReceived(Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "onDataReceived: " + action);
        final AppManager appManager = AppManager.getInstance();
        if ("com.selretro.orii.ACTION_BATTERY_LEVEL".equals(action)) {
            int data = intent.getIntExtra("com.selretro.orii.EXTRA_DATA", -1);
            Log.d(TAG, "Data: " + data);
            // Example: a level of 2 or more removes the low-battery notice, exactly 1 shows it,
            // and 0 or a missing extra (-1) changes nothing.
            if (data > 1) {
                appManager.removeLowBatteryNotification(this);
            } else if (data > 0){
                appManager.showLowBatteryNotification(this);
            }
        } else if ("com.selretro.orii.ACTION_SINGLE_BUTTON_DOUBLE_PRESSED".equals(action)) {
            readOutMessage();
        } else if("com.selretro.orii.ACTION_MIC_MODE_CHANGED".equals(action)) {
            int data = intent.getIntExtra("com.selretro.orii.EXTRA_DATA", -1);
            Log.d(TAG, "Data: " + data);
            String changeToMode = null;
            // 0 maps to the right-side text and 1 to the left. The Toast is posted to the main
            // looper so it is shown from the main thread, whichever thread delivers this callback.
            if (data == 0) {
                changeToMode = getString(R.string.text_right);
            } else if (data == 1) {
                changeToMode = getString(R.string.text_left);
            }
            final String finalChangeToMode = changeToMode;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(OriiService.this, String.format(getString(R.string.settings_mic_mode_switched), finalChangeToMode), Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        } else if("com.selretro.orii.ACTION_VOICE_ASSISTANT_STATE_CHANGED".equals(action)) {
            int data = intent.getIntExtra("com.selretro.orii.EXTRA_DATA", -1);
            // A state of 0 records a count of 1. The timestamp is Unix time in seconds, cast to
            // int.
            if (data == 0) {
                AppManager.getDatabase().setVaCounter(new VoiceAssistantCounter(1, (int)(System.currentTimeMillis() / 1000)));
            }
        } else if ("com.selretro.orii.ACTION_VOICE_ASSISTANT_COUNTER".equals(action)) {
            int data = intent.getIntExtra("com.selretro.orii.EXTRA_DATA", -1);
            Log.d(TAG, "VA Counter : " + data);
            // Only positive counts are stored, so the -1 of a missing extra is ignored.
            if (data > 0) {
                AppManager.getDatabase().setVaCounter(new VoiceAssistantCounter(data, (int)(System.currentTimeMillis() / 1000)));
            }
        }
    }

    private void readOutMessage() {
        // A double press during speech works as a cancel: speech stops and only the cleared text
        // is spoken. Otherwise every queued message is spoken in order, or the no-new-messages
        // text when the queue is empty.
        if (tts.isSpeaking()) {
            tts.stop();
            readOutMessage(getString(R.string.tts_message_cleared));
            return;
        }

        ArrayList<String> messages = mMessageHandler.getSpeechQueue(this);
        if (messages.size() > 0) {
            for (String message : messages) {
                readOutMessage(message);
            }
        } else {
            readOutMessage(getString(R.string.tts_no_new_messages));
        }
    }

    private void readOutMessage(String message) {
        Log.d(TAG, "TTS read out: " + message);
        final AppManager appManager = AppManager.getInstance();
        // The rate is read from AppManager for every utterance, so a changed read speed applies to
        // the next message.
        tts.setSpeechRate(appManager.getReadSpeed());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // QUEUE_ADD appends to whatever is playing, so the messages from the loop are read one
            // after another. Before Lollipop the older three-argument speak is used.
            tts.speak(message, TextToSpeech.QUEUE_ADD, null, null);
        } else {
            tts.speak(message, TextToSpeech.QUEUE_ADD, null);
        }
    }

    private void setupTTS() {
        if (tts == null) {
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int i) {
                    if (i == TextToSpeech.SUCCESS) {
                        Locale locale = Locale.getDefault();
                        // Custom locale
                        if (locale.getLanguage().equalsIgnoreCase("zh") && locale.getCountry().equalsIgnoreCase("HK")) {
                            // Hong Kong Chinese is switched to the Cantonese language code yue
                            // before being passed to the engine.
                            locale = new Locale("yue", "HK");
                        }
                        Log.d(TAG, "Selected locale: " + locale);
                        Log.d(TAG, "Selected language: " + locale.getLanguage());
                        tts.setLanguage(locale);

                        // Incoming call handler
                        mIncomingCallHandler = new IncomingCallHandler();
                        // The call handler is added only when the engine initialized successfully;
                        // on failure, call events reach no handler.
                        phonecallReceiver.addListener(mIncomingCallHandler);
                    }
                }
            });
        }
    }
}
