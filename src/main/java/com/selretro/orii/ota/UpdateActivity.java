/*
 * Runs a firmware update as a five-page pager, with one fragment per page. Selecting a page starts
 * that page's step in its fragment, and the fragments move the pager on by calling
 * setViewPagerItem. When the transfer page (3) is selected, the activity registers with
 * UpgradeManager. It then forwards progress to that page, switches to page 4 near the end, and
 * reports completion to page 4. A screen opened while UpgradeManager reports an update in progress
 * skips straight to page 3 or 4.
 */
package com.selretro.orii.ota;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.selretro.orii.R;
import com.selretro.orii.manager.UpgradeManager;
import com.selretro.orii.ota.fragment.CheckBatteryLevelFragment;
import com.selretro.orii.ota.fragment.DownloadFirmwareFragment;
import com.selretro.orii.ota.fragment.ImportantInfoFragment;
import com.selretro.orii.ota.fragment.RewriteFragment;
import com.selretro.orii.ota.fragment.TransferFragment;

public class UpdateActivity extends AppCompatActivity implements UpgradeManager.OnUpgradeProgressChangedListener {
    private static final String TAG = "UpdateActivity";
    /**
     * The {@link FragmentPagerAdapter} that provides and caches the
     * fragment for each step of the update.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private NonSwipeableViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // Create the adapter that will return a fragment for each of the five
        // update steps.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (NonSwipeableViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Fires whenever the shown page changes, including changes made through setViewPagerItem,
        // so each step starts when the previous one moves the pager forward. Page 0 has no action.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "Current Position: " + position);
                if (position == 1) {
                    // Each branch casts to the class that getItem creates for that position, so
                    // the two switches must keep the same position-to-class mapping or this cast
                    // throws.
                    DownloadFirmwareFragment fragment = (DownloadFirmwareFragment) mSectionsPagerAdapter.getItem(position);
                    fragment.startDownloadFirmware();
                }
                else if (position == 2) {
                    CheckBatteryLevelFragment fragment = (CheckBatteryLevelFragment) mSectionsPagerAdapter.getItem(position);
                    fragment.checkBatteryLevel();
                }
                else if (position == 3) {
                    // Registered here rather than in onCreate, so progress callbacks begin only
                    // once the transfer step is reached; onDestroy removes it.
                    UpgradeManager.getInstance().addListener(UpdateActivity.this);
                    // An update that is already running, such as after the screen was recreated
                    // mid-transfer, is continued instead of started a second time.
                    if (UpgradeManager.getInstance().isUpdating()) {
                        TransferFragment fragment = (TransferFragment) mSectionsPagerAdapter.getItem(position);
                        fragment.continueUpdateProcess();
                    } else {
                        TransferFragment fragment = (TransferFragment) mSectionsPagerAdapter.getItem(position);
                        fragment.startUpdateProcess();
                    }
                }
                else if (position == 4) {
                    RewriteFragment fragment = (RewriteFragment) mSectionsPagerAdapter.getItem(position);
                    fragment.startRewrite();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Runs after the page listener is attached, because setViewPagerItem relies on
        // onPageSelected to start the step and, for page 3, to register for progress. A running
        // rewrite goes to page 4; any other running update goes to page 3.
        if (UpgradeManager.getInstance().isUpdating()) {
            if (UpgradeManager.getInstance().isRewriting()) {
                setViewPagerItem(4);
            } else {
                setViewPagerItem(3);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Added when the transfer page was selected; a recreated screen adds its new instance.
        UpgradeManager.getInstance().removeListener(this);
    }

    public void setViewPagerItem(int i) {
        mViewPager.setCurrentItem(i);
    }

    @Override
    public void onUpgradeStarted() {

    }

    @Override
    public void onUpgradeFinished() {
        // Completion reaches the rewrite page only while it is the shown page.
        if (mViewPager.getCurrentItem() == 4) {
            RewriteFragment fragment = (RewriteFragment) mSectionsPagerAdapter.getItem(4);
            fragment.setUpgradeFinished();
        }
    }

    @Override
    public void onProgressChanged(int progress, String timeRemain) {
        // Progress is shown only while page 3 is current. Below 99 it is forwarded, so 42 sets the
        // bar to 42%. At 99 or more the pager moves to page 4, whose selection starts the rewrite
        // countdown.
        if (mViewPager.getCurrentItem() == 3) {
            if (progress < 99) {
                TransferFragment fragment = (TransferFragment) mSectionsPagerAdapter.getItem(3);
                fragment.updateProgressUI(progress, timeRemain);
            } else {
                setViewPagerItem(4);
            }
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * One slot per page, indexed by position; its length is the page count reported by
         * getCount. Slots are filled lazily by getItem and kept for the adapter's lifetime.
         */
        Fragment[] fragments = new Fragment[5];

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A recreated activity gets the pages back from the fragment manager, under the tags
            // FragmentPagerAdapter gives them; those are the fragments the pager shows.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
            // Lookup order: an instance already cached, then one the fragment manager restored,
            // then a new one.
            if (fragments[position] != null) {
                fragment = fragments[position];
            } else if (fragment == null) {
                switch(position) {
                    case 0:
                        fragment = new ImportantInfoFragment();
                        break;
                    case 1:
                        fragment = new DownloadFirmwareFragment();
                        Bundle args = new Bundle();
                        // The firmware URL is taken from the launching intent's extra and handed
                        // on under the same key that DownloadFirmwareFragment reads.
                        args.putString("update_file_url", getIntent().getStringExtra("update_file_url"));
                        fragment.setArguments(args);
                        break;
                    case 2:
                        fragment = new CheckBatteryLevelFragment();
                        break;
                    case 3:
                        fragment = new TransferFragment();
                        break;
                    case 4:
                        fragment = new RewriteFragment();
                        break;
                    default:
                        break;
                }
            }
            // Caching makes later calls, including the activity's direct calls, return this same
            // instance.
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 5 total pages.
            return fragments.length;
        }
    }
}
