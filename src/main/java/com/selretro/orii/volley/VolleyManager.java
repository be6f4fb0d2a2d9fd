package com.selretro.orii.volley;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.selretro.orii.MainApplication;

/**
 * Holds the one Volley request queue of the app, made on the application context at first use.
 */
public class VolleyManager {

    private static final VolleyManager ourInstance = new VolleyManager();

    private RequestQueue mRequestQueue;

    public static VolleyManager getInstance() {
        return ourInstance;
    }

    // Requests may be added from background threads (the sign-up task), hence synchronized.
    public synchronized <T> void addRequest(Request<T> request) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(MainApplication.getInstance());
        }
        mRequestQueue.add(request);
    }
}
