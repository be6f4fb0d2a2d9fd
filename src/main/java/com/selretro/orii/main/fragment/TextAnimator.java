/*
 * Sets a TextView's text by posting the change to the given activity's UI thread, so it can be
 * called from any thread; no animation is run.
 */
package com.selretro.orii.main.fragment;

import android.app.Activity;
import android.widget.TextView;

public class TextAnimator {
    private TextView mTargetTextView;
    private Activity mActivity;

    public TextAnimator(Activity activity, TextView targetTextView) {
        mTargetTextView = targetTextView;
        mActivity = activity;
    }

    public void switchTo(final String finalName) {
        // The text changes when the UI thread runs the Runnable, which may be after switchTo has
        // returned.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTargetTextView.setText(finalName);
            }
        });
    }
}
