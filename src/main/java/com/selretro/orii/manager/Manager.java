package com.selretro.orii.manager;

import android.content.Context;

/**
 * Base of the app's singleton managers; each one is set up once through initialize.
 */
public class Manager {

    public boolean initialize(Context context) {
        return true;
    }
}
