/*
 * Holds one installed app's notification settings: its name, package, icon, an enabled flag, and
 * color and vibration indexes. The name, package and icon are fixed by the constructor, while the
 * enabled flag and both indexes can be changed later through setters.
 */
package com.selretro.orii.model;

import android.graphics.drawable.Drawable;

public class App {
    private String  mAppName;
    private String  mAppPackage;
    private Drawable    mAppIcon;
    private boolean mEnabled;
    /**
     * Stored exactly as given with no range check, so callers must keep it valid for whatever list
     * they index with it.
     */
    private int     mColorIndex;
    private int     mVibrationIndex;

    public App(String name, String pkg, Drawable icon, boolean enabled, int colorIndex, int vibrationIndex) {
        mAppName = name;
        mAppPackage = pkg;
        mAppIcon = icon;
        mEnabled = enabled;
        mColorIndex = colorIndex;
        mVibrationIndex = vibrationIndex;
    }

    public Drawable getAppIcon() {
        return mAppIcon;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAppPackage() {
        return mAppPackage;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public int getColorIndex() {
        return mColorIndex;
    }

    public void setColorIndex(int mColorIndex) {
        this.mColorIndex = mColorIndex;
    }

    public int getVibrationIndex() {
        return mVibrationIndex;
    }

    public void setVibrationIndex(int mVibrationIndex) {
        this.mVibrationIndex = mVibrationIndex;
    }

    public void setEnable(boolean enable) {
        mEnabled = enable;
    }
}
