/*
 * Registers an account: call() posts the stored params as a form to the end point plus /register
 * through the shared Volley queue, then turns the JSON answer into an onSuccess or onError call on
 * the caller's listener.
 */
package com.selretro.orii.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.selretro.orii.api.API;
import com.selretro.orii.volley.VolleyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts the caller's params to /register and reports success only when "status" is true.
 */
public class RegisterRequest extends Request {

    private static final String ROUTE = "/register";

    private HashMap<String, String> mParams;
    private API.ResponseListener mListener;

    public RegisterRequest(HashMap<String, String> params, API.ResponseListener listener) {
        mParams = params;
        mListener = listener;
    }

    public void call() {
        OriiRequest request = new OriiRequest(com.android.volley.Request.Method.POST,
                getEndPoint(),
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        // The answer must carry a boolean "status"; when it is false, the server's
                        // "message" string is what onError receives.
                        Boolean status = response.get("status").getAsBoolean();
                        if (status) {
                            mListener.onSuccess(response);
                        } else {
                            mListener.onError(response.get("message").getAsString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures, HTTP errors and bodies that are not a JSON object all
                        // end here, passing on Volley's message.
                        mListener.onError(error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mParams;
            }
        };

        // Sending is asynchronous: call() returns at once, and the listener runs later, when
        // Volley delivers the answer.
        VolleyManager.getInstance().addRequest(request);
    }

    @Override
    String getRoute() {
        return ROUTE;
    }
}
