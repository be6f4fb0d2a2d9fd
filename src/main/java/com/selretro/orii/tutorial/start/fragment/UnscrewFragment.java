/*
 * Shows the first page of the start tutorial, which is an animated image from a raw resource
 * loaded through Glide. Once the page's view exists, it tells the hosting activity to show its
 * pager. Inflation happens in onCreateView, and the image load and the activity call happen in
 * onViewCreated, so both run again whenever the view is rebuilt.
 */
package com.selretro.orii.tutorial.start.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selretro.orii.GlideApp;
import com.selretro.orii.R;
import com.selretro.orii.tutorial.fragment.BaseFragment;
import com.selretro.orii.tutorial.start.StartTutorialActivity;

/**
 * Page 0 of the start tutorial. Once its view exists it makes the activity's pager visible.
 */
public class UnscrewFragment extends BaseFragment {

    public UnscrewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the returned view to the container itself;
        // attaching it here would add it twice.
        return inflater.inflate(R.layout.fragment_unscrew, container, false);
    }

    /**
     * Runs after onCreateView has returned the view. The cast in its last step requires
     * StartTutorialActivity as the host; any other host throws ClassCastException.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // centerCrop fills the view and cuts off the overflow, and thumbnail(0.1f) first shows a
        // tenth-size copy until the full image is decoded.
        ImageView imageView = (ImageView) view.findViewById(R.id.gif_view);
        GlideApp.with(this)
                .load(R.raw.unscrew)
                .centerCrop()
                .thumbnail(0.1f)
                .into(imageView);

        ((StartTutorialActivity) getActivity()).showViewPager();
    }

    /**
     * BaseFragment calls this when the pager shows the page while it is resumed, or from onResume;
     * here it does nothing.
     */
    @Override
    protected void onVisible() {

    }

    @Override
    protected void onInvisible() {

    }
}
