/*
 * One tutorial page: it inflates its layout and shows the unlatch animation in gif_view. The
 * animation is loaded by Glide with centre cropping and a tenth-size thumbnail as a placeholder.
 * The visibility hooks are empty because the page runs nothing that needs pausing.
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
public class SeparateFragment extends BaseFragment {

    /**
     * Kept public and argument-free so the system can recreate the fragment after a configuration
     * change or process restart.
     */
    public SeparateFragment() {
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
        return inflater.inflate(R.layout.fragment_separate, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView imageView = (ImageView) view.findViewById(R.id.gif_view);
        // Tied to this fragment's lifecycle, so the request stops when the fragment's view goes
        // away.
        GlideApp.with(this)
                .load(R.raw.unlatch)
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
