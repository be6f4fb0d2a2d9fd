/*
 * Holds a session's ID, email and token, and converts a user to and from a JSON object keyed
 * user_id, user_email and user_token. toJson and fromJson use the same three keys, so a written
 * object reads back into a user with the same fields. The nested listener reports a login with its
 * user and a logout.
 */
package com.selretro.orii.model;

import android.support.annotation.NonNull;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    private static final String TAG = "User";
    private String mId;
    private String mEmail;
    private String mToken;

    public interface OnSessionStateChangedListener {
        void onLogin(User user);
        void onLogout();
    }

    public User(String id, String email, String token) {
        mId = id;
        mEmail = email;
        mToken = token;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return String.format("ID: %s , Email: %s , Token: %s", mId, mEmail, mToken);
    }

    public static JSONObject toJson(User user) {
        JSONObject json = new JSONObject();

        try {
            json.put("user_id", user.getId());
            json.put("user_email", user.getEmail());
            json.put("user_token", user.getToken());
        } catch (JSONException e) {
            // A failed put is only printed, and the partly filled object is still returned.
            e.printStackTrace();
        }

        return json;
    }

    @NonNull
    public static User fromJson(JSONObject json) throws JSONException {
        // Only the keys are logged, so the token stays out of the log
        Log.d(TAG, "fromJson: " + json.names());
        // All three keys must be present or a JSONException is thrown. optString then reads each
        // value as a string, so a numeric ID is converted rather than rejected.
        if (!json.has("user_id") ||
                !json.has("user_email") ||
                !json.has("user_token")) {
            throw new JSONException("This json is not a valid user json");
        }

        return new User(
                json.optString("user_id"),
                json.optString("user_email"),
                json.optString("user_token"));
    }
}
