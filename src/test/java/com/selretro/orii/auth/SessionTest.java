/*
 * Checks the ways a signed-in session ends: logout from the drawer, a session ended on the server
 * that the next request on a shown screen discovers, and the feedback dialog before and after such
 * an end. endSessionOnServer logs out with a direct HTTP request, so the app keeps its token until
 * a request is refused. serverAnswered lets startup requests finish first, so they don't race that
 * logout.
 */
package com.selretro.orii.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.facebook.AccessToken;
import com.selretro.orii.AppTestCase;
import com.selretro.orii.R;
import com.selretro.orii.main.MainActivity;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.manager.ConnectionManager;
import com.selretro.orii.model.User;
import com.selretro.orii.volley.VolleyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

/** Log out from the drawer, the session check of a shown screen, feedback. */
public class SessionTest extends AppTestCase {
    private MainActivity main;

    /** Waits until every request sent so far has been answered. */
    private static void serverAnswered() throws Exception {
        // Reads Volley's private set of unfinished requests. It needs a request sent since
        // resetSingletons nulled the queue field; otherwise the field read is on null and throws.
        Field queue = VolleyManager.class.getDeclaredField("mRequestQueue");
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        queue.setAccessible(true);
        current.setAccessible(true);
        final Set<?> pending = (Set<?>) current.get(queue.get(VolleyManager.getInstance()));
        waitFor(() -> {
            // Volley's threads remove finished requests from this set, hence the lock while it is
            // read.
            synchronized (pending) {
                return pending.isEmpty();
            }
        });
    }

    /** The session ends on the server (a logout elsewhere) while the app still holds the token. */
    private static void endSessionOnServer(User user) throws Exception {
        // Sends the user id and token as a form body to the logout path, bypassing the app.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/api/v0.4/logout").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("user_id=" + user.getId() + "&token=" + user.getToken()).getBytes("UTF-8"));
        // Opening the response stream sends the request and blocks until the server answers.
        c.getInputStream().close();
    }

    @Test
    public void logoutFromTheDrawer() throws Exception {
        User user = signedInUser();
        // The ring is connected so the test can check that logout disconnects it.
        connectRing();
        AccessToken.setCurrentAccessToken(null);
        // Records a Google account first, so the last check shows that logout clears it too.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("id_token", "t").putExtra("email", user.getEmail()));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        select(main, R.id.nav_logout);
        waitFor(() -> LoginTest.opened(LoginActivity.class));
        assertTrue(main.isFinishing());
        assertFalse(ConnectionManager.getInstance().isOriiConnected());
        assertNull(AppManager.getInstance().getCurrentUser());
        assertNull(AppManager.getDatabase().getUser());
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
    }

    @Test
    public void aShownScreenSendsAnEndedSessionBackToLogin() throws Exception {
        User user = signedInUser();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's startup requests finish with the valid token before the session is ended.
        serverAnswered();
        assertFalse(main.isFinishing());
        endSessionOnServer(user);
        // Opening settings makes a request with the ended token; its refusal sends the app back to
        // login and clears the stored user.
        select(main, R.id.nav_settings);
        waitFor(() -> LoginTest.opened(LoginActivity.class));
        assertTrue(main.isFinishing());
        assertNull(AppManager.getDatabase().getUser());
    }

    private EditText openFeedback() {
        main.findViewById(R.id.feedback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The feedback view opens a dialog, and its text field is found through the latest dialog
        // shown.
        return (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.feedback_edit_text);
    }

    private static void send() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedbackFromSettings() throws Exception {
        User user = signedInUser();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        select(main, R.id.nav_settings);
        EditText text = openFeedback();
        // An empty text is refused on the field itself, without a request.
        send();
        assertEquals(main.getString(R.string.feedback_cannot_empty), text.getError().toString());

        openFeedback().setText("Bright and clear");
        send();
        String sent = main.getString(R.string.feedback_sent);
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps each feedback as the user id, a colon and the text, and the last entry
        // must be this one.
        assertEquals(user.getId() + ": Bright and clear", server.getFeedback().get(server.getFeedback().size() - 1));

        serverAnswered();
        endSessionOnServer(user);
        openFeedback().setText("Still there?");
        send();
        waitFor(() -> LoginTest.opened(LoginActivity.class));
        // showedToast checks every toast shown, not only the latest, so the token-expired message
        // is found even if others followed.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.api_token_expired)));
        assertTrue(main.isFinishing());
        assertNull(AppManager.getDatabase().getUser());
    }
}
