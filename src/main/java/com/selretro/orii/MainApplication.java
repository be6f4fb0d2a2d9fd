/*
 * Gives the rest of the app static access to the bound OriiService and to the last resumed
 * activity. The service reference arrives asynchronously, so code that needs it registers through
 * setOnServiceConnectedCallback and runs once the connection exists. The application instance, the
 * service and the pending callback are shared state that the ServiceConnection and the public
 * getters both touch.
 */
package com.selretro.orii;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.selretro.orii.service.OriiService;

/**
 * The application. At start it binds OriiService, whose onBind initialises the managers, and keeps
 * the resumed activity for code that has no activity of its own.
 */
public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "MainApplication";

    private static MainApplication sInstance;
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected, so callers
     * of getOriiService must handle null.
     */
    private static OriiService sOriiService;

    private Activity mCurrentActivity;
    /**
     * Holds only one pending callback: a second registration before the connection replaces the
     * first, which then never runs.
     */
    private OriiService.Callback mOnServiceConnectedCallback;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            sOriiService = ((OriiService.LocalBinder) service).getService();
            if (mOnServiceConnectedCallback != null) {
                // Cleared before the call, so a later reconnection does not run the same callback
                // a second time.
                OriiService.Callback callback = mOnServiceConnectedCallback;
                mOnServiceConnectedCallback = null;
                callback.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            sOriiService = null;
        }
    };

    public static MainApplication getInstance() {
        return sInstance;
    }

    public static OriiService getOriiService() {
        return sOriiService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        registerActivityLifecycleCallbacks(this);
        // Binding is asynchronous, so sOriiService is still null when onCreate returns.
        // BIND_AUTO_CREATE makes the system create the service if it is not running.
        bindService(new Intent(this, OriiService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Calls back at once when the service is already bound, else once it is bound.
     */
    public void setOnServiceConnectedCallback(OriiService.Callback callback) {
        // When already bound, the callback runs right away on the caller's thread and is not
        // stored.
        if (sOriiService != null) {
            callback.onServiceConnected();
        } else {
            mOnServiceConnectedCallback = callback;
        }
    }

    /**
     * The activity resumed last.
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Nothing clears this on pause or destroy, so it can point to an activity that is paused
        // or already finished.
        mCurrentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
