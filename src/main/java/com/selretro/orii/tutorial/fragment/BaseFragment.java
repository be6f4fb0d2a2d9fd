package com.selretro.orii.tutorial.fragment;

import android.support.v4.app.Fragment;

/**
 * A tutorial page. The FragmentPagerAdapter marks the shown page through setUserVisibleHint, which
 * this class turns into onVisible and onInvisible calls once the page is resumed.
 */
public abstract class BaseFragment extends Fragment {

    protected abstract void onVisible();

    protected abstract void onInvisible();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before the page is resumed, onResume reports it instead.
        if (isResumed()) {
            if (isVisibleToUser) {
                onVisible();
            } else {
                onInvisible();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            onVisible();
        }
    }
}
