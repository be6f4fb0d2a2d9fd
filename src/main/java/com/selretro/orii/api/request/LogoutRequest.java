/*
 * Posts to the /logout route and, once the server reports a true status, tears down local session
 * state before telling an API.ResponseListener. The success path disconnects through
 * ConnectionManager and clears AppManager's current user. It then signs out of at most one social
 * provider: Google if GoogleSignIn still reports an account, otherwise Facebook if an access token
 * exists. After that it calls onSuccess with the original response. A false status or a Volley
 * failure goes to onError, and neither path touches the connection or the current user.
 */
package com.selretro.orii.api.request;

import android.support.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;
import com.selretro.orii.MainApplication;
import com.selretro.orii.api.API;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.manager.ConnectionManager;
import com.selretro.orii.volley.VolleyManager;

import java.util.HashMap;
import java.util.Map;

public class LogoutRequest extends Request {

    private static final String ROUTE = "/logout";

    private HashMap<String, String> mParams;
    private API.ResponseListener mListener;

    public LogoutRequest(HashMap<String, String> params, API.ResponseListener listener) {
        mParams = params;
        mListener = listener;
    }

    public void call() {
        OriiRequest request = new OriiRequest(com.android.volley.Request.Method.POST,
                getEndPoint(),
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(final JsonObject response) {
                        // The local teardown runs only after the server confirms with a true
                        // status, so a rejected logout leaves the connection and current user as
                        // they were.
                        Boolean status = response.get("status").getAsBoolean();
                        if (status) {
                            // disconnect
                            ConnectionManager.getInstance().disconnect();

                            // remove current user
                            AppManager.getInstance().setCurrentUser(null);

                            // logout for facebook & google
                            if (GoogleSignIn.getLastSignedInAccount(MainApplication.getInstance()) != null) {
                                // Google sign-out runs through the client held by AppManager, and
                                // onSuccess waits for that task. onComplete fires whether sign-out
                                // succeeded or failed, so the listener is told either way.
                                // response is final so this inner listener can pass it on.
                                AppManager.getInstance().getGoogleSignInClient().signOut()
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                mListener.onSuccess(response);
                                            }
                                        });
                            } else if (AccessToken.getCurrentAccessToken() != null) {
                                // The Google check comes first, so when both a Google account and
                                // a Facebook token exist, only Google is signed out here.
                                LoginManager.getInstance().logOut();
                                // logOut is called without a callback, so onSuccess follows at
                                // once.
                                mListener.onSuccess(response);
                            } else {
                                // With no social session, the server logout plus the local
                                // teardown counts as success.
                                mListener.onSuccess(response);
                            }
                        } else {
                            // A false status leaves all local state untouched and forwards the
                            // server's message.
                            mListener.onError(response.get("message").getAsString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mListener.onError(error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                // Returns the caller's map itself rather than a copy.
                return mParams;
            }
        };

        VolleyManager.getInstance().addRequest(request);
    }

    @Override
    String getRoute() {
        return ROUTE;
    }
}
