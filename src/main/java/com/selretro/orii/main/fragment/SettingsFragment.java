/*
 * Drives the settings screen: each row click opens an activity or dialog, toggles a sound test, or
 * asks BleManager to switch the microphone hand mode. A seek bar stores the speech read speed in
 * AppManager and speaks a sample at that rate. The TextToSpeech engine is built in onResume when
 * absent and released in onStop. The mic-mode row is shown only while ConnectionManager reports
 * the device connected. Its icon and label come from the stored hand mode on resume or connect,
 * and from BleManager's mic-mode intent otherwise.
 */
package com.selretro.orii.main.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.orii.MainApplication;
import com.selretro.orii.R;
import com.selretro.orii.main.SoundTester;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.manager.BleManager;
import com.selretro.orii.manager.ConnectionManager;
import com.selretro.orii.support.SupportActivity;
import com.selretro.orii.tutorial.start.StartTutorialActivity;

import java.util.Locale;

/**
 * Both callback interfaces reach this fragment through onDataReceived and onConnectionStateChange,
 * and both of these touch only the mic-mode row.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener, ConnectionManager.Callback, BleManager.Callback {

    private static final String TAG = "SettingsFragment";

    ConstraintLayout tutorialLayout;
    ConstraintLayout checkUpdateLayout;
    ConstraintLayout soundTestLayout;
    ConstraintLayout feedbackLayout;
    ConstraintLayout micModeLayout;
    ConstraintLayout faqLayout;

    /**
     * Null before onResume and after onStop, which shuts the engine down and clears the field so
     * the next onResume builds a fresh one.
     */
    private TextToSpeech tts;
    /**
     * Built on the first sound-test click and reused for later clicks, so repeated taps toggle one
     * player; it is closed in onDetach.
     */
    private SoundTester soundTester;

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity's title is replaced each time this fragment is created.
        getActivity().setTitle(getString(R.string.title_fragment_settings));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered here and removed in onDetach, so BleManager and ConnectionManager never call
        // back into a detached fragment.
        BleManager.getInstance().addCallback(this);
        ConnectionManager.getInstance().addCallback(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BleManager.getInstance().removeCallback(this);
        ConnectionManager.getInstance().removeCallback(this);
        // Null when the sound test was never used while this fragment was attached.
        if (soundTester != null) {
            soundTester.close();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // stop drops queued speech before shutdown frees the engine, and clearing the field lets
        // onResume create a new one.
        if(tts !=null){
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tutorialLayout = (ConstraintLayout) view.findViewById(R.id.tutorial);
        tutorialLayout.setOnClickListener(this);

        checkUpdateLayout = (ConstraintLayout) view.findViewById(R.id.check_update);
        checkUpdateLayout.setOnClickListener(this);

        soundTestLayout = (ConstraintLayout) view.findViewById(R.id.sound_test);
        soundTestLayout.setOnClickListener(this);

        feedbackLayout = (ConstraintLayout) view.findViewById(R.id.feedback);
        feedbackLayout.setOnClickListener(this);

        micModeLayout = (ConstraintLayout) view.findViewById(R.id.mic_mode);
        micModeLayout.setOnClickListener(this);

        faqLayout = (ConstraintLayout) view.findViewById(R.id.faq);
        faqLayout.setOnClickListener(this);

        SeekBar sb = (SeekBar)view.findViewById(R.id.read_speed_seek_bar);
        // refSP converts between the float speed and the integer progress. Speed 1.0 gives 100 -
        // 75 = 25, and progress 25 gives (25 + 75) / 100 = 1.0, so one step is 0.01 of speed.
        float refSP = 100.0f;

        // Seek bar progress 0 maps to a read speed of 0.75
        sb.setProgress(Math.round(refSP*AppManager.getInstance().getReadSpeed()) - 75);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress above can fire this listener with fromUser false, and this check
                // keeps that restore from saving the speed again or speaking.
                if (fromUser) {
                    // Stops the sound test's audio so it does not play over the spoken sample.
                    if(soundTester != null){
                        soundTester.stopAudio();
                    }
                    AppManager.getInstance().setReadSpeed((progress+75) / refSP);
                    Log.d(TAG, "Speed: "+(progress+75) / refSP);
                    // The rate is read back from AppManager, which now holds the value just set.
                    tts.setSpeechRate(AppManager.getInstance().getReadSpeed());
                    // The four-argument speak with an utterance id exists from API 21, and older
                    // releases use the three-argument form. QUEUE_FLUSH drops a sample still
                    // playing from an earlier drag step, so only the latest speed is heard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        tts.speak(getString(R.string.tts_test_message), TextToSpeech.QUEUE_FLUSH, null, null);
                    } else {
                        tts.speak(getString(R.string.tts_test_message), TextToSpeech.QUEUE_FLUSH, null);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tutorial:
                startActivity(new Intent(getActivity(), StartTutorialActivity.class));
                break;
            case R.id.check_update:
                // An update check is offered only while a device is connected; otherwise a short
                // toast is shown instead.
                if (ConnectionManager.getInstance().isOriiConnected()) {
                    DialogFragment checkUpdateDialog = createCheckUpdateDialog();
                    checkUpdateDialog.show(getFragmentManager(), "check_update");
                } else {
                    Toast.makeText(getActivity(), R.string.ota_connect_first, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.sound_test:
                // Speech is stopped before the sound test toggles, so the two never play together.
                tts.stop();
                if (soundTester == null) {
                    // v is the clicked sound-test row, so the icon is looked up inside it and
                    // handed to SoundTester.
                    soundTester = new SoundTester(getActivity(), (ImageView) v.findViewById(R.id.sound_test_icon));
                }
                soundTester.toggleAudio();
                break;
            case R.id.feedback:
                DialogFragment feedbackDialog = createFeedbackDialog();
                feedbackDialog.show(getFragmentManager(), "icon_feedback");
                break;
            case R.id.mic_mode:
                // The row is not redrawn here; onDataReceived updates it when an
                // ACTION_MIC_MODE_CHANGED intent arrives.
                BleManager.getInstance().callSwitchHandMode();
                break;
            case R.id.faq:
                startActivity(new Intent(getActivity(), SupportActivity.class));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        //TextToSpeech Object initialization
        if (tts == null) {
            // onInit runs once the engine is ready, after this constructor has returned, and the
            // language is set only when initialization succeeded.
            tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        Locale locale = Locale.getDefault();
                        // Hong Kong Chinese is mapped to the yue language code with region HK, so
                        // the engine is asked for a Cantonese voice.
                        if (locale.getLanguage().equalsIgnoreCase("zh")
                                && locale.getCountry().equalsIgnoreCase("HK")) {
                            locale = new Locale("yue", "HK");
                        }
                        Log.d(TAG, "Selected language: " + locale);
                        tts.setLanguage(locale);
                    }
                }
            });
        }

        // Visibility is recomputed on every resume, because the connection may have changed while
        // the screen was away.
        if (ConnectionManager.getInstance().isOriiConnected()) {
            micModeLayout.setVisibility(View.VISIBLE);
            initHandModeLayout();
        } else {
            micModeLayout.setVisibility(View.GONE);
        }
    }

    private void initHandModeLayout() {
        // Reads the stored hand mode; the overload below does the drawing.
        int userHandMode = AppManager.getDatabase().getHandMode();
        initHandModeLayout(userHandMode);
    }

    private void initHandModeLayout(final int userHandMode) {
        // Returns early when the fragment is not attached, since the runnable needs getResources
        // and the row's views.
        if (!isAdded()) return;

        // The update is posted to the UI thread of the application's current activity, so callers
        // on any thread can use this method.
        Activity activity = MainApplication.getInstance().getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView iconImage = (ImageView) micModeLayout.findViewById(R.id.mic_mode_icon);
                TextView labelText = (TextView) micModeLayout.findViewById(R.id.mic_mode_label);
                // Hand mode 0 is the right hand
                if (userHandMode == 0) {
                    iconImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_switch_right));
                    labelText.setText(R.string.settings_mic_mode_right);
                } else {
                    // Any non-zero value takes this branch, including the -1 that onDataReceived
                    // passes when the extra is missing.
                    iconImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_switch_left));
                    labelText.setText(R.string.settings_mic_mode_left);
                }
            }
        });
    }

    private DialogFragment createCheckUpdateDialog() {
        return new CheckUpdateDialogFragment();
    }

    private DialogFragment createFeedbackDialog() {
        return new FeedbackDialogFragment();
    }

    @Override
    public void onDataReceived(Intent data) {
        String action = data.getAction();
        // Intents with any other action are ignored.
        if (action.equals("com.selretro.orii.ACTION_MIC_MODE_CHANGED")) {
            int newHandMode = data.getIntExtra("com.selretro.orii.EXTRA_DATA", -1);
            initHandModeLayout(newHandMode);
        }
    }

    @Override
    public void onConnectionStateChange(int newState) {
        // Other states are ignored, so the row keeps its current visibility.
        switch (newState) {
            case BluetoothProfile.STATE_DISCONNECTED:
                micModeLayout.setVisibility(View.GONE);
                break;
            case BluetoothProfile.STATE_CONNECTED:
                micModeLayout.setVisibility(View.VISIBLE);
                // On connect the row is shown and filled from the hand mode stored in the
                // database.
                initHandModeLayout();
                break;
        }
    }
}
