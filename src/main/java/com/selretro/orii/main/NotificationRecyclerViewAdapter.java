/*
 * Binds a list of App objects to rows that show an icon, the upper-cased name, an enable switch, a
 * background color and a vibration icon. Tapping a row steps the color through AppManager's
 * palette, and tapping the vibration button steps through five modes. Flipping the switch enables
 * or disables the app. Each of these ends in updateApp, which writes the App to the database.
 * switchApp is the shared path for the switch: it sets the enabled flag, shows or hides the
 * vibration button, then calls changeColor and changeVibration with save equal to the new state.
 */
package com.selretro.orii.main;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selretro.orii.MainApplication;
import com.selretro.orii.R;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.model.App;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays {@link App} items with their enable switch,
 * notification color and vibration mode.
 */
public class NotificationRecyclerViewAdapter extends RecyclerView.Adapter<NotificationRecyclerViewAdapter.ViewHolder> {
    private final String TAG = "NotificationViewAdapter";

    /**
     * Rows are bound by position, and the handlers below modify the App objects in this list in
     * place.
     */
    private List<App> mApps;

    /**
     * Singleton that supplies the color palette and the disabled color.
     */
    private AppManager mAppManager;

    public NotificationRecyclerViewAdapter(List<App> apps) {
        mApps = apps;
        mAppManager = AppManager.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_item_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final App app = mApps.get(position);
        holder.appIcon.setImageDrawable(app.getAppIcon());
        holder.appName.setText(app.getAppName().toUpperCase());
        // detach the listener of a recycled holder before updating its switch
        holder.enableSwitch.setOnCheckedChangeListener(null);
        holder.enableSwitch.setChecked(app.isEnabled());
        // Runs on every bind. For an enabled app it re-applies the stored color and vibration, and
        // since save is true in that case it also writes the app again.
        switchApp(holder, app, app.isEnabled());

        holder.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchApp(holder, app, isChecked);

                // When disabling, switchApp passes save as false to both change methods, so the
                // app is written here. When enabling, changeColor has already saved it.
                if (!isChecked) {
                    updateApp(app);
                }

            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToNextColor(holder, app);
            }
        });

        holder.vibrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToNextVibration(holder, app);
            }
        });
    }

    private void switchApp(ViewHolder holder, App app, boolean isChecked) {
        Log.d(TAG, String.format("Switch app: %s -> %s", app.isEnabled(), isChecked));

        app.setEnable(isChecked);
        // vibrationIndex stays 0 for a disabled app, so its hidden button carries the mode-0 icon.
        // Index -1 tells changeColor to paint the disabled color.
        int index;
        int vibrationIndex = 0;

        if (isChecked) {
            holder.vibrationButton.setClickable(true);
            holder.vibrationButton.setVisibility(View.VISIBLE);
            index = app.getColorIndex(); // -> checked color index
            vibrationIndex = app.getVibrationIndex();
        } else {
            holder.vibrationButton.setClickable(false);
            holder.vibrationButton.setVisibility(View.INVISIBLE);
            index = -1;
        }
        changeColor(holder, app, index, isChecked);
        changeVibration(holder, app, vibrationIndex, isChecked);
    }

    private void updateApp(App app) {
        AppManager.getDatabase().insertOrUpdateApp(app);
    }

    /**
     * Steps forward one color and leaves the wrapping to changeColor: with 4 colors, index 3
     * becomes 4 and then 0.
     */
    private void changeToNextColor(ViewHolder holder, App app) {
        int index = app.getColorIndex();
        changeColor(holder, app, index + 1, true);
    }

    private void changeToPreviousColor(ViewHolder holder, App app) {
        int index = app.getColorIndex();
        changeColor(holder, app, index - 1, true);
    }

    /**
     * Only the two values just outside the palette wrap: -1 goes to the last color and length goes
     * to 0, so callers must step by one. For a disabled app, any index but -1 returns at once
     * without painting, logging or saving, and -1 paints AppManager's disabled color.
     */
    private void changeColor(ViewHolder holder, App app, int index, boolean save) {
        int[] availableColors = mAppManager.getAvailableColors();

        if (app.isEnabled()) {
            if (index == -1) {
                index = availableColors.length - 1;
            } else if (index == availableColors.length) {
                index = 0;
            }
            holder.view.setBackgroundColor(availableColors[index]);
        } else {
            if (index != -1) return;
            holder.view.setBackgroundColor(mAppManager.getDisabledColor(holder.view.getContext()));
        }

        Log.d(TAG, String.format("Change color index: %s -> %s", app.getColorIndex(), index));

        // The wrapped index is stored, not the one passed in.
        if (save) {
            app.setColorIndex(index);
            updateApp(app);
        }
    }

    private void changeToNextVibration(ViewHolder holder, App app) {
        int index = app.getVibrationIndex();
        changeVibration(holder, app, index + 1, true);
    }

    /**
     * Indexes above 4 wrap to 0, so stepping past mode 4 gives mode 0. Each listed mode maps to
     * one drawable, and an index not listed, such as a negative one, shows the mode-0 icon.
     */
    private void changeVibration(ViewHolder holder, App app, int index, boolean save) {
        if (index > 4) {  // only 5 vibration modes
            index = 0;  // reach the end, back to the first one.
        }

        Drawable icon = null;

        Log.d(TAG, String.format("Change vibration index: %s -> %s", app.getVibrationIndex(), index));

        switch (index) {
            case 0:
                icon = ContextCompat.getDrawable(MainApplication.getInstance().getApplicationContext(), R.drawable.vibration0);
                break;
            case 1:
                icon = ContextCompat.getDrawable(MainApplication.getInstance().getApplicationContext(), R.drawable.vibration1);
                break;
            case 2:
                icon = ContextCompat.getDrawable(MainApplication.getInstance().getApplicationContext(), R.drawable.vibration2);
                break;
            case 3:
                icon = ContextCompat.getDrawable(MainApplication.getInstance().getApplicationContext(), R.drawable.vibration3);
                break;
            case 4:
                icon = ContextCompat.getDrawable(MainApplication.getInstance().getApplicationContext(), R.drawable.vibration4);
                break;
            default:
                icon = ContextCompat.getDrawable(MainApplication.getInstance().getApplicationContext(), R.drawable.vibration0);
                break;
        }

        holder.vibrationButton.setImageDrawable(icon);
        if (save) {
            app.setVibrationIndex(index);
            updateApp(app);
        }
    }

    @Override
    public int getItemCount() {
        return mApps.size();
    }

    /**
     * Looks up the row's child views once per inflated layout, so binding does not search the view
     * tree again. view is the row root whose background shows the color.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView appIcon;
        public TextView appName;
        public ImageButton vibrationButton;
        public SwitchCompat enableSwitch;

        public ViewHolder(final View view) {
            super(view);
            this.view = view;
            appName = view.findViewById(R.id.app_name);
            appIcon = (ImageView) view.findViewById(R.id.app_icon);
            vibrationButton = view.findViewById(R.id.vibration_button);
            enableSwitch = view.findViewById(R.id.enable_switch);
        }

    }
}
