/*
 * Hosts the main screen: a navigation drawer that swaps fragments into a content frame, and a
 * drawer header that shows the signed-in user's email, the device battery level and the firmware
 * version. It registers itself with BleManager and ConnectionManager in onCreate and unregisters
 * in onDestroy. Device data and connection changes arrive through those callbacks and are applied
 * on the UI thread. Logout and failed token checks clear the session, return to LoginActivity and
 * finish this activity. Fragment changes are skipped while the activity is paused.
 */
package com.selretro.orii.main;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.selretro.orii.R;
import com.selretro.orii.api.API;
import com.selretro.orii.auth.Authorizable;
import com.selretro.orii.auth.LoginActivity;
import com.selretro.orii.main.fragment.BaseFragment;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.manager.BleManager;
import com.selretro.orii.manager.ConnectionManager;
import com.selretro.orii.model.User;

public class MainActivity extends AppCompatActivity
                            implements NavigationView.OnNavigationItemSelectedListener,
                                    BaseFragment.OnFragmentInteractionListener,
                                    BleManager.Callback,
                                    ConnectionManager.Callback,
                                    Authorizable {

    private static final String TAG = "MainActivity";

    TextView emailTextView;
    NavigationView navigationView;

    ImageView batteryLevelImageView;

    TextView firmwareVersionTextView;
    TextView appVersionTextView;

    /**
     * Set in onPause and cleared in onResume. selectFragment returns early while it is true,
     * because committing a fragment transaction after the activity's state is saved throws an
     * exception.
     */
    private boolean mPaused;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);


        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);

        emailTextView = (TextView) headerView.findViewById(R.id.email_label);

        AppManager appManager = AppManager.getInstance();
        Log.d(TAG, "Current user: " + appManager.getCurrentUser());
        // With no signed-in user the email label is left blank.
        if (appManager.getCurrentUser() != null) {
            emailTextView.setText(appManager.getCurrentUser().getEmail());
        } else {
            emailTextView.setText("");
        }

        batteryLevelImageView = (ImageView) headerView.findViewById(R.id.battery_level);

        firmwareVersionTextView = (TextView) findViewById(R.id.firmware_version);

        appVersionTextView = (TextView) findViewById(R.id.app_version);
        // If the package info lookup fails, the stack trace is printed and the label keeps its
        // layout text.
        try {
            String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            appVersionTextView.setText(String.format(getString(R.string.app_version_label), versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Both device fields stay hidden until a connection or data callback shows them.
        batteryLevelImageView.setVisibility(View.GONE);
        firmwareVersionTextView.setVisibility(View.GONE);

        BleManager bleManager = BleManager.getInstance();
        // Paired with removeCallback in onDestroy.
        bleManager.addCallback(this);

        ConnectionManager connectionManager = ConnectionManager.getInstance();
        connectionManager.addCallback(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Opens the connection screen at start. This runs before onResume, while mPaused still
        // holds its default false, so the selection goes through.
        selectFragment(R.id.nav_connection);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and leaves the activity only otherwise.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Every item except logout maps straight to a fragment id.
        if (id != R.id.nav_logout) {
            selectFragment(id);
        } else {
            final AppManager appManager = AppManager.getInstance();
            final User currentUser = appManager.getCurrentUser();

            // The screen changes only when the server confirms logout; on error the user stays
            // signed in and sees a toast.
            API.logout(currentUser.getId(), currentUser.getToken(), new API.ResponseListener() {
                @Override
                public void onSuccess(JsonObject data) {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    // CLEAR_TOP removes activities above an existing login screen, and finish
                    // drops this one, so back does not return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onError(String errorMessage) {
                    switch (errorMessage) {
                        default:
                            break;
                    }

                    // Posted with runOnUiThread so the toast works whichever thread calls onError.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, R.string.connection_fail, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as selected.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
    }

    /**
     * Replaces the content frame with the fragment for a menu id and marks that item as checked,
     * which keeps the drawer in sync when this is called from code rather than from a tap.
     */
    public void selectFragment(final int id) {
        if (mPaused) {
            return;
        }

        BaseFragment fragment = BaseFragment.newInstance(id);
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigationView.setCheckedItem(id);
            }
        });
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        // Checks the session. No user, or a token the server reports as invalid, leads to
        // disconnecting the device, clearing the user and opening the login screen. A failed
        // request changes nothing.
        AppManager appManager = AppManager.getInstance();
        final User currentUser = appManager.getCurrentUser();
        if (currentUser != null) {
            API.checkToken(currentUser.getId(), currentUser.getToken(), new API.ResponseListener() {
                @Override
                public void onSuccess(JsonObject data) {
                    // Expects a boolean token_valid field in the response.
                    boolean tokenValid = data.get("token_valid").getAsBoolean();
                    if (!tokenValid) {
                        ConnectionManager.getInstance().disconnect();
                        AppManager.getInstance().setCurrentUser(null);

                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }

                @Override
                public void onError(String errorMessage) {

                }
            });
        } else {
            ConnectionManager.getInstance().disconnect();
            AppManager.getInstance().setCurrentUser(null);

            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ConnectionManager.getInstance().removeCallback(this);
        // Undoes the registrations made in onCreate.
        BleManager.getInstance().removeCallback(this);
    }

    @Override
    public void onDataReceived(Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "com.selretro.orii.ACTION_FIRMWARE_VERSION":
                // This is -1 when the extra is missing, and that value is still shown as the
                // version.
                final int versionCode = intent.getIntExtra("com.selretro.orii.EXTRA_DATA", -1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        firmwareVersionTextView.setVisibility(View.VISIBLE);
                        firmwareVersionTextView.setText(String.format(getString(R.string.firmware_version_label), versionCode));
                    }
                });
                break;
            case "com.selretro.orii.ACTION_BATTERY_LEVEL":
                int batteryLevel = intent.getIntExtra("com.selretro.orii.EXTRA_DATA", -1);
                // -1 means no level was sent, so the icon is left as it is.
                if (batteryLevel == -1) {
                    return;
                }

                // Levels 0 to 5 each have an icon; any other value hides the icon.
                final Drawable drawable;
                switch (batteryLevel) {
                    case 0:
                        drawable = ContextCompat.getDrawable(this, R.drawable.battery00);
                        break;
                    case 1:
                        drawable = ContextCompat.getDrawable(this, R.drawable.battery01);
                        break;
                    case 2:
                        drawable = ContextCompat.getDrawable(this, R.drawable.battery02);
                        break;
                    case 3:
                        drawable = ContextCompat.getDrawable(this, R.drawable.battery03);
                        break;
                    case 4:
                        drawable = ContextCompat.getDrawable(this, R.drawable.battery04);
                        break;
                    case 5:
                        drawable = ContextCompat.getDrawable(this, R.drawable.battery05);
                        break;
                    default:
                        drawable = null;
                }

                // The drawable is loaded here, but the view is changed on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (drawable != null) {
                            batteryLevelImageView.setVisibility(View.VISIBLE);
                            batteryLevelImageView.setImageDrawable(drawable);
                        } else {
                            batteryLevelImageView.setVisibility(View.GONE);
                        }
                    }
                });

                break;
            default:
                break;
        }
    }

    @Override
    public void onConnectionStateChange(int connectionState) {
        // Disconnected hides the device details. Connected shows a loading text until the firmware
        // version arrives. Other states change nothing.
        switch (connectionState) {
            case BluetoothProfile.STATE_DISCONNECTED:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        batteryLevelImageView.setVisibility(View.GONE);
                        firmwareVersionTextView.setVisibility(View.GONE);
                    }
                });
                break;
            case BluetoothProfile.STATE_CONNECTED:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        firmwareVersionTextView.setVisibility(View.VISIBLE);
                        firmwareVersionTextView.setText(R.string.ble_firmware_version_loading);
                    }
                });
                break;
            default:
                break;
        }
    }
}
