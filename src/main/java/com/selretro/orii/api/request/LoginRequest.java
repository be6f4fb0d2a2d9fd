/*
 * Posts credentials to the /login route and, on a true status, makes the returned account the
 * app's current user before notifying an API.ResponseListener. onResponse turns the user_info
 * object into a User from its users_id, users_email and users_token strings. It passes that User
 * to AppManager's setCurrentUser and then calls onSuccess with the raw response. A false status
 * sends the server's message to onError, and a Volley failure sends the error's message.
 */
package com.selretro.orii.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.selretro.orii.api.API;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.model.User;
import com.selretro.orii.volley.VolleyManager;

import java.util.HashMap;
import java.util.Map;

public class LoginRequest extends Request {

    private static final String ROUTE = "/login";

    private HashMap<String, String> mParams;
    private API.ResponseListener mListener;

    public LoginRequest(HashMap<String, String> params, API.ResponseListener listener) {
        mParams = params;
        mListener = listener;
    }

    public void call() {
        OriiRequest request = new OriiRequest(com.android.volley.Request.Method.POST,
                getEndPoint(),
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        // A reply without a boolean status member fails here, because Gson's get
                        // returns null for an absent key.
                        Boolean status = response.get("status").getAsBoolean();
                        if (status) {
                            JsonObject userObj = response.getAsJsonObject("user_info");
                            // Each of the three user_info members must be present; a missing one
                            // throws before the user is stored.
                            User user = new User(userObj.get("users_id").getAsString(),
                                    userObj.get("users_email").getAsString(),
                                    userObj.get("users_token").getAsString());
                            // The user is stored before the listener is called, so the session
                            // exists when onSuccess runs.
                            AppManager.getInstance().setCurrentUser(user);
                            mListener.onSuccess(response);
                        } else {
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
