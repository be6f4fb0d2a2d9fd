/*
 * Shows a countdown for the rewrite step, then waits for the upgrade to end and returns to
 * MainActivity. startRewrite runs everything on one background thread: a 20-second countdown, a
 * switch to an indeterminate spinner, then a one-second poll of the flag set by
 * setUpgradeFinished. Each stage ends early if the fragment has lost its activity.
 */
package com.selretro.orii.ota.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.budiyev.android.circularprogressbar.CircularProgressBar;
import com.selretro.orii.R;
import com.selretro.orii.main.MainActivity;

public class RewriteFragment extends Fragment {
    private static final String TAG = "RewriteFragment";
    private int timeRemain = 0;
    private TextView countDownTextView;
    private CircularProgressBar progressBar;
    // Set on the UI thread, read by the countdown's thread.
    private volatile boolean upgradeFinished = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rewrite, container, false);

        progressBar = (CircularProgressBar) v.findViewById(R.id.progress_bar);
        // The bar starts full and turns indeterminate once the countdown ends.
        progressBar.setProgress(100);
        countDownTextView = (TextView) v.findViewById(R.id.countDownTextView);
        return v;
    }
    /**
     * Each pass posts one decrement to the UI thread and sleeps a second, so the text counts down
     * from 19 to 0.
     */
    public void startRewrite() {
        timeRemain = 20;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (timeRemain > 0) {
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timeRemain--;
                            countDownTextView.setText(timeRemain + "");
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setIndeterminate(true);
                        countDownTextView.setText("");
                    }
                });
                // Sleeps at least once even when completion was already reported, then checks the
                // flag every second.
                do {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (!upgradeFinished);
                if (getActivity() == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
                // activities above it, this update screen included, are finished.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }).start();
    }

    /**
     * Called by UpdateActivity.onUpgradeFinished while the rewrite page is shown.
     */
    public void setUpgradeFinished() {
        upgradeFinished = true;
    }
}
