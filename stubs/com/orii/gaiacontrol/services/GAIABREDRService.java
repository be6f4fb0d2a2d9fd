/*
 * Stand-in for the ring's firmware-update link (a device, not available here): a plain local
 * service that lets UpgradeManager run. connectToDevice reports connecting, connected and GAIA
 * ready. startUpgrade reads the file and walks its bytes in 20 chunks on a background thread, paced
 * as a device takes them (a few seconds in all), reporting upload progress, a confirmation request
 * and the finish, with the message codes UpgradeManager's handler reads. abortUpgrade stops the
 * walk and takes back its messages not yet delivered. Nothing goes over the air.
 */
package com.orii.gaiacontrol.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.orii.libraries.vmupgrade.ORiiUpgradeError;
import com.orii.libraries.vmupgrade.ORiiUploadProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class GAIABREDRService extends Service implements BluetoothService {
    private static final String TAG = "GAIABREDRService";

    // Message types sent to the handlers
    private static final int CONNECTION_STATE_HAS_CHANGED = 0;
    private static final int GAIA_READY = 4;
    private static final int UPGRADE_MESSAGE = 7;

    // States of connection
    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    // Upgrade messages, in arg1 of UPGRADE_MESSAGE
    private static final int UPGRADE_FINISHED = 0;
    private static final int UPGRADE_REQUEST_CONFIRMATION = 1;
    private static final int UPGRADE_ERROR = 3;
    private static final int UPGRADE_UPLOAD_PROGRESS = 4;

    private static final int ERROR_FILE = 6;
    /** Asked once the whole file is sent: may the ring switch to the new firmware? */
    private static final int CONFIRMATION_TRANSFER_COMPLETE = 1;

    private static final int UPLOAD_STEPS = 20;
    private static final long STEP_PAUSE_MS = 300;

    private final IBinder mBinder = new LocalBinder();
    private final List<Handler> mHandlers = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Boolean> mConfirmations = new LinkedBlockingQueue<>();
    private volatile int mConnectionState = DISCONNECTED;
    private volatile boolean mGaiaReady;
    private String mAddress;
    private Thread mUpgradeThread;

    public class LocalBinder extends Binder {
        public GAIABREDRService getService() {
            return GAIABREDRService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void addHandler(Handler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    @Override
    public int getConnectionState() {
        return mConnectionState;
    }

    @Override
    public boolean isGaiaReady() {
        return mGaiaReady;
    }

    @Override
    public void connectToDevice(String address) {
        Log.d(TAG, "connectToDevice: " + address);
        mAddress = address;
        setState(CONNECTING);
        setState(CONNECTED);
        mGaiaReady = true;
        sendMessage(GAIA_READY, 0, null);
    }

    @Override
    public void disconnectDevice() {
        Log.d(TAG, "disconnectDevice: " + mAddress);
        abortUpgrade();
        mGaiaReady = false;
        setState(DISCONNECTED);
    }

    @Override
    public synchronized void startUpgrade(final File file) {
        Log.d(TAG, "startUpgrade: " + file);
        mConfirmations.clear();
        mUpgradeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                upload(file);
            }
        });
        mUpgradeThread.start();
    }

    @Override
    public synchronized void abortUpgrade() {
        if (mUpgradeThread != null) {
            Log.d(TAG, "abortUpgrade");
            mUpgradeThread.interrupt();
            mUpgradeThread = null;
            for (Handler handler : mHandlers) {
                handler.removeMessages(UPGRADE_MESSAGE);
            }
        }
    }

    @Override
    public void sendConfirmation(int type, boolean confirmation) {
        Log.d(TAG, "sendConfirmation: " + type + " " + confirmation);
        mConfirmations.offer(confirmation);
    }

    @Override
    public boolean startRssiUpdates(boolean start) {
        // This link has no signal strength reading of its own.
        return false;
    }

    @Override
    public boolean sendGAIAPacket(byte[] packet) {
        Log.d(TAG, "sendGAIAPacket: " + packet.length + " bytes");
        return mConnectionState == CONNECTED && mGaiaReady;
    }

    private void upload(File file) {
        byte[] data;
        try {
            data = readFile(file);
        } catch (IOException e) {
            Log.d(TAG, "Cannot read " + file + ": " + e);
            postUpgradeMessage(UPGRADE_ERROR, new ORiiUpgradeError(ERROR_FILE, 0));
            return;
        }
        if (data.length == 0) {
            postUpgradeMessage(UPGRADE_ERROR, new ORiiUpgradeError(ERROR_FILE, 0));
            return;
        }

        int chunk = (data.length + UPLOAD_STEPS - 1) / UPLOAD_STEPS;
        long start = System.nanoTime();
        int sent = 0;
        try {
            while (sent < data.length) {
                Thread.sleep(STEP_PAUSE_MS);
                sent = Math.min(sent + chunk, data.length);
                long elapsedMs = (System.nanoTime() - start) / 1000000;
                // Time left at the pace so far: elapsed time per byte times the bytes not sent.
                long remainingMs = elapsedMs * (data.length - sent) / sent;
                if (!postUpgradeMessage(UPGRADE_UPLOAD_PROGRESS,
                        new ORiiUploadProgress(sent * 100.0 / data.length, remainingMs))) {
                    return;
                }
            }
            if (!postUpgradeMessage(UPGRADE_REQUEST_CONFIRMATION, CONFIRMATION_TRANSFER_COMPLETE)) {
                return;
            }
            if (mConfirmations.take()) {
                postUpgradeMessage(UPGRADE_FINISHED, null);
            } else {
                Log.d(TAG, "Upgrade not confirmed");
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "Upgrade aborted");
        }
    }

    private static byte[] readFile(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    throw new IOException("File ended early");
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return data;
    }

    /**
     * Posts an upgrade message unless the walk calling it has been aborted.
     */
    private synchronized boolean postUpgradeMessage(int type, Object obj) {
        if (mUpgradeThread != Thread.currentThread()) {
            return false;
        }
        sendMessage(UPGRADE_MESSAGE, type, obj);
        return true;
    }

    private void setState(int state) {
        mConnectionState = state;
        sendMessage(CONNECTION_STATE_HAS_CHANGED, 0, state);
    }

    private void sendMessage(int what, int arg1, Object obj) {
        for (Handler handler : mHandlers) {
            handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
        }
    }
}
