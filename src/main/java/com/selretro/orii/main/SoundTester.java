/*
 * Plays a bundled demo clip with MediaPlayer, switching the given ImageView between stop and play
 * icons, and lifts the music stream to three quarters of its maximum while it plays. The stream
 * volume found at construction is kept and put back by stopAudio and close. The constructor
 * already raises the volume before any play.
 */
package com.selretro.orii.main;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.ImageView;

import com.selretro.orii.R;

public class SoundTester {
    private MediaPlayer mediaPlayer;
    private ImageView imageView;    // to switch play and stop icon
    private AudioManager audioManager;
    /**
     * Read once in the constructor before any change, so it is the level every restore returns to.
     */
    private int originalAudioVolume;

    public SoundTester(Context context, ImageView imageView) {
        this.imageView = imageView;
        mediaPlayer = MediaPlayer.create(context, R.raw.e_audio_demo_nonna);

        // manage the audio volume
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        originalAudioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); // keep current volume so that restore later
        // The cast truncates: with a maximum of 15 the level becomes 11.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.75f),     // set volume to 3/4
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public void playAudio() {
        // Rewinds first because stopAudio only pauses, so each play starts the clip from the
        // beginning.
        mediaPlayer.seekTo(0);
        // Raised again on every play, since stopAudio puts the earlier volume back.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.75f), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        mediaPlayer.start();
        imageView.setImageResource(R.drawable.icon_stop);
    }

    public void toggleAudio() {
        if (mediaPlayer.isPlaying()) {
            this.stopAudio();
        } else {
            this.playAudio();
        }
    }

    public void stopAudio() {
        mediaPlayer.pause();
        imageView.setImageResource(R.drawable.icon_play);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalAudioVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);    // restore volume
    }

    /**
     * Leaves mediaPlayer null, so close must be the last call made on this object.
     */
    public void close() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalAudioVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);    // restore volume
    }
}
