/*
 * Holds app-wide settings in one eagerly created instance, with its state loaded by initialize
 * from a Database. That state covers read speed, contact selection mode, the current user, an LED
 * color palette, a Google sign-in client and the settings of each supported app found installed.
 * initialize must run before most other calls, because getDatabase returns null until then. The
 * read-speed, selection-mode and user setters write to the database as well as to memory. The
 * class also posts and cancels a low-battery notification, creates a UUID on first request, and
 * compares the stored app version with the installed one.
 */
package com.selretro.orii.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.selretro.orii.Constants;
import com.selretro.orii.R;
import com.selretro.orii.db.Database;
import com.selretro.orii.model.App;
import com.selretro.orii.model.Contact;
import com.selretro.orii.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class AppManager extends Manager {

    private static final String TAG = "AppManager";

    /**
     * Created when the class loads; its fields keep their defaults until initialize runs.
     */
    private static final AppManager ourInstance = new AppManager();

    private Database mDatabase;

    private User mCurrentUser;
    /**
     * Six LED colors, filled by initialize in the order black, blue, red, green, purple, yellow,
     * so an index picks that color.
     */
    private int[] mAvailableColors = new int[6];
    /**
     * Restored from the database in initialize (1.0 when never saved) and changed through setReadSpeed.
     */
    private float mReadSpeed = 1.0f;
    /**
     * Holds a ContactsSelectionMode ordinal; 0 is NOTIFICATIONS_FROM_ALL. Restored in initialize.
     */
    private int mSelectionMode = 0;

    /**
     * Filled by initialize with the installed supported apps; callers get only the read-only view
     * from getAvailableApps.
     */
    private ArrayList<App> mAvailableApps = new ArrayList<App>();

    static public AppManager getInstance() {
        return ourInstance;
    }

    public static Database getDatabase() {
        return getInstance().mDatabase;
    }

    /**
     * One listener at a time: a new call replaces the old one, and null turns the callback off.
     */
    private Contact.OnSelectionModeChangedListener onSelectionModeChangedListener;

    public void setOnSelectionModeChangedListener(Contact.OnSelectionModeChangedListener listener) {
        onSelectionModeChangedListener = listener;
    }

    private GoogleSignInClient mGoogleSignInClient;

    public GoogleSignInClient getGoogleSignInClient() {
        return mGoogleSignInClient;
    }

    @Override
    public boolean initialize(Context context) {
        // The database is created first because the loads below, initAvailableApps and the user
        // lookup all read from it.
        mDatabase = new Database(context);
        mReadSpeed = mDatabase.getReadSpeed();
        mSelectionMode = mDatabase.getSelectionMode();
        mAvailableColors[0] = ContextCompat.getColor(context, R.color.colorLEDBlack);
        mAvailableColors[1] = ContextCompat.getColor(context, R.color.colorLEDBlue);
        mAvailableColors[2] = ContextCompat.getColor(context, R.color.colorLEDRed);
        mAvailableColors[3] = ContextCompat.getColor(context, R.color.colorLEDGreen);
        mAvailableColors[4] = ContextCompat.getColor(context, R.color.colorLEDPurple);
        mAvailableColors[5] = ContextCompat.getColor(context, R.color.colorLEDYellow);

        GoogleSignInOptions gso;
        // The two string literals differ, so this test is false and the client is built with the
        // production ID token.
        if ("production".equals("development")) {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(Constants.GOOGLE_ID_TOKEN_DEV)
                    .requestEmail()
                    .build();
        } else {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(Constants.GOOGLE_ID_TOKEN_PRO)
                    .requestEmail()
                    .build();
        }

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(context, gso);

        initAvailableApps(context);
        // Passing the stored user back through setCurrentUser writes it again, or calls deleteUser
        // when none is stored.
        setCurrentUser(AppManager.getDatabase().getUser());

        return super.initialize(context);
    }

    public List<App> getAvailableApps() {
        // A view over the live list, so callers cannot add or remove entries but do reach the
        // stored App objects.
        return Collections.unmodifiableList(mAvailableApps);
    }

    private void initAvailableApps(Context context) {
        // Only supported apps that pass isAppInstalled become App entries, kept in the order of
        // Constants.SUPPORTED_APPS.
        for (SupportedApp app : Constants.SUPPORTED_APPS) {
            if (isAppInstalled(context, app.getAppPackage())) {
                App newApp = new App(app.getAppName(),
                        app.getAppPackage(),
                        ContextCompat.getDrawable(context, app.getAppIconId()),
                        false, -1, 0);
                // The color, enabled flag and vibration index saved for this package replace the
                // defaults passed to the constructor.
                App savedApp = mDatabase.getApp(newApp.getAppPackage());
                newApp.setColorIndex(savedApp.getColorIndex());
                newApp.setEnable(savedApp.isEnabled());
                newApp.setVibrationIndex(savedApp.getVibrationIndex());
                mAvailableApps.add(newApp);
            }
        }
    }

    private static boolean isAppInstalled(Context context, String packageName) {
        // sms and phonecall are not package names PackageManager can find, so they always count as
        // installed.
        if (packageName.equals("sms") || packageName.equals("phonecall")) {
            return true;
        }
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public int[] getAvailableColors() {
        // Returns the array itself, so a caller writing into it changes the palette for every
        // other user.
        return mAvailableColors;
    }

    public int getDisabledColor(Context context) {
        return ContextCompat.getColor(context, Constants.DISABLED_COLOR);
    }

    public void setReadSpeed(float newReadSpeed) {
        mReadSpeed = newReadSpeed;
        // Written through at once so the speed survives a restart, when initialize reads it back.
        getDatabase().updateReadSpeed(mReadSpeed);
    }

    public float getReadSpeed() {
        return mReadSpeed;
    }

    public void setContactSelectionMode(Contact.ContactsSelectionMode mode) {
        // Stored as the enum ordinal, so the enum order must match the 0, 1 and 2 cases in
        // getContactSelectionMode.
        mSelectionMode = mode.ordinal();
        getDatabase().updateSelectionMode(mSelectionMode);
        // The listener runs after the database write, so the new mode is already stored when it is
        // called.
        if (null != onSelectionModeChangedListener) {
            onSelectionModeChangedListener.onSelectionModeChanged(mode);
        }
    }

    public Contact.ContactsSelectionMode getContactSelectionMode() {
        Contact.ContactsSelectionMode mode = Contact.ContactsSelectionMode.NOTIFICATIONS_FROM_ALL;
        // Any stored value outside 0 to 2 keeps the NOTIFICATIONS_FROM_ALL default set above.
        switch (mSelectionMode) {
            case 0:
                mode = Contact.ContactsSelectionMode.NOTIFICATIONS_FROM_ALL;
                break;
            case 1:
                mode = Contact.ContactsSelectionMode.NOTIFICATIONS_FROM_CONTACTS;
                break;
            case 2:
                mode = Contact.ContactsSelectionMode.NOTIFICATIONS_FROM_SELECTED;
                break;
            default:

        }

        return mode;
    }

    public void setCurrentUser(User user) {
        mCurrentUser = user;
        // Null clears the user in memory and in the database, so the next start shows login.
        if (user != null) {
            getDatabase().updateUser(mCurrentUser);
        } else {
            getDatabase().deleteUser();
        }
    }

    public User getCurrentUser() {
        return mCurrentUser;
    }

    public void showLowBatteryNotification(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = context.getString(R.string.notification_battery_channel_id);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_statusbar)
                        .setContentTitle(context.getString(R.string.notification_battery_low_title))
                        .setContentText(context.getString(R.string.notification_battery_low_text))
                        .setOngoing(true);
        // Notifications need a channel from API 26 on, and creating a channel whose id already
        // exists has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, context.getString(R.string.notification_battery_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // Posting under a fixed id replaces an earlier low-battery notification instead of adding
        // a second one.
        mNotificationManager.notify(Constants.ORII_NOTIFICATION_LOW_BATTERY, mBuilder.build());
    }

    public void removeLowBatteryNotification(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(Constants.ORII_NOTIFICATION_LOW_BATTERY);
    }

    private void generateUuid() {
        String uuid = UUID.randomUUID().toString();

        Log.d(TAG, "Generated UUID: " + uuid);

        getDatabase().setUuid(uuid);
    }

    public String getUuid() {
        String uuid = getDatabase().getUuid();
        // A UUID is generated only when the database has none, so later calls return the same
        // stored value.
        if (uuid == null) {
            generateUuid();
            uuid = getDatabase().getUuid();
        }
        return uuid;
    }

    public void saveCurrentVersion(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo.versionName;
        getDatabase().setCurrentVersion(version);
    }

    public boolean isFirstLaunchAtCurrentVersion(Context context) {
        String savedVer = getDatabase().getCurrentVersion();
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // True when the stored version name differs from the installed one, for example after an
        // update, until saveCurrentVersion stores the new name.
        return !savedVer.equals(pInfo.versionName);
    }

    public boolean isFirstLaunch() {
        return getDatabase().getFirstLaunch();
    }

    /**
     * Fixed description of one app that notifications can come from: a display name, a package
     * name and an icon drawable id. initAvailableApps turns the installed ones into App entries.
     */
    public static class SupportedApp {
        private String mAppName;
        private String mAppPackage;
        private int mAppIconId;

        public SupportedApp(String appName, String appPackage, int appIcon) {
            mAppName = appName;
            mAppPackage = appPackage;
            mAppIconId = appIcon;
        }

        public String getAppName() {
            return mAppName;
        }

        public String getAppPackage() {
            return mAppPackage;
        }

        public int getAppIconId() {
            return mAppIconId;
        }
    }
}
