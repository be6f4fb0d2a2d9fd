package com.selretro.orii;

import com.selretro.orii.manager.AppManager.SupportedApp;

/**
 * Values shared across the app: intent actions, request codes, notification ids and the ring's
 * Bluetooth LE profile.
 */
public class Constants {

    // Broadcasts from the SMS and WhatsApp listeners to OriiService
    public static final String ACTION_SMS_RECEIVED = "com.selretro.orii.SMS_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "com.selretro.orii.NOTIFICATION_RECEIVED";
    // Held by this app alone (signature level), so only it can send the two broadcasts above
    public static final String PERMISSION_MESSAGE_BROADCAST = "com.selretro.orii.permission.MESSAGE_BROADCAST";

    // Apps whose notifications can reach the ring; Database.getApp holds their defaults
    public static final SupportedApp[] SUPPORTED_APPS = {
            new SupportedApp("SMS", "sms", R.drawable.icon_app_sms),
            new SupportedApp("Phone call", "phonecall", R.drawable.icon_app_phonecall),
            new SupportedApp("WhatsApp", "com.whatsapp", R.drawable.icon_app_whatsapp)
    };

    public static final int DISABLED_COLOR = R.color.colorDisabled;

    public static final int REQUEST_PICK_CONTACT = 1;

    public static final int ORII_NOTIFICATION_LOW_BATTERY = 1;
    public static final int ORII_NOTIFICATION_UPDATE = 2;
    public static final int ORII_NOTIFICATION_PUSH = 3;

    // OAuth client ids for Google sign-in; placeholders until real ones are issued
    public static final String GOOGLE_ID_TOKEN_DEV = "orii-dev.apps.googleusercontent.com";
    public static final String GOOGLE_ID_TOKEN_PRO = "orii-pro.apps.googleusercontent.com";

    // How long one scan for the ring runs, in ms
    public static final long SCAN_PERIOD = 10000;

    // ---- The ring's Bluetooth LE profile (service, characteristics, byte layout) ----
    // The ring advertises RING_SERVICE_UUID (the scan filters on it). The phone subscribes to the
    // notify characteristic through its Client Characteristic Configuration descriptor and sends
    // commands to the write characteristic.
    public static final java.util.UUID RING_SERVICE_UUID = java.util.UUID.fromString("a3f10001-5c2e-4b7a-9d61-0e2c8b4f7a10");
    public static final java.util.UUID RING_NOTIFY_CHARACTERISTIC_UUID = java.util.UUID.fromString("a3f10002-5c2e-4b7a-9d61-0e2c8b4f7a10");
    public static final java.util.UUID RING_WRITE_CHARACTERISTIC_UUID = java.util.UUID.fromString("a3f10003-5c2e-4b7a-9d61-0e2c8b4f7a10");
    public static final java.util.UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Ring -> phone: a notification is [opcode, value], the value an unsigned byte, except the
    // firmware version: [opcode, high byte, low byte] of an unsigned 16-bit version number.
    public static final byte RING_EVENT_FIRMWARE_VERSION = 0x01;
    public static final byte RING_EVENT_BATTERY_LEVEL = 0x02;   // 0..5
    public static final byte RING_EVENT_MIC_MODE = 0x03;        // 0 right hand, 1 left hand
    public static final byte RING_EVENT_DOUBLE_PRESS = 0x04;    // value unused
    public static final byte RING_EVENT_VA_STATE = 0x05;        // voice assistant state
    public static final byte RING_EVENT_VA_COUNTER = 0x06;      // voice assistant uses counted

    // Phone -> ring: [opcode], except the alert: [opcode, colour index, vibration index]
    public static final byte RING_CMD_GET_FIRMWARE_VERSION = 0x41;
    public static final byte RING_CMD_GET_BATTERY_LEVEL = 0x42;
    public static final byte RING_CMD_SWITCH_HAND_MODE = 0x43;
    public static final byte RING_CMD_MESSAGE_ALERT = 0x44;
}
