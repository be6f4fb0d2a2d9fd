/*
 * Drives a firmware upgrade of a Bluetooth device through a bound GAIA BR/EDR service, and reports
 * its progress in a status-bar notification and to registered listeners. initialize stores the
 * target address and file and binds the service if no binding exists. When the service connects,
 * it gets a handler that runs on the main looper and, if autostart is set, the device is
 * connected. Service messages reach handleMessageFromService: GAIA_READY requests device
 * information and starts the upload unless one is running, and upgrade messages update the flags,
 * notification and listeners until the upload finishes or fails. disconnect aborts the upgrade,
 * unbinds and clears the binding, so the next initialize binds again.
 */
package com.selretro.orii.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selretro.orii.Constants;
import com.selretro.orii.MainApplication;
import com.selretro.orii.R;
import com.selretro.orii.main.MainActivity;
import com.selretro.orii.ota.UpdateActivity;
import com.orii.gaiacontrol.gaia.MainGaiaManager;
import com.orii.gaiacontrol.services.BluetoothService;
import com.orii.gaiacontrol.services.GAIABREDRService;
import com.orii.libraries.vmupgrade.ORiiUpgradeError;
import com.orii.libraries.vmupgrade.ORiiUploadProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UpgradeManager implements MainGaiaManager.MainGaiaManagerListener {

    /**
     * Created when the class loads and returned by getInstance, but the constructor is public, so
     * other instances can exist; they all share the static listener list.
     */
    private static UpgradeManager instance = new UpgradeManager();

    public static UpgradeManager getInstance() {
        return instance;
    }

    private final String TAG = "UpgradeManager";
    private Context mContext;
    private static final String BLUETOOTH_ADDRESS_KEY = "Device Bluetooth address";
    private MainGaiaManager mGaiaManager;
    private BluetoothService mService;

    /**
     * Set when an upload starts or reports progress, and cleared on finish, error or disconnect;
     * while set, GAIA_READY does not start a second upload.
     */
    private boolean updating;
    /**
     * Set when the device asks for confirmation and cleared only when the upgrade finishes.
     */
    private boolean rewriting;
    /**
     * Set by disconnect(true) and cleared by initialize; while set, buildUpdateNotification posts
     * nothing and returns null.
     */
    private boolean cancelled;

    private static final int BR_EDR = 1;

	private static final int GAIA_PACKET = 3;

    private File mUpgradeFile;

	// Message types sent from the BluetoothService Handler
	private static final int CONNECTION_STATE_HAS_CHANGED = 0;
	private static final int DEVICE_BOND_STATE_HAS_CHANGED = 1;
	private static final int GATT_SUPPORT = 2;
	private static final int GAIA_READY = 4;
	private static final int GATT_READY = 5;
	private static final int GATT_MESSAGE = 6;
	private static final int UPGRADE_MESSAGE = 7;

	// States of connection
	private static final int DISCONNECTED = 0;
	private static final int CONNECTING = 1;
	private static final int CONNECTED = 2;
	private static final int DISCONNECTING = 3;

	// Upgrade Messages
	private static final int UPGRADE_FINISHED = 0;
	private static final int UPGRADE_REQUEST_CONFIRMATION = 1;
	private static final int UPGRADE_STEP_HAS_CHANGED = 2;
	private static final int UPGRADE_ERROR = 3;
	private static final int UPGRADE_UPLOAD_PROGRESS = 4;

    private static final int INIT_GAIA_MANAGER = 99;

	private String mMacAddress;
    /**
     * Reset to 0 when an upload starts; a progress report whose whole percent is not above it is
     * neither shown nor passed to listeners, so a 0% report is dropped.
     */
    private int currentProgress;

    private ServiceConnection mServiceConnection;

    public interface OnUpgradeProgressChangedListener {
        void onProgressChanged(int percent, String remainingTime);
        void onUpgradeStarted();
        void onUpgradeFinished();
    }

    /**
     * Static, so it survives initialize and disconnect; an ArrayList allows duplicates, so a
     * listener added twice is called twice.
     */
    private static List<OnUpgradeProgressChangedListener> mListeners = new ArrayList<>();

	// Handle messages from BluetoothService
	class UpgradeHandler extends Handler {

		UpgradeHandler(Looper looper) {
			super(looper);
		}
		

		@Override
		public void handleMessage(Message msg) {
			handleMessageFromService(msg);
		}
	}

	private UpgradeHandler mHandler;

	public UpgradeManager() {

	}

	/**
	 * Always returns true. It resets updating and cancelled but not rewriting or currentProgress.
	 * With autostart false, nothing connects until connectToDevice is called. When a binding
	 * already exists, the new handler is created here but is not registered with the service.
	 */
	public boolean initialize(final Context context, String macAddress, File upgradeFile, final boolean autostart) {

        mContext = context;
        mMacAddress = macAddress;
        mUpgradeFile = upgradeFile;

        mHandler = new UpgradeHandler(Looper.getMainLooper());
        updating = false;
        cancelled = false;

        // The service is bound by the first initialize after start or after a disconnect. Later
        // calls reuse that binding and go straight to connectToDevice.
        if(mServiceConnection==null) {
            mServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Only a GAIABREDRService binder is accepted; for any other class mService
                    // keeps its value, and if that is null, no handler is added and nothing
                    // connects.
                    if (name.getClassName().equals(GAIABREDRService.class.getName())) {
                        mService = ((GAIABREDRService.LocalBinder) service).getService();
                    }
                    if (mService != null) {
                        mService.addHandler(mHandler);
                        if (autostart) {
                            connectToDevice();
                        }
                    }
                }
            };

            Intent serviceIntent = new Intent(mContext, GAIABREDRService.class);
            serviceIntent.putExtra(BLUETOOTH_ADDRESS_KEY, mMacAddress);
            mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            if(autostart) {
                connectToDevice();
            }
        }

		return true;
	}

    public boolean isUpdating() {
        return updating;
    }

    public boolean isRewriting() {
        return rewriting;
    }

	/**
	 * Called for UPGRADE_MESSAGE with what taken from msg.arg1 and obj from msg.obj; obj is an
	 * Integer for a confirmation request, an ORiiUpgradeError for an error and an
	 * ORiiUploadProgress for progress.
	 */
	private void onReceiveUpgradeMessage(int what,Object obj) {
		switch (what) {
		case UPGRADE_FINISHED:
			Log.d(TAG, "UPGRADE_FINISHED: ");
            updating = false;
            rewriting = false;
            // stopForeground(false) keeps the last notification, which is then replaced by an
            // auto-cancelling "finished" one; disconnect(false) then drops the link without the
            // cancel notification.
            MainApplication.getOriiService().stopForeground(false);
            buildUpdateNotification(mContext.getString(R.string.ota_finished), -1, false);
            disconnect(false);
            for (OnUpgradeProgressChangedListener l : mListeners) {
                l.onUpgradeFinished();
            }
			break;
		case UPGRADE_REQUEST_CONFIRMATION:
			updating = true;
            rewriting = true;
            Log.d(TAG, "UPGRADE_REQUEST_CONFIRMATION. ");
            // Every confirmation the device requests is answered with true, whatever its type.
            final int type = (Integer) obj;
            mService.sendConfirmation(type, true);
			break;
		case UPGRADE_STEP_HAS_CHANGED:
			Log.d(TAG, "UPGRADE_STEP_HAS_CHANGED: ");
			break;
		case UPGRADE_ERROR:
			manageError((ORiiUpgradeError) obj);
			updating = false;
			// The upload has ended: out of the foreground, its progress notification removed.
			MainApplication.getOriiService().stopForeground(true);
			break;
		case UPGRADE_UPLOAD_PROGRESS:
			updating = true;
			final ORiiUploadProgress progress = (ORiiUploadProgress) obj;
			Log.d(TAG, "UPGRADE_UPLOAD_PROGRESS: " + progress.getPercentage()
					+ " time remain: " + getStringForTime(mContext, progress.getRemainingTime()));
			// The percentage is truncated, not rounded: 42.9 becomes 42.
			int perc = (int) progress.getPercentage();
			if (perc > currentProgress) {
			    buildUpdateNotification(null, perc, true);
                for (OnUpgradeProgressChangedListener l : mListeners) {
                    l.onProgressChanged(perc, getStringForTime(mContext, progress.getRemainingTime()));
                }
            }
			break;
		}
		if( what != UPGRADE_UPLOAD_PROGRESS) {
			Log.d(TAG,"NOT UPGRADE_UPLOAD_PROGRESS");
		}
	}

	/**
	 * Only logs; error codes outside 1 to 6 produce no output.
	 */
	private void manageError(ORiiUpgradeError error) {
		switch (error.getError()) {
		case 1:
			Log.d(TAG,
					"The board is not ready for an upgrade, please try again later.");
			break;
		case 3:
			Log.d(TAG, "Error from the board. Error Code: " + error.getReturnCode());
			break;
		case 2:
			Log.d(TAG,
					"A protocol exception occurred during the upgrade. Please try again later or contact your application provider.");
			break;
		case 4:
			Log.d(TAG,
					"An exception occurred during the upgrade. Please try again later or contact your application provider.");
			break;
		case 5:
			Log.d(TAG,
					"An upgrade is already processing");
			break;
		case 6:
			Log.d(TAG, "File error");
			break;
		}
	}

    /**
     * When enabling, if the service cannot start RSSI updates, the GAIA notification is requested
     * instead; when disabling, both are switched off.
     */
    private void getRSSINotifications(final boolean makeNotify){
        if(makeNotify) {
            if (!mService.startRssiUpdates(makeNotify)) {
                /**
                 * Try again.
                 */
                mGaiaManager.getNotifications(2,
                        true);
            }
        }else{
            mService.startRssiUpdates(makeNotify);
            mGaiaManager.getNotifications(2,
                        false);
            }
        }

    /**
     * Requests API version, RSSI and battery level from the device
     * and registers for battery and RSSI notifications.
     */
    private void getInformationFromDevice() {
        // Does nothing unless the service is bound, connected and GAIA-ready; the requests go
        // through mGaiaManager, which connectToDevice creates.
        if (mService != null && mService.getConnectionState() == CONNECTED
                && mService.isGaiaReady()) {
            mGaiaManager.getInformation(3);
            mGaiaManager.getInformation(2);
            mGaiaManager
                    .getInformation(1);
            mGaiaManager.getNotifications(
                    1, true);
            getRSSINotifications(true);
        }
    }

    /**
     * With cancel true, the foreground notification is removed, the "cancelled" notice is posted
     * and only then is cancelled set, so that notice still appears while later notifications are
     * suppressed until the next initialize.
     */
    public void disconnect(boolean cancel) {
        // Nothing happens until the service is bound, including unbinding and the cancel
        // notification. Once bound, the link is dropped in any state.
        if (mService != null) {
            Log.d(TAG, "disconnectDevice");
            mService.abortUpgrade();
            mService.disconnectDevice();
            updating = false;
            // unbindService throws IllegalArgumentException when the connection is not bound; it
            // is ignored so the fields below are still cleared.
            try {
                mContext.unbindService(mServiceConnection);
            } catch(IllegalArgumentException e) {

            }
            // The next initialize binds the service again.
            mServiceConnection = null;
            mService = null;
            if (cancel) {
                MainApplication.getOriiService().stopForeground(true);
                buildUpdateNotification(mContext.getString(R.string.ota_cancelled), -1, false);
                cancelled = true;
            }
        }
    }

	/**
	 * A connection is started only from DISCONNECTED; in other states the link is left alone. The
	 * GAIA manager is created once and kept across disconnects.
	 */
	void connectToDevice() {
		if (mService != null) {
		    if (mService.getConnectionState() == DISCONNECTED) {
                Log.d(TAG, "connectToDevice: " + mMacAddress);
                mService.connectToDevice(mMacAddress);
            }
            if(mGaiaManager==null) {
                mGaiaManager = new MainGaiaManager(this,BR_EDR);
            }
        }
	}

	/**
	 * Starts only when the device is connected, GAIA is ready and the file exists. If cancelled is
	 * set, no notification is built, so the upload still starts but the service does not enter the
	 * foreground and listeners get no onUpgradeStarted.
	 */
	private void updateFirmware() {
        Log.d(TAG, "UpdateFirmware");
        if (mService != null && mService.getConnectionState() == CONNECTED
                && mService.isGaiaReady()) {
            Log.v(TAG, "UpdateFirmware: " + mMacAddress);
            Log.v(TAG, "Firmware File: " + mUpgradeFile);
            if (mUpgradeFile != null && mUpgradeFile.exists()) {
                Log.d(TAG, "startUpgrade");
                mService.startUpgrade(mUpgradeFile);
                updating = true;
                currentProgress = 0;
                Notification notification = buildUpdateNotification(mContext.getString(R.string.ota_initializing), -1, true);
                if (notification != null) {
                    MainApplication.getOriiService().startForeground(Constants.ORII_NOTIFICATION_UPDATE, notification);
                    for (OnUpgradeProgressChangedListener l : mListeners) {
                        l.onUpgradeStarted();
                    }
                }
            } else {
                Log.d(TAG, "Firmware file not exist: "+mUpgradeFile);
            }
        }
	}

	private void handleMessageFromService(Message msg) {
		switch (msg.what) {

		/*
		 * ##########################################################
		 * Messages from the BluetoothService
		 * ##########################################################
		 */
		case GAIA_PACKET:
			// Forwarded to the GAIA manager that connectToDevice or INIT_GAIA_MANAGER creates.
			byte[] packet = (byte[]) msg.obj;
			mGaiaManager.onReceiveGAIAPacket(packet);
			break;
		case GAIA_READY:
			Log.d(TAG, "GAIA_READY");
			getInformationFromDevice();
			// Prevents a second GAIA_READY during an upload from calling startUpgrade again.
			if (!updating) {
			    updateFirmware();
            }
			break;
		case CONNECTION_STATE_HAS_CHANGED:
			
			// The state is only logged; no field changes and no reconnect follows.
			int state = (Integer) msg.obj;
			
			Log.d(TAG,"CONNECTION_STATE_HAS_CHANGED: "+(state==CONNECTED?"CONNECTED":
			state==CONNECTING?"CONNECTING":
			state==DISCONNECTING?"DISCONNECTING": 
			state==DISCONNECTED?"DISCONNECTED": "UNKNOWN"));
						
			break;
		case UPGRADE_MESSAGE:
			onReceiveUpgradeMessage(msg.arg1,msg.obj);
			break;
		case INIT_GAIA_MANAGER:
			mGaiaManager = new MainGaiaManager(this,BR_EDR);
			break;
		default:
			Log.d(TAG, "UNKNOWN MESSAGE: "+msg.what);
			break;
		}
	}

    public void addListener(OnUpgradeProgressChangedListener l) {
        mListeners.add(l);
    }

    public void removeListener(OnUpgradeProgressChangedListener l) {
        mListeners.remove(l);
    }

	@Override
	public boolean sendGAIAPacket(byte[] packet) {
		if (mService != null && mService.sendGAIAPacket(packet)) {

			return true;
		}
		return false;
	}

	@Override
	public void onChargerConnected(boolean chargerConnected) {
		Log.d(TAG, "onChargerConnected: "+chargerConnected);
	}

	@Override
	public void onGetBatteryLevel(int level) {
        Log.d(TAG, "onGetBatteryLevel: "+level);
	}

	@Override
	public void onGetRSSILevel(int level) {
        Log.d(TAG, "onGetRSSILevel: "+level);
	}

	@Override
	public void onGetAPIVersion(int major, int minor, int patch) {
        Log.d(TAG, "onGetAPIVersion: "+major+minor+patch);
	}

    /**
     * Rounds a duration in milliseconds to a readable estimate. Under a minute it rounds down to 5
     * s, so 47 s gives 45. From 1 to 10 min, seconds round down to 10, so 200 s gives 3 min 20 sec
     * and 185 s gives 3 min. From 10 min, minutes round to the nearest one, so 10 min 30 s gives
     * 11. From an hour, minutes round down to 5 below 12 h and to 30 below 24 h; from 24 h only
     * hours are shown, plus one when over 30 min remain. Unit text comes from resources, and hour
     * strings have no space before the minutes.
     */
    public static String getStringForTime(Context context, long ms) {
	    final long sec = ms/1000;
        if(sec < 60) {
            return (int)(sec - sec%5) + context.getString(R.string.ota_transfer_sec);
        } else {
            long min = sec/60;
            long remains = sec - min*60;
            if(min < 10) {
                remains = remains - remains%10;
                if(remains == 0) {
                    return (int)min + context.getString(R.string.ota_transfer_min);
                } else {
                    return (int) min + context.getString(R.string.ota_transfer_min) + " " + (int)remains
                            + context.getString(R.string.ota_transfer_sec);
                }
            } else {
                if(remains >= 30) {
                    // This rounding happens before hours are split off, so 59 min 40 s becomes 60
                    // and is shown as 1 hour.
                    min+=1;
                }
                if(min < 60) {
                    return (int)min+ context.getString(R.string.ota_transfer_min);
                } else {
                    long hour = min/ 60;
                    long min2 = min - hour*60;
                    if(hour < 12) {
                        min2 = min2 - min2%5;
                        if(min2 == 0) {
                            return (int) hour + context.getString(R.string.ota_transfer_hour);
                        } else {
                            return (int) hour + context.getString(R.string.ota_transfer_hour) + (int) min2
                                    + context.getString(R.string.ota_transfer_min);
                        }
                    } else if(hour < 24) {
                        min2 = min2 - min2%30;
                        return (int) hour +  context.getString(R.string.ota_transfer_hour) + (int) min2
                                + context.getString(R.string.ota_transfer_min);
                    } else {
                        if(min2>30) {
                            hour++;
                        }
                        return (int) hour +  context.getString(R.string.ota_transfer_hour);
                    }
                }
            }
        }
    }

    /**
     * A progress of -1 gives a plain auto-cancelling notice, 0 to 98 gives a determinate bar whose
     * text is the percent, and 99 or more gives an indeterminate bar with please-wait text. A
     * passed-in text is therefore shown only for -1. Returns null only when cancelled.
     */
    private Notification buildUpdateNotification(String text, int progress, boolean ongoing) {
        if(cancelled) {
            return null;
        }
        final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        final String channelId = mContext.getString(R.string.notification_update_channel_id);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, channelId)
                .setSmallIcon(R.drawable.ic_statusbar)
                .setContentTitle(mContext.getString(R.string.ota_updating))
                .setContentText(text)
                .setOngoing(ongoing)
                .setShowWhen(false);

        Log.d(TAG, "Progress: "+progress);
        if(progress>=99) {
            mBuilder.setProgress(100, progress, true)
                    .setContentText(mContext.getString(R.string.ota_please_wait));
        } else if (progress!=-1) {
            mBuilder.setProgress(100, progress, false)
                    .setContentText(progress+"%");
        } else {
            Log.d(TAG, "Non Update Progress Notification");
            mBuilder.setOngoing(false);
            mBuilder.setAutoCancel(true);
        }

        // Tapping opens UpdateActivity with MainActivity's parent stack behind it; the
        // notification id doubles as request code, and FLAG_UPDATE_CURRENT reuses the existing
        // PendingIntent.
        Intent resultIntent = new Intent(mContext, UpdateActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Gets a PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        Constants.ORII_NOTIFICATION_UPDATE,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        final Notification notification = mBuilder.build();

        // On Android O and later the low-importance, silent channel is created on every call, so
        // it exists before the notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, mContext.getString(R.string.notification_update_channel_name), NotificationManager.IMPORTANCE_LOW);
            mChannel.setSound(null, null);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The same id is used on every call, so each notice replaces the previous one, including
        // the one the service shows in the foreground.
        notificationManager.notify(Constants.ORII_NOTIFICATION_UPDATE, notification);
        return notification;
    }
}
