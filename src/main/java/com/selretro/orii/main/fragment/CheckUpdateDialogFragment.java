/*
 * Shows a non-cancelable waiting dialog while it asks the update API whether the device's current
 * firmware needs replacing. Once the activity exists, it reads the version from BleManager and
 * calls API.checkUpdateFirmware, and both callbacks dismiss the waiting dialog first. When an
 * update is needed, it builds a second dialog whose positive button opens UpdateActivity with the
 * file URL. Otherwise it shows an already-latest toast. An error shows a connection-failure toast
 * on the UI thread.
 */
package com.selretro.orii.main.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.selretro.orii.MainApplication;
import com.selretro.orii.R;
import com.selretro.orii.api.API;
import com.selretro.orii.manager.BleManager;
import com.selretro.orii.ota.UpdateActivity;

public class CheckUpdateDialogFragment extends DialogFragment {

    private TextView textView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_check_update, null);

        textView = (TextView) view.findViewById(R.id.textView);
        builder.setView(view);
        // Back presses and outside taps do not close it. Only the dismiss calls in the API
        // callbacks do.
        setCancelable(false);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String currentVersion = BleManager.getInstance().getFirmwareVersion();
        API.checkUpdateFirmware(currentVersion, new API.ResponseListener() {
            @Override
            public void onSuccess(JsonObject result) {
                dismiss();

                // The result is read as an object with a boolean need_update and, when that is
                // true, a nested version object holding version_file_url.
                boolean needUpdate = result.get("need_update").getAsBoolean();
                if(needUpdate) {
                    final String updateFileUrl = result.getAsJsonObject("version").get("version_file_url").getAsString();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false)
                            .setTitle(R.string.ota_new_firmware)
                            .setMessage(R.string.ota_recommend_update)
                            .setPositiveButton(R.string.ota_update,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // to UpdateActivity
                                            Intent intent = new Intent(MainApplication.getInstance().getCurrentActivity(), UpdateActivity.class);
                                            intent.putExtra("update_file_url", updateFileUrl);
                                            int expectedTime = 20;
                                            intent.putExtra("expected_rewrite_time", expectedTime);
                                            MainApplication.getInstance().getCurrentActivity().startActivity(intent);
                                        }
                                    })
                            .setNegativeButton(R.string.ota_not_now,
                                    new DialogInterface.OnClickListener() {

                                        // Adds nothing beyond the dialog closing itself when the
                                        // button is pressed.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });

                    // runOnUiThread runs the block at once when already on the UI thread and
                    // otherwise posts it there, so the dialog is shown on the UI thread whichever
                    // thread delivers the result.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            builder.create().show();
                        }
                    });
                }
                else {
                    Toast.makeText(getActivity(), R.string.ota_already_latest, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errMessage) {
                dismiss();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.connection_fail, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

}
