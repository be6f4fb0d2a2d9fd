/*
 * Drives the search for and connection to an Orii. On creation it does one of three things. If
 * already connected, it moves on to the tutorial on first launch or to the applications screen. If
 * an upgrade is running, it hands over to UpdateActivity. Otherwise it asks for Bluetooth and
 * location and then scans. It registers with the ConnectionManager and ScanManager singletons in
 * onAttach and unregisters in onDetach. A find leads to onOriiFound, which starts a connection,
 * and onConnectionStateChange moves on once connected. A looping video and animated status text
 * fill the screen meanwhile, with retry and connect-to-new buttons shown on timeout or a bonded
 * find.
 */
package com.selretro.orii.main.fragment;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.novoda.noplayer.NoPlayer;
import com.novoda.noplayer.Options;
import com.novoda.noplayer.OptionsBuilder;
import com.novoda.noplayer.PlayerBuilder;
import com.novoda.noplayer.PlayerState;
import com.novoda.noplayer.PlayerType;
import com.novoda.noplayer.PlayerView;
import com.selretro.orii.Constants;
import com.selretro.orii.R;
import com.selretro.orii.main.MainActivity;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.manager.ConnectionManager;
import com.selretro.orii.manager.ScanManager;
import com.selretro.orii.manager.UpgradeManager;
import com.selretro.orii.ota.UpdateActivity;
import com.selretro.orii.tutorial.start.StartTutorialActivity;

public class ConnectionFragment extends BaseFragment implements ScanManager.OnStateChangedListener, ConnectionManager.Callback {
    private static String TAG = ConnectionFragment.class.getSimpleName();

    /**
     * Set in onAttach, which runs before onCreate, so onCreate can use it. It is also cast to
     * MainActivity to switch screens.
     */
    private Context mContext;
    private ScanManager mScanManager;
    private ConnectionManager mConnectionManager;

    private PlayerView playerView;
    private TextView statusTextView;
    private Button connectToNewOriiButton;
    private Button retryButton;

    private TextAnimator animator;
    /**
     * Created in onViewCreated, then stopped, released and cleared in onDetach. Later handlers
     * check it for null.
     */
    NoPlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        getActivity().setTitle(getString(R.string.title_fragment_connection));

        // if already connected
        if (ConnectionManager.getInstance().isOriiConnected()) {    // connected
            Toast.makeText(mContext, R.string.connection_already_connected, Toast.LENGTH_SHORT).show();
            // First launch goes to the tutorial instead of the applications screen, the same
            // choice made in onConnectionStateChange.
            if (AppManager.getInstance().isFirstLaunch()) {
                Intent intent = new Intent(mContext, StartTutorialActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                switchToApplicationFragment();
            }
        } else {
            // if it's in the Orii update state
            if (UpgradeManager.getInstance().isUpdating()) {
                // switch to Update Activity
                Intent intent = new Intent(mContext, UpdateActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);      // UpdateActivity handles the ble updates
                // Finishing the host leaves UpdateActivity in charge, and this branch starts no
                // scan.
                getActivity().finish();
            } else {    // Normal case
                // ask the user to enable Bluetooth and Location Service before scanning
                EnableBtGpsDialogFragment enableBtDialog = new EnableBtGpsDialogFragment(new EnableBtGpsDialogFragment.OnDialogDismissListener() {
                    @Override
                    public void onDialogDismiss(boolean isBtEnabled, boolean isGpsEnabled) {
                        // Scanning needs both services on. If either stays off, the user is sent
                        // to the applications screen without scanning.
                        if (isBtEnabled && isGpsEnabled) { // enabled
                            Log.d(TAG, "Enabled Bluetooth and Location/GPS");
                            scan();
                        } else {    // not be enabled
                            Log.d(TAG, "Bluetooth and Location/GPS not enabled");
                            // force to switch to app
                            ((MainActivity) mContext).selectFragment(R.id.nav_applications);
                        }
                    }
                });
                enableBtDialog.show(getFragmentManager(), "enable_bt_gps");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers a connection that completed while the fragment was not resumed, since onCreate
        // checks only once.
        if (mConnectionManager.isOriiConnected()) {    // connected
            switchToApplicationFragment();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //////// videoArea ////////
        player = new PlayerBuilder().withPriority(PlayerType.EXO_PLAYER).build(getActivity());
        // playerView is assigned in onCreateView, which runs before this method, so it can be
        // attached here.
        player.attach(playerView);
        // Repeat and play are set once the video is prepared, so playback starts as soon as
        // loading ends and then loops.
        player.getListeners().addPreparedListener(new NoPlayer.PreparedListener() {
            @Override
            public void onPrepared(PlayerState playerState) {
                player.setRepeating(true);
                player.play();
            }
        });
        Uri videoUri = Uri.parse("asset:///gb_orii.mp4");
        // Quality may rise only after 500 ms, and the first chosen bitrate is capped at 2000000.
        Options options = new OptionsBuilder()
                .withMinDurationBeforeQualityIncreaseInMillis(500)
                .withMaxInitialBitrate(2000000)
                .build();
        player.loadVideo(videoUri, options);

        ////////////////////////

        animator = new TextAnimator(getActivity(), statusTextView);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection, container, false);

        playerView = (PlayerView) view.findViewById(R.id.player_view);
        statusTextView = (TextView) view.findViewById(R.id.statusTextView);

        //////// connectToNewOriiButton (invisible defaultly) ////////
        // if found an Orii already bonded
        connectToNewOriiButton = (Button) view.findViewById(R.id.connect_to_new_orii_button);
        // Hidden until a scan finds a bonded Orii. showConnectToNewOriiButton reveals it and
        // onScanTimeout hides it again.
        connectToNewOriiButton.setVisibility(View.INVISIBLE);

        retryButton = (Button) view.findViewById(R.id.retry_button);
        retryButton.setVisibility(View.INVISIBLE);
        // Made visible by onScanTimeout. A click hides it again and starts a fresh scan.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide the button
                retryButton.setVisibility(View.INVISIBLE);
                // scan again
                scan();
            }
        });


        return view;
    }

    private void switchToApplicationFragment() {
        // mContext is set only in onAttach, so before attachment this does nothing.
        if (mContext != null) {
            ((MainActivity) mContext).selectFragment(R.id.nav_applications);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        mConnectionManager = ConnectionManager.getInstance();
        // Both registrations are undone in onDetach, so the managers stop calling back into a
        // detached fragment.
        mConnectionManager.addCallback(this);

        mScanManager = ScanManager.getInstance();
        mScanManager.setOnStateChangedListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mConnectionManager.removeCallback(this);
        // Stops any running scan before dropping the listener, then releases the video player.
        mScanManager.stop();
        mScanManager.clearOnStateChangedListener();

        // release player
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

    }

    private void scan() {
        // animator is created in onViewCreated, so this must run only after the view exists.
        animator.switchTo(getString(R.string.connection_searching));
        // only find scan in the default time period
        ScanManager.getInstance().start(Constants.SCAN_PERIOD);
    }

    public void showConnectToNewOriiButton(final BluetoothDevice device) {
        // if scan and found a bonded device
        // set the button to connect to another Orii
        connectToNewOriiButton.setVisibility(View.VISIBLE);

        // hide the retry button if it is visible
        retryButton.setVisibility(View.INVISIBLE);

        // Drops the current connection, hides this button and scans again so that a different Orii
        // can be found.
        connectToNewOriiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConnectionManager.disconnect();
                connectToNewOriiButton.setVisibility(View.INVISIBLE);
                scan();
            }
        });
    }

    @Override
    public void onOriiFound(BluetoothDevice device, boolean bonded) {
        // ignore callbacks while not attached
        if (!isAdded()) {
            return;
        }

        // Either way connect is called. A bonded find also offers the button for switching to
        // another Orii.
        if (bonded) {   // found a bonded Orii
            // set connectToNewOriiButton
            animator.switchTo(getString(R.string.connection_connecting_to_bonded));

            showConnectToNewOriiButton(device);
        } else {
            animator.switchTo(getString(R.string.connection_connecting));
        }
        ConnectionManager.getInstance().connect(device);
    }

    @Override
    public void onScanTimeout() {
        // to deal with the timeout case
        animator.switchTo(getString(R.string.connection_scan_retry_message));
        // hide connectToNewOriiButton
        connectToNewOriiButton.setVisibility(View.INVISIBLE);

        // Shown so the user can start a new scan after the timed search ends.
        retryButton.setVisibility(View.VISIBLE);    // add the retry button to scan again
    }

    @Override
    public void onConnectionStateChange(int state) {
        // ignore callbacks while not attached
        if (!isAdded()) {
            return;
        }

        // Only STATE_CONNECTED is acted on. Other states leave the screen as it is.
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                animator.switchTo(getString(R.string.connection_connected));
                // The background video is paused once connected. It is released later in onDetach.
                if (player != null) {
                    player.pause();
                }

                if (AppManager.getInstance().isFirstLaunch()) {
                    Intent intent = new Intent(mContext, StartTutorialActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // getActivity() is null when no activity is attached, so the intent is started
                    // only while one is present.
                    if (getActivity() != null) {
                        startActivity(intent);
                    }
                } else {
                    switchToApplicationFragment();
                }
                break;
        }
    }
}
