/*
 * Shows a dialog that takes feedback text and posts it through API.postFeedback with the current
 * user's id and token. The send button is rewired in onStart, so an empty text only marks the
 * field with an error and the dialog stays open. Otherwise the request is sent and the dialog
 * closes straight away. A "token_expired_message" error logs the user out and opens LoginActivity,
 * and any other error only shows a failure toast.
 */
package com.selretro.orii.main.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.selretro.orii.MainApplication;
import com.selretro.orii.R;
import com.selretro.orii.api.API;
import com.selretro.orii.auth.LoginActivity;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.model.User;

public class FeedbackDialogFragment extends DialogFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setView(inflater.inflate(R.layout.dialog_feedback, null))
                .setTitle(R.string.feedback_title)
                .setPositiveButton(R.string.feedback_send, buttonListener)
                .setNegativeButton(R.string.feedback_cancel, null);

        // With this set, back presses and touches outside the dialog do not close it. Only the
        // buttons close it.
        setCancelable(false);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The send button calls the listener itself, so the dialog stays open on an empty text.
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The activity is captured before the request starts, because the dialog is dismissed
            // right away and the callbacks may run after the fragment is gone.
            final Activity activity = getActivity();

            EditText editText = (EditText) getDialog().findViewById(R.id.feedback_edit_text);
            // Appending "" turns the editable text into a plain String.
            String content = editText.getText() + "";

            if (content.isEmpty()) {
                editText.requestFocus();
                editText.setError(getString(R.string.feedback_cannot_empty));
                return;
            }

            User currentUser = AppManager.getInstance().getCurrentUser();

            API.postFeedback(currentUser.getId(), currentUser.getToken(), content, new API.ResponseListener() {
                @Override
                public void onSuccess(JsonObject jsonObject) {
                    Toast.makeText(activity, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(String errorMessage) {
                    // Only the exact string "token_expired_message" starts a logout. Any other
                    // message shows the generic send-failure toast.
                    switch (errorMessage) {
                        case "token_expired_message":
                            Toast.makeText(activity, R.string.api_token_expired, Toast.LENGTH_SHORT).show();
                            User user = AppManager.getInstance().getCurrentUser();
                            API.logout(user.getId(), user.getToken(), new API.ResponseListener() {
                                @Override
                                public void onSuccess(JsonObject jsonObject) {
                                    // goto login page.
                                    Intent intent = new Intent(MainApplication.getInstance().getCurrentActivity(), LoginActivity.class);
                                    // CLEAR_TOP removes activities above an existing LoginActivity
                                    // in the task before it is shown again. The captured activity
                                    // is then finished.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }

                                @Override
                                public void onError(String s) {
                                    // The logout failure path checks getActivity() again before
                                    // posting the toast to the UI thread.
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), R.string.connection_fail, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            });
                            break;
                        default:
                            Toast.makeText(activity, R.string.feedback_send_fail, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            });
            // The dialog is dismissed right after the request is queued, without waiting for its
            // result.
            getDialog().dismiss();
        }
    };

}
