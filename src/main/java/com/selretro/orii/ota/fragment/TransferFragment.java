/*
 * Hands the downloaded firmware to UpgradeManager and shows the transfer progress. On a background
 * thread, startUpdateProcess reads the connected device's address from ConnectionManager and stops
 * and disconnects that connection. After a two-second wait it initializes UpgradeManager with that
 * address and the update file. Progress reaches updateProgressUI through
 * UpdateActivity.onProgressChanged. The quit button asks for confirmation before disconnecting the
 * upgrade and closing the screen.
 */
package com.selretro.orii.ota.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selretro.orii.R;
import com.selretro.orii.manager.ConnectionManager;
import com.selretro.orii.manager.UpgradeManager;

import java.io.File;

public class TransferFragment extends Fragment {
    private static final String TAG = "TransferFragment";

    private TextView transferPercent;
    private ProgressBar transferProgress;
    private TextView transferTimeRemain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_transfer, container, false);

        transferPercent = (TextView) v.findViewById(R.id.transfer_percent);
        transferProgress = (ProgressBar) v.findViewById(R.id.transfer_progress);
        transferTimeRemain = (TextView) v.findViewById(R.id.transfer_time_remain);

        Button quitUpdateButton = (Button) v.findViewById(R.id.quit_update_button);
        quitUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The neutral button has no listener, so it only dismisses the dialog and the
                // transfer carries on.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.ota_transfer_quit_title))
                        .setMessage(getString(R.string.ota_transfer_quit_message))
                        .setPositiveButton(getString(R.string.ota_transfer_quit_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                UpgradeManager.getInstance().disconnect(true);
                                getActivity().finish();
                            }
                        })
                        .setNeutralButton(getString(R.string.ota_transfer_quit_continue), null);
                builder.show();
            }
        });
        return v;
    }

    public void continueUpdateProcess() {

    }

    public void startUpdateProcess() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectionManager cm = ConnectionManager.getInstance();
                // The address is read before the connection is stopped and disconnected, so the
                // upgrade is pointed at the same device.
                String address = cm.getDevice().getAddress();
                cm.stop();
                cm.disconnect();
                try {
                    // Gives the teardown two seconds before the upgrade is initialized; an
                    // interrupt only shortens the wait.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // A screen quit, left or recreated during the pause starts nothing (a recreated one
                // starts its own). The upgrade outlives the screen, so it keeps the app's context.
                FragmentActivity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // The file is update_file.bin in the "update" folder of the app's external files
                // directory.
                UpgradeManager.getInstance().initialize(activity.getApplicationContext(), address, new File(activity.getExternalFilesDir("update"), "update_file.bin"), true);
            }
        }).start();
    }

    public void updateProgressUI(final int progress, final String timeRemain) {
        // Returns quietly when the fragment is detached, since there is no activity to post to.
        if (getActivity() == null) {
            return;
        }
        // UI update thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Below 99 it shows the exact value and remaining time, so 57 sets 57% and the bar
                // to 57. At 99 or more it shows 100% with an indeterminate bar.
                if (progress < 99) {
                    transferPercent.setText(progress + "%");
                    transferProgress.setProgress(progress);
                    transferTimeRemain.setText(String.format(getString(R.string.ota_transfer_time_remain), timeRemain));
                } else {
                    transferPercent.setText("100%");
                    transferProgress.setIndeterminate(true);
                    transferTimeRemain.setText(getString(R.string.ota_transfer_time_remain_placeholder));
                }
            }
        });

    }

}
