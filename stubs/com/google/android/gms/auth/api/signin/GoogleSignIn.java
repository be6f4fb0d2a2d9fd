// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin, not served): reads the sign-in
// result Intent (extras "id_token", "email") and remembers the last signed-in account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_EMAIL = "email";

    static GoogleSignInAccount lastSignedInAccount;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_EMAIL) == null) {
            return Tasks.forException(new Exception("sign-in failed"));
        }
        lastSignedInAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN),
                data.getStringExtra(EXTRA_EMAIL));
        return Tasks.forResult(lastSignedInAccount);
    }

    /**
     * The context is ignored and the account is kept only in memory, whereas the library keeps it
     * stored across process restarts.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }
}
