/*
 * One tutorial page: it inflates its layout, shows a tips text with HTML formatting, and loads the
 * snug-fit animation into gif_view through Glide. The animation is centre-cropped with a
 * tenth-size thumbnail shown first. The visibility hooks are empty.
 */
package com.selretro.orii.tutorial.start.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selretro.orii.GlideApp;
import com.selretro.orii.R;
import com.selretro.orii.tutorial.fragment.BaseFragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class SnugFitFragment extends BaseFragment {

    /**
     * The system recreates fragments through this public no-argument constructor, so it must stay.
     */
    public SnugFitFragment() {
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
        return inflater.inflate(R.layout.fragment_snug_fit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView textView = (TextView) view.findViewById(R.id.tips_text_view);
        // Html.fromHtml turns the markup in the string resource into styled text, so tags in the
        // resource show as formatting rather than as literal characters.
        textView.setText(Html.fromHtml(getString(R.string.tutorial_snug_fit_text)));

        ImageView imageView = (ImageView) view.findViewById(R.id.gif_view);
        // Loaded against this fragment, so Glide stops the request along with the fragment's
        // lifecycle.
        GlideApp.with(this)
                .load(R.raw.snug_fit)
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
