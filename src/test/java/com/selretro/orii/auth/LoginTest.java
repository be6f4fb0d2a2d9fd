/*
 * Drives LoginActivity under Robolectric against the local StubServer. The tests cover email
 * login, form errors, Google and Facebook results fed back as activity results, password reset by
 * mail, and login with a mailed verification code. The server is static across tests, so each
 * account uses a fresh address. account() leaves the user only on the server, so the screen opens
 * on its form. opened() drains the application's started-activity queue to find where the screen
 * went.
 */
package com.selretro.orii.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selretro.orii.AppTestCase;
import com.selretro.orii.R;
import com.selretro.orii.api.API;
import com.selretro.orii.main.MainActivity;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.model.User;
import com.selretro.orii.tutorial.connection.ConnectionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher and its ways in, and login failures shown on the form. */
public class LoginTest extends AppTestCase {
    private LoginActivity activity;

    /**
     * setup() runs through resume, so any screen the activity starts during creation is already
     * recorded on the application afterwards.
     */
    private void launch() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * The click runs the activity's own checks. Local refusals set a field error at once, while
     * server answers arrive later, which is why callers use waitFor for those.
     */
    private void signIn(String email, String password) {
        ((TextView) activity.findViewById(R.id.email)).setText(email);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
    }

    /**
     * Returns null while the field has no error, which lets waitFor poll for the first error to
     * appear.
     */
    private String error(int field) {
        CharSequence error = ((TextView) activity.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    private int visibility(int view) {
        return activity.findViewById(view).getVisibility();
    }

    /** Takes the screens started so far; true if one of them is the given one. */
    static boolean opened(Class<?> screen) {
        boolean found = false;
        Intent intent;
        // The loop keeps draining after a match, so the next call sees only screens started after
        // this one; an intent without a component never matches.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            found |= intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName());
        }
        return found;
    }

    /** An account on the server that the app does not hold. */
    private User account() throws Exception {
        User user = signedInUser();
        // signedInUser logged in through the app, so the current user is cleared here to make
        // LoginActivity start on its form.
        AppManager.getInstance().setCurrentUser(null);
        return user;
    }

    @Test
    public void launcherLogsInAndRemembersTheUser() throws Exception {
        User user = account();
        launch();
        assertEquals(View.VISIBLE, visibility(R.id.login_form));
        // Nothing was started, because no user is held.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The registered password logs in.
        signIn(user.getEmail(), "secret123");
        // The first-launch flag is still on, so a successful login leads to ConnectionActivity.
        waitFor(() -> opened(ConnectionActivity.class));
        assertTrue(activity.isFinishing());

        // The next start reads the stored user; the first launch is over.
        AppManager.getDatabase().setFirstLaunch(false);
        // initialize reloads state from the database, so the next launch finds the stored user
        // and, with first launch off, goes straight to MainActivity.
        AppManager.getInstance().initialize(app);
        launch();
        assertTrue(opened(MainActivity.class));
        assertTrue(activity.isFinishing());
        assertEquals(user.getEmail(), AppManager.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void loginFailuresAreShownOnTheFields() throws Exception {
        User user = account();
        launch();
        // abc12 has five characters, one under the minimum of six, and the error is asserted
        // without waiting, which shows the form refused it before any request.
        signIn(user.getEmail(), "abc12");
        assertEquals(activity.getString(R.string.error_invalid_password), error(R.id.password));
        // user@example has no dot after the @, so it fails the email format check locally.
        signIn("user@example", "secret123");
        assertEquals(activity.getString(R.string.error_invalid_email), error(R.id.email));
        // A well-formed but wrong password reaches the server, so the test waits for the answer's
        // error.
        signIn(user.getEmail(), "wrong-password");
        waitFor(() -> error(R.id.password) != null);
        assertEquals(activity.getString(R.string.login_error_incorrect), error(R.id.password));
        assertEquals(View.VISIBLE, visibility(R.id.login_form));
        assertNull(AppManager.getDatabase().getUser());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void googleSignIn() throws Exception {
        launch();
        activity.findViewById(R.id.google_sign_in_button).performClick();
        // The button starts the sign-in screen for a result; receiveResult feeds a result back
        // into the activity as if that screen had returned.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.login_social_failed), ShadowToast.getTextOfLatestToast());

        // nanoTime makes an address the shared server has not seen before.
        String email = "google" + System.nanoTime() + "@example.com";
        activity.findViewById(R.id.google_sign_in_button).performClick();
        signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The OK result carries an id_token and an email extra, and the stored user's email must
        // match that email.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("id_token", "google-id-token").putExtra("email", email));
        waitFor(() -> opened(ConnectionActivity.class));
        assertEquals(email, AppManager.getDatabase().getUser().getEmail());
    }

    @Test
    public void facebookLogin() throws Exception {
        launch();
        activity.findViewById(R.id.facebook_login_button).performClick();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        String email = "facebook" + System.nanoTime() + "@example.com";
        // The login result carries an access token, a user id and an email; the stored user must
        // end up with that email.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "fb-token").putExtra("user_id", "42").putExtra("email", email));
        waitFor(() -> opened(ConnectionActivity.class));
        assertEquals(email, AppManager.getDatabase().getUser().getEmail());
    }

    @Test
    public void forgotPasswordMailsANewPasswordThatLogsIn() throws Exception {
        User user = account();
        launch();
        ((TextView) activity.findViewById(R.id.email)).setText("nobody" + System.nanoTime() + "@example.com");
        activity.findViewById(R.id.forgot_password_button).performClick();
        waitFor(() -> error(R.id.email) != null);
        assertEquals(activity.getString(R.string.login_error_email_not_found), error(R.id.email));

        ((TextView) activity.findViewById(R.id.email)).setText(user.getEmail());
        activity.findViewById(R.id.forgot_password_button).performClick();
        String sent = activity.getString(R.string.login_forgot_password_sent);
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        String mail = server.getLastMail(user.getEmail());
        // Takes everything after the last space of the mail, so the new password must be the
        // mail's final word.
        String newPassword = mail.substring(mail.lastIndexOf(' ') + 1);

        // The old password no longer logs in, the mailed one does.
        signIn(user.getEmail(), "secret123");
        // The old password must now fail, so the test waits for the field error before trying the
        // mailed one.
        waitFor(() -> error(R.id.password) != null);
        signIn(user.getEmail(), newPassword);
        waitFor(() -> opened(ConnectionActivity.class));
    }

    @Test
    public void loginWithVerifyNeedsTheMailedCode() throws Exception {
        User user = account();
        // The last mail to this address is the registration mail from signedInUser, whose final
        // word is the verification code.
        String mail = server.getLastMail(user.getEmail());
        String code = mail.substring(mail.lastIndexOf(' ') + 1);
        // A wrong code fails with the server's raw message and no user is set.
        assertEquals("login_failed_message", loginWithVerify(user.getEmail(), "wrong"));
        assertNull(AppManager.getInstance().getCurrentUser());
        assertEquals("ok", loginWithVerify(user.getEmail(), code));
        assertEquals(user.getEmail(), AppManager.getDatabase().getUser().getEmail());
    }

    /**
     * Unlike call, which throws on onError, this records either "ok" or the error message, so a
     * failure can be asserted.
     */
    private static String loginWithVerify(String email, String code) throws Exception {
        final String[] answer = new String[1];
        API.loginWithVerify(email, "secret123", code, new API.ResponseListener() {
            @Override
            public void onSuccess(JsonObject data) {
                answer[0] = "ok";
            }

            @Override
            public void onError(String message) {
                answer[0] = message;
            }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }
}
