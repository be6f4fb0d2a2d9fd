/*
 * Each public method fills a fresh map of form fields and hands it, with the caller's listener, to
 * one request class whose call() sends it. The methods return at once, and results come only
 * through ResponseListener. account() and session() build the two field pairs most calls share.
 * downloadFirmware is the exception: it goes through the system DownloadManager instead of a
 * server request and returns an id.
 */
package com.selretro.orii.api;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonObject;
import com.selretro.orii.MainApplication;
import com.selretro.orii.api.request.CheckTokenRequest;
import com.selretro.orii.api.request.CheckUpdateFirmwareRequest;
import com.selretro.orii.api.request.FacebookLoginRequest;
import com.selretro.orii.api.request.ForgotPasswordRequest;
import com.selretro.orii.api.request.GoogleLoginRequest;
import com.selretro.orii.api.request.LoginRequest;
import com.selretro.orii.api.request.LoginWithVerifyRequest;
import com.selretro.orii.api.request.LogoutRequest;
import com.selretro.orii.api.request.PostFeedbackRequest;
import com.selretro.orii.api.request.RegisterRequest;

import java.io.File;
import java.util.HashMap;

/**
 * The server calls: each builds the form params and sends its request. Volley delivers the
 * answer to the listener on the main thread.
 */
public class API {
    private static final String TAG = "API";

    /**
     * As RegisterRequest shows, onError gets either the server's "message" when status is false or
     * Volley's error message, which can be null. Callers compare it against fixed strings.
     */
    public interface ResponseListener {
        void onSuccess(JsonObject jsonObject);

        void onError(String errorMessage);
    }

    public static void register(String email, String password, ResponseListener listener) {
        new RegisterRequest(account(email, password), listener).call();
    }

    public static void login(String email, String password, ResponseListener listener) {
        new LoginRequest(account(email, password), listener).call();
    }

    /**
     * Login that also checks the verification code mailed at sign-up.
     */
    public static void loginWithVerify(String email, String password, String verifyCode, ResponseListener listener) {
        HashMap<String, String> params = account(email, password);
        // Adds to the map account() built, so the request posts email, password and verify_code.
        params.put("verify_code", verifyCode);
        new LoginWithVerifyRequest(params, listener).call();
    }

    public static void googleLogin(String idToken, String email, ResponseListener listener) {
        HashMap<String, String> params = new HashMap<>();
        // id_token is the token from the Google sign-in account, sent with its email for the
        // server to check.
        params.put("id_token", idToken);
        params.put("email", email);
        new GoogleLoginRequest(params, listener).call();
    }

    public static void facebookLogin(String accessToken, String email, ResponseListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("email", email);
        new FacebookLoginRequest(params, listener).call();
    }

    public static void forgotPassword(String email, ResponseListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        new ForgotPasswordRequest(params, listener).call();
    }

    /**
     * logout and checkToken post the same user_id and token fields. Only the request class, and so
     * the route, differs.
     */
    public static void logout(String userId, String token, ResponseListener listener) {
        new LogoutRequest(session(userId, token), listener).call();
    }

    public static void checkToken(String userId, String token, ResponseListener listener) {
        new CheckTokenRequest(session(userId, token), listener).call();
    }

    public static void postFeedback(String userId, String token, String content, ResponseListener listener) {
        HashMap<String, String> params = session(userId, token);
        params.put("content", content);
        new PostFeedbackRequest(params, listener).call();
    }

    /**
     * Posts the current firmware version string; the listener gets the server's answer about a
     * newer file.
     */
    public static void checkUpdateFirmware(String version, ResponseListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("version", version);
        new CheckUpdateFirmwareRequest(params, listener).call();
    }

    /**
     * Downloads the firmware file to the app's "update" folder as update_file.bin, where the
     * transfer reads it. The receiver hears ACTION_DOWNLOAD_COMPLETE and unregisters itself.
     * Returns the download id.
     */
    public static long downloadFirmware(Context context, String url, BroadcastReceiver receiver) {
        Log.d(TAG, "downloadFirmware: " + url);
        // A file left by an earlier download would make the new one land under another name.
        new File(context.getExternalFilesDir("update"), "update_file.bin").delete();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalFilesDir(context, "update", "update_file.bin");

        // Registered on the application, not on the passed context, so the receiver outlives the
        // calling screen; unregistering must go through the same application context. It is
        // registered before enqueue so a fast completion is not missed. The broadcast fires for
        // any finished download, and its EXTRA_DOWNLOAD_ID is what matches the id returned here.
        MainApplication.getInstance().registerReceiver(receiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns the id at once. The system service performs the transfer outside this
        // process.
        return downloadManager.enqueue(request);
    }

    /**
     * A new map on every call, so loginWithVerify and postFeedback can add fields without touching
     * another request's params.
     */
    private static HashMap<String, String> account(String email, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        return params;
    }

    private static HashMap<String, String> session(String userId, String token) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("token", token);
        return params;
    }
}
