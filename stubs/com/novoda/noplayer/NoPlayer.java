// Stand-in for the NoPlayer video player library (com.novoda.noplayer, not served): a plain player that
// keeps its play/pause/repeat/release state, opens the video it is given (an "asset:///" address, from
// the app's AssetManager) and reports "prepared" asynchronously on the main looper once it opens.
package com.novoda.noplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NoPlayer {
    private static final String TAG = "NoPlayer";

    public interface PreparedListener {
        void onPrepared(PlayerState playerState);
    }

    public static class Listeners {
        private final List<PreparedListener> preparedListeners = new ArrayList<>();

        public void addPreparedListener(PreparedListener listener) {
            preparedListeners.add(listener);
        }
    }

    private final PlayerType playerType;
    private final Context context;
    private final Listeners listeners = new Listeners();
    private PlayerView playerView;
    private PlayerState state = PlayerState.IDLE;
    private boolean repeating;

    NoPlayer(PlayerType playerType, Context context) {
        this.playerType = playerType;
        this.context = context;
    }

    public void attach(PlayerView playerView) {
        this.playerView = playerView;
    }

    public Listeners getListeners() {
        return listeners;
    }

    /**
     * This only checks that the asset opens, using the path without its leading slash; unlike the
     * library, any other source just logs an error.
     */
    public void loadVideo(Uri uri, Options options) {
        Log.d(TAG, "loadVideo " + uri + " with " + playerType);
        try {
            context.getAssets().open(uri.getPath().substring(1)).close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot open " + uri + ": " + e);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (state == PlayerState.RELEASED) {
                    return;
                }
                state = PlayerState.PREPARED;
                for (PreparedListener listener : new ArrayList<>(listeners.preparedListeners)) {
                    listener.onPrepared(state);
                }
            }
        });
    }

    /**
     * The flag is stored but never read, so nothing loops here.
     */
    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    /**
     * These only record the state; unlike the library's real playback, nothing is decoded or
     * drawn.
     */
    public void play() {
        state = PlayerState.PLAYING;
    }

    public void pause() {
        state = PlayerState.PAUSED;
    }

    public void stop() {
        state = PlayerState.STOPPED;
    }

    public void release() {
        state = PlayerState.RELEASED;
        listeners.preparedListeners.clear();
        playerView = null;
    }

    public boolean isPlaying() {
        return state == PlayerState.PLAYING;
    }
}
