/*
 * Final tutorial page: it plays a demo audio clip and lets the user set the music stream volume
 * with up and down buttons. A circular progress bar mirrors the stream volume. The MediaPlayer is
 * created in onCreate and plays or replays when the page becomes visible or a button is released
 * or clicked. It is paused when the page is hidden and released in onDetach. A tap moves the
 * volume one step. A long press posts a self-repeating Runnable that steps every 300 ms until the
 * touch ends or is cancelled. Creating the view sets the volume to three quarters of its maximum.
 */
package com.selretro.orii.tutorial.start.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.budiyev.android.circularprogressbar.CircularProgressBar;
import com.selretro.orii.GlideApp;
import com.selretro.orii.R;
import com.selretro.orii.tutorial.fragment.BaseFragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class HearingOriiFragment extends BaseFragment {

    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private CircularProgressBar progressBar;

    /**
     * Created with the fragment on the main thread, so the repeating volume steps run there and
     * may touch the progress bar.
     */
    private Handler mHandler = new Handler();
    /**
     * Milliseconds between volume steps while a button is held.
     */
    private long mLongPressUpdateInterval = 300;
    /**
     * Created on the first long press and reused afterwards; only this one Runnable is ever posted
     * to mHandler.
     */
    private ChangeCurrentByOneFromLongPressCommand mChangeCurrentByOneFromLongPressCommand;

    private static final String TAG = "HearingOriiFragment";

    @Override
    protected void onVisible() {
        Log.d(TAG, "onVisible");
        // MediaPlayer.create returns null if the clip cannot be prepared, and onDetach sets the
        // field to null, so every use here is guarded.
        if (mediaPlayer != null) {
            // A playing clip jumps back to the start. Otherwise start() resumes a paused clip from
            // where it stopped, or replays a finished one.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(0);
            }
            mediaPlayer.start();
        }
    }

    @Override
    protected void onInvisible() {
        Log.d(TAG, "onInvisible");
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
        // Stops a pending volume repeat before the fragment goes, so the Runnable no longer
        // adjusts the volume or touches the progress bar.
        removeChangeCurrentByOneFromLongPress();

        if (mediaPlayer != null) {
            // After release the player cannot be reused. Setting the field to null makes onVisible
            // and onInvisible skip it from then on.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Frees Glide's memory cache before this page loads its own GIF, keeping frames from
        // earlier pages from piling up.
        GlideApp.get(getContext()).clearMemory();

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        mediaPlayer = MediaPlayer.create(getActivity(), R.raw.e_audio_demo_nonna);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hearing_orii, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView imageView = (ImageView) view.findViewById(R.id.gif_view);
        GlideApp
                .with(this)
                .load(R.raw.sweet_spot)
                .thumbnail(0.5f)
                .centerCrop()
                .into(imageView);

        progressBar = (CircularProgressBar) view.findViewById(R.id.progress_bar);
        // The bar's range is the stream's own range, so a progress value equals a volume index.
        progressBar.setMaximum(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        Log.d(TAG, "Max Volume: " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // With a maximum of 15, the bar shows 11.25 while the stream is set to (int) 11.25 = 11.
        // The two agree again after the first button press reads the real volume back.
        progressBar.setProgress(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.75f);
        // FLAG_REMOVE_SOUND_AND_VIBRATE keeps the system from playing its feedback sound or
        // vibration on each change.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.75f), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        ImageView adjustUpView = (ImageView) view.findViewById(R.id.adjust_up);
        adjustUpView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d(TAG, "onTouch");
                // On release, the repeating steps stop and the clip replays so the new level can
                // be heard; a cancel (the finger slides off, the pager takes the gesture) only
                // stops them. Returning false lets the click and long-click listeners still see
                // the event.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    removeChangeCurrentByOneFromLongPress();
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.seekTo(0);
                    }
                    mediaPlayer.start();
                } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    removeChangeCurrentByOneFromLongPress();
                }
                return false;
            }
        });
        // A delay of 0 makes the first step immediate. Returning true consumes the long click, so
        // onClick does not add an extra step when the finger lifts.
        adjustUpView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                postChangeCurrentByOneFromLongPress(true, 0);
                return true;
            }
        });
        // One step per tap. The bar is set from the volume read back from AudioManager, so it
        // stays correct when the system refuses to go past 0 or the maximum.
        adjustUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                progressBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(0);
                }
                mediaPlayer.start();
            }
        });

        ImageView adjustDownView = (ImageView) view.findViewById(R.id.adjust_down);
        // Mirrors the up button: release stops the repeat and replays the clip, and cancel only
        // stops the repeat.
        adjustDownView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d(TAG, "onTouch");
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    removeChangeCurrentByOneFromLongPress();
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.seekTo(0);
                    }
                    mediaPlayer.start();
                } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    removeChangeCurrentByOneFromLongPress();
                }
                return false;
            }
        });
        adjustDownView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Same as the up button, but each repeated step lowers the volume.
                postChangeCurrentByOneFromLongPress(false, 0);
                return true;
            }
        });
        adjustDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lowers by one system step and reads the result back, as the up button does.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                progressBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(0);
                }
                mediaPlayer.start();
            }
        });
    }

    /**
     * Any pending post of the shared command is removed before it is re-posted, so two loops never
     * run at once. Pressing one button while the other is held switches direction instead of
     * doubling the speed.
     */
    private void postChangeCurrentByOneFromLongPress(boolean increment, long delayMillis) {

        if (mChangeCurrentByOneFromLongPressCommand == null) {
            mChangeCurrentByOneFromLongPressCommand = new ChangeCurrentByOneFromLongPressCommand();
        } else {
            removeChangeCurrentByOneFromLongPress();
        }
        mChangeCurrentByOneFromLongPressCommand.setStep(increment);
        mHandler.postDelayed(mChangeCurrentByOneFromLongPressCommand, delayMillis);
    }

    /**
     * Does nothing before the first long press, when no command exists yet.
     */
    private void removeChangeCurrentByOneFromLongPress() {
        if (mChangeCurrentByOneFromLongPressCommand != null) {
            mHandler.removeCallbacks(mChangeCurrentByOneFromLongPressCommand);
        }
    }

    /**
     * Repeatedly steps the music volume up or down while a button is held.
     */
    class ChangeCurrentByOneFromLongPressCommand implements Runnable {
        /**
         * True steps the volume up, false steps it down; each new long press sets it again.
         */
        private boolean mIncrement;

        private void setStep(boolean increment) {
            mIncrement = increment;
        }

        @Override
        public void run() {
            if (mIncrement) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                progressBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            } else {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                progressBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
            mHandler.postDelayed(this, mLongPressUpdateInterval);
        }
    }

}
