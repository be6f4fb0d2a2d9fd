/*
 * Lists the apps that AppManager reports as available in a vertical RecyclerView, with a fixed gap
 * between rows. The list is built once, in onViewCreated, from getAvailableApps, and the
 * fragment's title is set in onCreate. Nothing updates the adapter after it is created.
 */
package com.selretro.orii.main.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selretro.orii.R;
import com.selretro.orii.main.NotificationRecyclerViewAdapter;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.model.App;

import java.util.List;

public class NotificationsFragment extends BaseFragment {

    public NotificationsFragment() {
        super();
    }

    private final String TAG = "NotificationsFragment";

    private RecyclerView mRecyclerView;
    private NotificationRecyclerViewAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(getString(R.string.title_fragment_notifications));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.application_recycler_view);

        final int itemOffset = getResources().getDimensionPixelSize(R.dimen.recycler_view_decoration);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every row except the last gets a bottom gap of itemOffset pixels, so the gap
                // appears only between rows.
                if (parent.getChildAdapterPosition(view) != state.getItemCount() - 1) {
                    outRect.set(0, 0, 0, itemOffset);
                }
            }
        });

        // Both branches create the same vertical layout manager. On M and later they pass
        // getContext(), and before that they pass the activity.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            mLayoutManager = new LinearLayoutManager(getContext());
        } else {
            mLayoutManager = new LinearLayoutManager(getActivity());
        }
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter keeps this list as given, so later changes in AppManager show only after the
        // view is recreated.
        List<App> apps = AppManager.getInstance().getAvailableApps();

        mAdapter = new NotificationRecyclerViewAdapter(apps);
        mRecyclerView.setAdapter(mAdapter);

    }
}
