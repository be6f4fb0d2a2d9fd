/*
 * Stand-in for the ring's firmware-update link (a device, not available here): the link service's
 * interface, with the members UpgradeManager calls. The service reports to the added handlers with
 * the message codes UpgradeManager reads (see GAIABREDRService).
 */
package com.orii.gaiacontrol.services;

import android.os.Handler;

import java.io.File;

public interface BluetoothService {

    void addHandler(Handler handler);

    /**
     * @return 0 disconnected, 1 connecting, 2 connected, 3 disconnecting.
     */
    int getConnectionState();

    boolean isGaiaReady();

    void connectToDevice(String address);

    void disconnectDevice();

    void startUpgrade(File file);

    void abortUpgrade();

    void sendConfirmation(int type, boolean confirmation);

    /**
     * @return false when the link cannot read the signal strength itself.
     */
    boolean startRssiUpdates(boolean start);

    boolean sendGAIAPacket(byte[] packet);
}
