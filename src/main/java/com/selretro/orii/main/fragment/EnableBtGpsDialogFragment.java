package com.selretro.orii.main.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.selretro.orii.R;

/**
 * Asks the user to turn on Bluetooth and location, both needed to scan for the ring. It closes at
 * once when both are on; otherwise it says which is off and its button opens the system screen
 * that turns it on, staying until both are on or the user cancels. On dismiss it reports both
 * current states.
 */
public class EnableBtGpsDialogFragment extends DialogFragment {

    private static final String TAG = "EnableBtGpsDialog";

    public interface OnDialogDismissListener {
        void onDialogDismiss(boolean isBtEnabled, boolean isGpsEnabled);
    }

    private OnDialogDismissListener mListener;
    private Context mContext;

    public EnableBtGpsDialogFragment() {
    }

    public EnableBtGpsDialogFragment(OnDialogDismissListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mContext = getActivity().getApplicationContext();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ble_enable_title)
                .setMessage(getMessage())
                // The click listener is set in onStart, so the button does not close the dialog
                .setPositiveButton(R.string.ble_enable_turn_on, null)
                .setNegativeButton(R.string.ble_enable_cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isBluetoothEnabled()) {
                            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                        } else {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back from the system screens closes or updates it
        if (isBluetoothEnabled() && isLocationEnabled()) {
            dismiss();
        } else {
            ((AlertDialog) getDialog()).setMessage(getString(getMessage()));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        boolean isBtEnabled = isBluetoothEnabled();
        boolean isGpsEnabled = isLocationEnabled();
        Log.d(TAG, "Dismissed, Bluetooth: " + isBtEnabled + ", location: " + isGpsEnabled);
        if (mListener != null) {
            mListener.onDialogDismiss(isBtEnabled, isGpsEnabled);
        }
    }

    private int getMessage() {
        if (!isBluetoothEnabled()) {
            return isLocationEnabled() ? R.string.ble_enable_bt_message : R.string.ble_enable_bt_gps_message;
        }
        return R.string.ble_enable_gps_message;
    }

    private boolean isBluetoothEnabled() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
