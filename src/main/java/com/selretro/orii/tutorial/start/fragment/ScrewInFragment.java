/*
 * One tutorial page: it inflates its layout and loads the screw animation into gif_view through
 * Glide. The image is centre-cropped, with a tenth-size thumbnail shown while the full animation
 * loads. Its visibility hooks do nothing, since the page has nothing to start or stop.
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

/**
 * A simple {@link Fragment} subclass.
 */
public class ScrewInFragment extends BaseFragment {

    /**
     * Android recreates fragments through a public no-argument constructor, so it must stay even
     * though it is empty.
     */
    public ScrewInFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_screw_in, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView imageView = (ImageView) view.findViewById(R.id.gif_view);
        // with(this) ties the load to this fragment's lifecycle, so Glide pauses or cancels it
        // along with the fragment.
        GlideApp.with(this)
                .load(R.raw.screw)
                .centerCrop()
                .thumbnail(0.1f)
                .into(imageView);
    }

    @Override
    protected void onVisible() {

    }

    @Override
    protected void onInvisible() {

    }
}
