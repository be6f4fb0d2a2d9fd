/*
 * Runs the email sign-up screen: it checks the email, password and confirmation fields locally,
 * then registers the account through API.register from a background task. attemptSignUp starts
 * each request and hands it to UserSignUpTask. The task blocks in doInBackground until the
 * listener reports back, then onPostExecute runs on the main thread. On success it shows the
 * mail-sent view, and tapping that view closes the activity. On failure it restores the form and
 * shows a field error or a toast. mAuthTask is the shared state: it is non-null only while a
 * request is pending, and it keeps a second request from starting.
 */
package com.selretro.orii.auth;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.selretro.orii.R;
import com.selretro.orii.api.API;
import com.selretro.orii.util.AccountValidator;

public class SignUpActivity extends AppCompatActivity {
    private static final String TAG = "SignUpActivity";

    /**
     * Held so the inner task can show its Toast with the activity as context.
     */
    private Context mContext;
    /**
     * Set by attemptSignUp and cleared by onPostExecute or onCancelled; attemptSignUp returns
     * early while it is set, so repeated taps or Done presses start only one request.
     */
    private UserSignUpTask mAuthTask = null;

    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private EditText mPasswordConfirmView;
    private View mProgressView;
    private View mSignUpFormView;
    private View mMailSentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);



        mContext = this;
        // Set up the signup form.

        mMailSentView = findViewById(R.id.mail_sent_view);
        // This view only becomes visible after a successful registration, so tapping it ends the
        // flow.
        mMailSentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignUpActivity.this.finish();
            }
        });
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);

        Button mEmailSignUpButton = (Button) findViewById(R.id.email_sign_up_button);
        mEmailSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignUp();
            }
        });

        mSignUpFormView = findViewById(R.id.sign_up_form);
        mProgressView = findViewById(R.id.sign_up_progress);


        mPasswordConfirmView = (EditText) findViewById(R.id.password_confirm);

        // The Done action on the confirmation field submits exactly like the button; returning
        // true consumes it, while other actions return false so the default editor handling still
        // runs.
        mPasswordConfirmView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptSignUp();
                    return true;
                }
                return false;
            }
        });


        ImageView mBackImageView = (ImageView) findViewById(R.id.back_image_view);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Validates all fields locally first and sends nothing to the server if any check fails;
     * errors are shown with setError on the offending field.
     */
    private void attemptSignUp() {
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the sign up attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        String passwordConfirm = mPasswordConfirmView.getText().toString();

        boolean cancel = false;
        // The password checks form an else-if chain, so at most one password error shows, and the
        // mismatch and whitespace errors are attached to the password field, not the confirmation
        // field; whitespace is only checked once the confirmation matches.
        View focusView = null;

        // Check for a valid password; an empty one is too short.
        if (!AccountValidator.isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;

        } else if (!password.equals(passwordConfirm)) {
            mPasswordView.setError(getString(R.string.error_password_not_match));
            focusView = mPasswordView;
            cancel = true;

        } else if (password.contains(" ")){
            mPasswordView.setError(getString(R.string.error_password_contain_whitespace));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;

        } else if (!AccountValidator.isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        // Email checks run after password checks, so an email error takes the focus even when a
        // password error was also set; for example, an empty email with a mismatched confirmation
        // shows both errors but focuses the email field.
        if (cancel) {
            // There was an error; don't attempt sign up and focus the first
            // form field with an error.
            focusView.requestFocus();

        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user sign up attempt.
            showProgress(true, true);
            // A fresh task is built per attempt because an AsyncTask instance can only be executed
            // once; the null argument is ignored by doInBackground.
            mAuthTask = new UserSignUpTask(email, password);
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * Swaps the spinner with one other view: the sign-up form when isSignUpFormExist is true, the
     * mail-sent view when false. Visibility is set before the fade so the change takes effect at
     * once, and set again when the fade ends. For example, showProgress(false, false) leaves the
     * mail-sent view visible at alpha 1 and the spinner gone at alpha 0.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show, boolean isSignUpFormExist) {
        // Use the ViewPropertyAnimator APIs to fade-in the progress spinner.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // show the sign up form if necessary
        if (isSignUpFormExist) {
            mSignUpFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mSignUpFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mSignUpFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

        } else {
            mMailSentView.setVisibility(show ? View.GONE : View.VISIBLE);
            mMailSentView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mMailSentView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        }

        // The spinner always takes the opposite state of whichever view was chosen above.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }


    /**
     * Runs the registration call off the main thread and delivers a Boolean success flag to
     * onPostExecute; errorMessage is only filled in by the onError callback.
     */
    public class UserSignUpTask extends AsyncTask<Void, Void, Boolean> {
        private final String mEmail;
        private final String mPassword;
        private String errorMessage;

        UserSignUpTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // status[0] marks that a response arrived and status[1] holds whether it succeeded; an
            // array is used because the anonymous listener can only write to effectively final
            // locals.
            final boolean[] status = new boolean[] { false, false };

            API.register(mEmail, mPassword, new API.ResponseListener() {
                @Override
                public void onSuccess(JsonObject jsonObject) {
                    status[0] = true;
                    status[1] = true;
                }

                @Override
                public void onError(String message) {
                    errorMessage = message;
                    status[0] = true;
                    status[1] = false;
                }
            });

            //wait for respond
            while(!status[0]) {
                // Polls once a second until either listener method sets status[0], so the result
                // can reach onPostExecute up to about a second after the reply; an interrupt is
                // printed and the loop keeps waiting.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // True only when onSuccess ran.
            return status[1];
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that after a failure the user can retry immediately.
            mAuthTask = null;
            // Hides the spinner and reveals the mail-sent view, whose click finishes the activity,
            // or the form again after a failure.
            showProgress(false, !success);

            if (success) {
                // The keyboard is hidden because the form is gone; getCurrentFocus() can return
                // null when nothing has focus, and any exception raised here is ignored.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                } catch (Exception e) {

                }

            } else {
                Log.e(TAG, errorMessage);

                // Known server message keys become errors on the matching field; any other message
                // shows the generic connection-failure toast.
                switch (errorMessage) {
                    case "invalid_email_format_message":
                        mEmailView.setError(getString(R.string.error_invalid_email));
                        mEmailView.requestFocus();
                        break;

                    case "email_exist_message":
                        mEmailView.setError(getString(R.string.error_email_already_exist));
                        mEmailView.requestFocus();
                        break;

                    case "invalid_password_length_message":
                        mPasswordView.setError(getString(R.string.error_invalid_password));
                        mPasswordView.requestFocus();
                        break;

                    default:
                        Toast.makeText(mContext, R.string.connection_fail, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled request brings the form back and allows a new attempt.
            mAuthTask = null;
            showProgress(false, true);
        }
    }
}
