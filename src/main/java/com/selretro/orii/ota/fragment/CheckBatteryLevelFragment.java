package com.selretro.orii.ota.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selretro.orii.R;
import com.selretro.orii.manager.BleManager;
import com.selretro.orii.ota.UpdateActivity;

/**
 * Page 2 of the update: the transfer starts only when the ring's last reported battery level is
 * above the low level (1) that OriiService warns about; otherwise the user is asked to charge it.
 */
public class CheckBatteryLevelFragment extends Fragment {
    private static final String TAG = "CheckBatteryLevel";
    private static final int LOW_BATTERY_LEVEL = 1;

    private TextView batteryStatusText;
    private Button checkAgainButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_check_battery_level, container, false);

        batteryStatusText = (TextView) v.findViewById(R.id.battery_status_text);
        checkAgainButton = (Button) v.findViewById(R.id.check_again_button);
        checkAgainButton.setVisibility(View.INVISIBLE);
        checkAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBatteryLevel();
            }
        });
        return v;
    }

    public void checkBatteryLevel() {
        // -1 until the ring has reported a level, which counts as too low.
        int level = BleManager.getInstance().getBatteryLevel();
        Log.d(TAG, "Battery level: " + level);
        if (level > LOW_BATTERY_LEVEL) {
            ((UpdateActivity) getActivity()).setViewPagerItem(3);
        } else {
            batteryStatusText.setText(getString(R.string.ota_battery_low_text));
            checkAgainButton.setVisibility(View.VISIBLE);
        }
    }
}
