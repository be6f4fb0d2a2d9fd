/*
 * Guides the user through switching the device on and connecting it. A button press starts a timed
 * scan through ScanManager, and each device the scan reports is passed to ConnectionManager.
 * ConnectionManager's state callbacks then drive the title and state texts. The activity registers
 * itself with both managers in onCreate and removes its ConnectionManager callback in onDestroy. A
 * connected state leads to MainActivity after one second. A scan timeout or a disconnect shows the
 * button again with retry text, and the same click handler then starts a new scan. Text and
 * visibility changes go through runOnUiThread, so the manager callbacks may call them from any
 * thread.
 */
package com.selretro.orii.tutorial.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selretro.orii.Constants;
import com.selretro.orii.GlideApp;
import com.selretro.orii.R;
import com.selretro.orii.main.MainActivity;
import com.selretro.orii.main.fragment.EnableBtGpsDialogFragment;
import com.selretro.orii.manager.ConnectionManager;
import com.selretro.orii.manager.ScanManager;

public class ConnectionActivity extends AppCompatActivity
        implements ScanManager.OnStateChangedListener, ConnectionManager.Callback {
    private static String TAG = "ConnectionActivity";
    private TextView titleTextView;
    private ProgressBar progressBar;
    private Button connectButton;
    private View stateView;
    private TextView stateTextView;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created in onCreate, so it posts to the main thread; it is only used to delay the switch to
     * MainActivity after a connection.
     */
    private Handler mHandler;
    private BluetoothManager mBluetoothManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connection);
        ImageView imageView = (ImageView) findViewById(R.id.gif_view);
        GlideApp.with(this)
                .load(R.raw.turn_on)
                .centerCrop()
                .thumbnail(0.1f)
                .into(imageView);

        stateView = findViewById(R.id.state_view);
        // The searching/connecting status stays hidden until the user presses the button and a
        // scan actually starts.
        stateView.setVisibility(View.INVISIBLE);
        stateTextView = (TextView) findViewById(R.id.state_text_view);
        titleTextView = (TextView) findViewById(R.id.title_text_view);
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);

        TextView textView = (TextView) findViewById(R.id.tips_text_view);
        textView.setText(Html.fromHtml(getString(R.string.tutorial_connection_tips)));

        connectButton = (Button) findViewById(R.id.orii_is_on_button);
        connectButton.setText(R.string.tutorial_orii_is_on);
        // The same listener serves the first attempt and every retry, because the timeout and
        // failure steps only change the button's text and make it visible again.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToSearchingStep();

                // Hiding the button keeps a second scan from being started while one runs; it
                // comes back only in the timeout or connect-fail step.
                connectButton.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);
            }
        });

        mHandler = new Handler();

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // The dialog comes up on every creation, before any scan is possible, so the user is asked
        // for Bluetooth and location first.
        showEnableBtGpsDialog();
        ScanManager.getInstance().setOnStateChangedListener(this);
        // Paired with removeCallback in onDestroy so ConnectionManager stops calling into a
        // destroyed activity.
        ConnectionManager.getInstance().addCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ConnectionManager.getInstance().removeCallback(this);
    }

    /**
     * When the dialog is dismissed with Bluetooth or location still off, the listener calls this
     * method again. The dialog therefore keeps returning until both are reported enabled.
     */
    private void showEnableBtGpsDialog() {
        EnableBtGpsDialogFragment fragment = new EnableBtGpsDialogFragment (
                new EnableBtGpsDialogFragment.OnDialogDismissListener() {
                    @Override
                    public void onDialogDismiss(boolean isBtEnabled, boolean isGpsEnabled) {
                        if (isBtEnabled && isGpsEnabled) {
                            Log.d(TAG, "Enabled Bluetooth and Location/GPS");
                        } else {
                            Log.d(TAG, "Bluetooth and Location/GPS not enabled");
                            showEnableBtGpsDialog();
                        }
                    }
                }
        );
        // The re-show comes from a dismissal callback, which can fire while the activity is being
        // torn down; showing a fragment then would fail, so it is skipped.
        if (!isDestroyed()) {
            fragment.show(getFragmentManager(), "enable_bt_gps");
        }
    }



    /**
     * UI Region
     */

    private void updateTitleText(final String titleText) {
        // The text is captured as a final parameter so the Runnable can set it later on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleTextView.setText(titleText);
            }
        });
    }

    private void updateStateText(final String stateText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stateTextView.setText(stateText);
            }
        });
    }

    /**
     * Starts a scan that lasts Constants.SCAN_PERIOD. Found devices arrive in onOriiFound, and the
     * end of the scan arrives in onScanTimeout.
     */
    private void changeToSearchingStep() {
        ScanManager.getInstance().start(Constants.SCAN_PERIOD);

        updateTitleText(getString(R.string.tutorial_ensure_orii_on));
        updateStateText(getString(R.string.connection_searching));
    }

    /**
     * Keeps the same title as searching; only the state line changes to show a connection is in
     * progress.
     */
    private void changeToConnectingStep() {
        updateTitleText(getString(R.string.tutorial_ensure_orii_on));
        updateStateText(getString(R.string.connection_connecting));
    }

    private void changeToWaitingStep() {
        updateTitleText(getString(R.string.tutorial_ensure_orii_on));
        updateStateText(getString(R.string.connection_pairing));
    }

    /**
     * Both texts are set first, so the user sees the connected message during the one-second delay
     * before leaving.
     */
    private void changeToConnectedStep() {
        updateTitleText(getString(R.string.tutorial_ensure_orii_on));
        updateStateText(getString(R.string.connection_connected));

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent(ConnectionActivity.this, MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task and drops
                // the activities above it, rather than stacking a new copy.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
                // Finishing here keeps Back from returning to the tutorial once connected.
                finish();
            }
        }, 1000);
    }

    /**
     * Swaps the status area back for the button, now labelled as a retry; pressing it runs
     * changeToSearchingStep again.
     */
    private void changeToScanTimeoutStep() {
        updateTitleText(getString(R.string.tutorial_scan_retry_title));
        updateStateText(getString(R.string.tutorial_scan_retry_tips));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectButton.setText(R.string.tutorial_scan_retry);
                connectButton.setVisibility(View.VISIBLE);
                stateView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Same layout change as the scan timeout, with connect-again wording; it is reached when the
     * connection state becomes disconnected.
     */
    private void changeToConnectFailStep() {
        updateTitleText(getString(R.string.tutorial_connected_failed));
        updateStateText(getString(R.string.tutorial_please_connect_again));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectButton.setText(getString(R.string.tutorial_connect_again));
                connectButton.setVisibility(View.VISIBLE);
                stateView.setVisibility(View.INVISIBLE);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Returns to the parent activity declared for this one, within the same task.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * OnStateChangedListener Region
     */

    @Override
    public void onOriiFound(BluetoothDevice device, boolean bonded) {
        // Every found device goes straight to ConnectionManager; the bonded flag is not consulted
        // here.
        ConnectionManager.getInstance().connect(device);
    }

    @Override
    public void onScanTimeout() {
        // The scan ended without a connection taking over the screen, so the retry button is
        // offered.
        changeToScanTimeoutStep();
    }

    @Override
    public void onConnectionStateChange(int state) {
        // STATE_DISCONNECTED covers both a failed attempt and a later drop. Other values, such as
        // STATE_DISCONNECTING, leave the screen unchanged.
        switch (state) {
            case BluetoothProfile.STATE_CONNECTING:
                changeToConnectingStep();
                break;
            case BluetoothProfile.STATE_CONNECTED:
                changeToConnectedStep();
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                changeToConnectFailStep();
                break;
        }
    }

}
