package com.selretro.orii.ota.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selretro.orii.R;
import com.selretro.orii.ota.UpdateActivity;

/**
 * Page 0 of the update: what the update does, and that the ring must stay close and charged.
 * The button moves on to the download page.
 */
public class ImportantInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_important_info, container, false);

        Button nextButton = (Button) v.findViewById(R.id.important_info_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UpdateActivity) getActivity()).setViewPagerItem(1);
            }
        });
        return v;
    }
}
