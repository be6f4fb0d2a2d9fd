/*
 * Fills SignUpActivity's form and presses sign up. It checks which refusals happen on the form,
 * which come back from the server, and which screen state each leaves. The server is static across
 * tests, so newEmail gives each run an address it has not seen.
 */
package com.selretro.orii.auth;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.selretro.orii.AppTestCase;
import com.selretro.orii.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Sign up, and the account rules that the form and the server share. */
public class SignUpTest extends AppTestCase {
    private SignUpActivity activity;

    private void signUp(String email, String password, String confirm) {
        ((TextView) activity.findViewById(R.id.email)).setText(email);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        ((TextView) activity.findViewById(R.id.password_confirm)).setText(confirm);
        activity.findViewById(R.id.email_sign_up_button).performClick();
    }

    private String error(int field) {
        CharSequence error = ((TextView) activity.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    private int visibility(int view) {
        return activity.findViewById(view).getVisibility();
    }

    private static String newEmail() {
        return "new" + System.nanoTime() + "@example.com";
    }

    @Test
    public void signUpRefusesLocallyThenShowsMailSentThenServerError() throws Exception {
        String email = newEmail();
        activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        signUp(email, "abc123", "abc124");
        // The passwords differ only in the last character, so the refusal is local and the
        // progress view never appears.
        assertEquals(activity.getString(R.string.error_password_not_match), error(R.id.password));
        assertEquals(View.GONE, visibility(R.id.sign_up_progress));

        signUp(email, "abc123", "abc123");
        // A valid form hides the form and shows the mail-sent view once the server has answered
        // and mailed the code.
        waitFor(() -> visibility(R.id.mail_sent_view) == View.VISIBLE);
        assertEquals(View.GONE, visibility(R.id.sign_up_form));
        assertEquals(View.GONE, visibility(R.id.sign_up_progress));
        assertTrue(server.getLastMail(email).contains("verification code"));
        // Tapping the mail-sent view closes the screen.
        activity.findViewById(R.id.mail_sent_view).performClick();
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // The same address on a new screen is refused by the server as already taken, and the form
        // stays visible.
        signUp(email, "abc123", "abc123");
        waitFor(() -> error(R.id.email) != null);
        assertEquals(activity.getString(R.string.error_email_already_exist), error(R.id.email));
        assertEquals(View.VISIBLE, visibility(R.id.sign_up_form));
        assertEquals(View.GONE, visibility(R.id.mail_sent_view));
    }

    @Test
    public void formAndServerApplyTheSameAccountRules() throws Exception {
        activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // "@example.com" has its @ at index 0; "a@.com" has its dot right after the @; "a@example"
        // has no dot at all, so each fails the format check.
        for (String email : new String[] {"@example.com", "a@.com", "a@example"}) {
            signUp(email, "abc123", "abc123");
            assertEquals(email, activity.getString(R.string.error_invalid_email), error(R.id.email));
        }
        // An empty address gets the required-field error, not the format error.
        signUp("", "abc123", "abc123");
        assertEquals(activity.getString(R.string.error_field_required), error(R.id.email));
        // abc12 has five characters, one under the minimum of six.
        signUp(newEmail(), "abc12", "abc12");
        assertEquals(activity.getString(R.string.error_invalid_password), error(R.id.password));
        signUp(newEmail(), "abc 123", "abc 123");
        assertEquals(activity.getString(R.string.error_password_contain_whitespace), error(R.id.password));

        // An empty password is too short: refused on the field.
        signUp(newEmail(), "", "");
        // The test waits because this refusal is not asserted as local.
        waitFor(() -> error(R.id.password) != null);
        assertEquals(activity.getString(R.string.error_invalid_password), error(R.id.password));
        assertEquals(View.VISIBLE, visibility(R.id.sign_up_form));
    }
}
