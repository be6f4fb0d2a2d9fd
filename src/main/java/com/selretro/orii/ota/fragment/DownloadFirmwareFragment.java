/*
 * Downloads the firmware through the system DownloadManager and shows its progress.
 * startDownloadFirmware passes the URL argument and the completion receiver to
 * API.downloadFirmware, and keeps the returned id, which both a polling thread and the receiver
 * compare against. The thread reads bytes and status every 500 ms through
 * getDownloadBytesAndStatus and posts the numbers to the UI thread. On the matching broadcast, the
 * receiver checks the final status and moves the pager to page 2. Both write to the view fields
 * set in onCreateView, so starting the download relies on the view already existing.
 */
package com.selretro.orii.ota.fragment;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selretro.orii.MainApplication;
import com.selretro.orii.R;
import com.selretro.orii.api.API;
import com.selretro.orii.ota.UpdateActivity;

public class DownloadFirmwareFragment extends Fragment {
    private static final String TAG = "DownloadFirmware";
    /**
     * Id returned by API.downloadFirmware; it stays 0 until a download has been started.
     */
    private long updateFileDownloadId;
    private TextView downloadPercent;
    private ProgressBar downloadProgress;
    private TextView downloadSize;
    private TextView downloadStatus;
    private BroadcastReceiver mDownloadCompleteBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the ID of the downloaded file
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Completion broadcasts carry the id of whichever download finished; any other id is
            // ignored and the receiver stays registered.
            if (DownloadFirmwareFragment.this.updateFileDownloadId == downloadId) {
                // Unregistered before the activity check, so the receiver is dropped even when the
                // screen is gone and only the first matching broadcast is handled.
                MainApplication.getInstance().unregisterReceiver(mDownloadCompleteBroadcastReceiver);
                // The screen may have been left or recreated while the file downloaded.
                if (getActivity() == null) {
                    return;
                }
                // The broadcast comes as well for a download that failed or was removed.
                if (getDownloadBytesAndStatus(downloadId)[2] != DownloadManager.STATUS_SUCCESSFUL) {
                    downloadStatus.setText("Download failed");
                    return;
                }
                Log.d("DownloadCompleteBR", "File downloaded, ready to update...");
                // Moving to page 2 makes UpdateActivity start the battery check.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadProgress.setProgress(100);
                        downloadPercent.setText("100%");
                        downloadSize.setText("Ready to update");
                        downloadStatus.setText("Download completed");
                        ((UpdateActivity) getActivity()).setViewPagerItem(2);
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.fragment_download_firmware, container, false);
        downloadPercent = (TextView) v.findViewById(R.id.download_percent);
        downloadSize = (TextView) v.findViewById(R.id.download_size);
        downloadProgress = (ProgressBar) v.findViewById(R.id.transfer_progress);
        downloadStatus = (TextView) v.findViewById(R.id.textView);

        return v;
    }

    public void startDownloadFirmware() {
        updateFileDownloadId = API.downloadFirmware(getContext(), getArguments().getString("update_file_url"), mDownloadCompleteBroadcastReceiver);

        // UI update thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean shouldStop = false;
                while (!shouldStop) {
                    try {
                        // Sleeps before each poll, so the first reading comes 500 ms after the
                        // start; an interrupt is only logged and polling continues.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Poll the download progress
                    int[] bytes_progress = getDownloadBytesAndStatus(updateFileDownloadId);
                    // Polling ends with the download: done, failed, or its record gone (status 0).
                    if (bytes_progress[2] == DownloadManager.STATUS_SUCCESSFUL
                            || bytes_progress[2] == DownloadManager.STATUS_FAILED || bytes_progress[2] == 0) {
                        shouldStop = true;
                        continue;
                    }
                    // Any other status, such as pending, running or paused, keeps the loop going
                    // and refreshes the display.
                    final int bytes_downloaded = bytes_progress[0];
                    final int bytes_total = bytes_progress[1];
                    // Float division before scaling keeps the fraction: 2,500,000 of 10,000,000
                    // bytes gives 0.25 × 100 = 25.
                    final int progress = (int) ((float) bytes_downloaded / bytes_total * 100);

                    // Polling ends too once the screen is left or recreated.
                    final FragmentActivity activity = getActivity();
                    if (activity == null) {
                        shouldStop = true;
                        continue;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadProgress.setProgress(progress);
                            downloadPercent.setText(progress + "%");
                            // Bytes times 0.000001 are decimal megabytes, so 2,500,000 bytes shows
                            // as 2.5MB.
                            downloadSize.setText(bytes_downloaded * 0.000001f + "MB/" + bytes_total * 0.000001f + "MB");
                            downloadStatus.setText(activity.getString(R.string.ota_download_firmware_text));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns {bytes downloaded, total bytes, status} for one download. Without a matching row it
     * returns the defaults {-1, -1, 0}. The cursor is closed in every case, including when a
     * column lookup throws.
     */
    private int[] getDownloadBytesAndStatus(long downloadId) {
        DownloadManager mDownloadManager = (DownloadManager) MainApplication.getInstance()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        int[] bytesAndStatus = new int[] {-1, -1, 0};
        DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = mDownloadManager.query(q);
            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(
                        DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bytesAndStatus;
    }

}
