/*
 * Stand-in for the ring's firmware-update link (a device, not available here): the GAIA
 * command manager, with the members UpgradeManager uses. Requests go out as small packets through
 * the listener's sendGAIAPacket; received packets are decoded into the listener calls. The packet
 * layout is this stand-in's own:
 *   request information:   [0x01, information]
 *   register notification: [0x02, information, 1 = on / 0 = off]
 *   report from the ring:  [0x03, information, value...]
 *     battery   value = level (one unsigned byte)
 *     RSSI      value = level (one signed byte)
 *     API       value = major, minor, patch (one unsigned byte each)
 *     charger   value = 1 connected / 0 not
 */
package com.orii.gaiacontrol.gaia;

import android.util.Log;

public class MainGaiaManager {
    private static final String TAG = "MainGaiaManager";

    // Information types, as UpgradeManager requests them
    private static final int INFORMATION_BATTERY = 1;
    private static final int INFORMATION_RSSI = 2;
    private static final int INFORMATION_API_VERSION = 3;
    private static final int INFORMATION_CHARGER = 4;

    // Packet kinds
    private static final byte COMMAND_GET_INFORMATION = 0x01;
    private static final byte COMMAND_REGISTER_NOTIFICATION = 0x02;
    private static final byte REPORT = 0x03;

    public interface MainGaiaManagerListener {
        boolean sendGAIAPacket(byte[] packet);

        void onChargerConnected(boolean chargerConnected);

        void onGetBatteryLevel(int level);

        void onGetRSSILevel(int level);

        void onGetAPIVersion(int major, int minor, int patch);
    }

    private final MainGaiaManagerListener mListener;
    private final int mTransport;

    public MainGaiaManager(MainGaiaManagerListener listener, int transport) {
        mListener = listener;
        mTransport = transport;
    }

    public void getInformation(int information) {
        Log.d(TAG, "getInformation: " + information + " transport " + mTransport);
        mListener.sendGAIAPacket(new byte[] {COMMAND_GET_INFORMATION, (byte) information});
    }

    public void getNotifications(int information, boolean notify) {
        Log.d(TAG, "getNotifications: " + information + " " + notify);
        mListener.sendGAIAPacket(new byte[] {COMMAND_REGISTER_NOTIFICATION, (byte) information,
                (byte) (notify ? 1 : 0)});
    }

    public void onReceiveGAIAPacket(byte[] packet) {
        if (packet == null || packet.length < 3 || packet[0] != REPORT) {
            Log.d(TAG, "Unknown packet");
            return;
        }
        switch (packet[1]) {
            case INFORMATION_BATTERY:
                mListener.onGetBatteryLevel(packet[2] & 0xFF);
                break;
            case INFORMATION_RSSI:
                mListener.onGetRSSILevel(packet[2]);
                break;
            case INFORMATION_API_VERSION:
                if (packet.length >= 5) {
                    mListener.onGetAPIVersion(packet[2] & 0xFF, packet[3] & 0xFF, packet[4] & 0xFF);
                }
                break;
            case INFORMATION_CHARGER:
                mListener.onChargerConnected(packet[2] != 0);
                break;
            default:
                Log.d(TAG, "Unknown information: " + packet[1]);
                break;
        }
    }
}
