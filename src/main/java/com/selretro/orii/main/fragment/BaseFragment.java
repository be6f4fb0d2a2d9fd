package com.selretro.orii.main.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;

import com.selretro.orii.R;

/**
 * Base of the drawer screens. Each time a screen is shown it tells the host, which checks the
 * session.
 */
public class BaseFragment extends Fragment {

    /**
     * Maps a drawer item id to its screen; other ids give null.
     */
    public static BaseFragment newInstance(int id) {
        BaseFragment fragment = null;
        if (id == R.id.nav_connection) {
            fragment = new ConnectionFragment();
        } else if (id == R.id.nav_applications) {
            fragment = new NotificationsFragment();
        } else if (id == R.id.nav_contacts) {
            fragment = new ContactsFragment();
        } else if (id == R.id.nav_settings) {
            fragment = new SettingsFragment();
        }
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity instanceof OnFragmentInteractionListener) {
            ((OnFragmentInteractionListener) activity).onFragmentInteraction(null);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
