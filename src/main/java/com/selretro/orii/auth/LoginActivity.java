/*
 * The launcher screen. It hides the form until the service is bound, then either moves straight on
 * for a stored user or offers three sign-in paths. Email and password go through attemptLogin;
 * Google returns through onActivityResult; Facebook first fetches the email with a Graph request.
 * All three end in an API call with the shared mLoginListener, whose success leads to goOn. goOn
 * picks the tutorial or the main screen and finishes this one. showProgress keeps the form and the
 * spinner mutually exclusive while a request or the binding is pending.
 */
package com.selretro.orii.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;
import com.selretro.orii.MainApplication;
import com.selretro.orii.R;
import com.selretro.orii.api.API;
import com.selretro.orii.main.MainActivity;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.service.OriiService;
import com.selretro.orii.tutorial.connection.ConnectionActivity;
import com.selretro.orii.util.AccountValidator;

import org.json.JSONObject;

import java.util.Collections;

/**
 * Launcher. Waits until OriiService is bound; a stored user goes on at once, else the login form
 * signs in with email and password, Google or Facebook.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Lets onActivityResult recognise the Google result among the results that also reach it for
     * Facebook.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9001;

    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;
    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mProgressView = findViewById(R.id.login_progress);
        mLoginFormView = findViewById(R.id.login_form);

        // One listener serves all five buttons by switching on the view id; an unlisted id does
        // nothing.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.email_sign_in_button:
                        attemptLogin();
                        break;
                    case R.id.sign_up_button:
                        startActivity(new Intent(LoginActivity.this, SignUpActivity.class));
                        break;
                    case R.id.forgot_password_button:
                        forgotPassword();
                        break;
                    case R.id.google_sign_in_button:
                        startActivityForResult(AppManager.getInstance().getGoogleSignInClient().getSignInIntent(),
                                RC_GOOGLE_SIGN_IN);
                        break;
                    case R.id.facebook_login_button:
                        LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this,
                                Collections.singletonList("email"));
                        break;
                }
            }
        };
        // Must list the same ids as the switch above. An id missing here is never wired, and
        // findViewById returns null for an id absent from the layout, which fails on
        // setOnClickListener.
        int[] buttons = {R.id.email_sign_in_button, R.id.sign_up_button, R.id.forgot_password_button,
                R.id.google_sign_in_button, R.id.facebook_login_button};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(onClick);
        }

        // Must exist before any result arrives, since onActivityResult forwards every result to it
        // unconditionally.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                final AccessToken accessToken = loginResult.getAccessToken();
                // The email comes from the Graph "me" request.
                GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // The Graph callback gives a null object when the "me" request fails, so
                        // no login is attempted and the form stays visible.
                        if (object == null) {
                            Toast.makeText(LoginActivity.this, R.string.login_social_failed, Toast.LENGTH_LONG).show();
                            return;
                        }
                        showProgress(true);
                        // optString yields an empty string when the account shares no email, so
                        // the server then receives email "" along with the token.
                        API.facebookLogin(accessToken.getToken(), object.optString("email"), mLoginListener);
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // Cancelling needs no reset, because progress is only shown after the Graph request
            // succeeds.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(LoginActivity.this, R.string.login_social_failed, Toast.LENGTH_LONG).show();
            }
        });

        // The stored user is known only once the service has initialised AppManager.
        showProgress(true);
        // Runs immediately if the service is already bound, otherwise on connection. The spinner
        // stays up either way until the stored-user check decides.
        MainApplication.getInstance().setOnServiceConnectedCallback(new OriiService.Callback() {
            @Override
            public void onServiceConnected() {
                // A stored user skips the form entirely, with the spinner still showing until goOn
                // finishes this screen.
                if (AppManager.getInstance().getCurrentUser() != null) {
                    goOn();
                } else {
                    showProgress(false);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded before the request-code check because the Facebook login result comes back
        // through this same method under its own code.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_GOOGLE_SIGN_IN) {
            // The task is already complete here. It is unsuccessful when the user backs out or
            // sign-in fails, and then only a toast is shown.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (task.isSuccessful()) {
                GoogleSignInAccount account = task.getResult();
                showProgress(true);
                API.googleLogin(account.getIdToken(), account.getEmail(), mLoginListener);
            } else {
                Toast.makeText(this, R.string.login_social_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Validates both fields before sending, clearing errors left from the previous attempt first.
     */
    private void attemptLogin() {
        mEmailView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // Both checks run so both fields can show errors at once. Because email is checked second,
        // it wins the focus: an empty password with email "abc" marks both fields and focuses
        // email.
        View focusView = null;
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
        } else if (!AccountValidator.isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
        }

        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
        } else if (!AccountValidator.isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
        }

        // Only when neither check set a focus view does the spinner show and the login request go
        // out.
        if (focusView != null) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            API.login(email, password, mLoginListener);
        }
    }

    /**
     * Only the email is validated here; the password field is ignored.
     */
    private void forgotPassword() {
        mEmailView.setError(null);
        String email = mEmailView.getText().toString();
        if (!AccountValidator.isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            mEmailView.requestFocus();
            return;
        }

        // No spinner is shown for this request; the answer is only a toast or an error on the
        // email field.
        API.forgotPassword(email, new API.ResponseListener() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                Toast.makeText(LoginActivity.this, R.string.login_forgot_password_sent, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String errorMessage) {
                // The string is a server message key. The literal-first equals also covers a null
                // network message, which falls to the connection toast.
                if ("email_not_found_message".equals(errorMessage)) {
                    mEmailView.setError(getString(R.string.login_error_email_not_found));
                    mEmailView.requestFocus();
                } else {
                    Toast.makeText(LoginActivity.this, R.string.connection_fail, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // The login requests store the user before onSuccess, so going on only opens the next screen.
    private final API.ResponseListener mLoginListener = new API.ResponseListener() {
        @Override
        public void onSuccess(JsonObject jsonObject) {
            goOn();
        }

        @Override
        public void onError(String errorMessage) {
            // Hiding the spinner brings the form back so the user can retry.
            showProgress(false);
            // "login_failed_message" marks wrong credentials on the password field. Anything else,
            // null included, is treated as a connection problem.
            if ("login_failed_message".equals(errorMessage)) {
                mPasswordView.setError(getString(R.string.login_error_incorrect));
                mPasswordView.requestFocus();
            } else {
                Toast.makeText(LoginActivity.this, R.string.connection_fail, Toast.LENGTH_LONG).show();
            }
        }
    };

    private void goOn() {
        // On first launch the user goes to ConnectionActivity instead of MainActivity.
        Class<?> next = AppManager.getInstance().isFirstLaunch() ? ConnectionActivity.class : MainActivity.class;
        startActivity(new Intent(this, next));
        // Finishing removes the login screen, so Back from the next screen does not return here.
        finish();
    }

    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
