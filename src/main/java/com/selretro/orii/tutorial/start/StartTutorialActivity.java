/*
 * Shows a five-page setup tutorial in a ViewPager whose pages are created on demand by
 * SectionsPagerAdapter. The pager starts invisible and appears only when the public showViewPager
 * is called. A page indicator tracks the selected page. On the last page the indicator is swapped
 * for a done button, which opens OriiUseActivity and finishes this activity. Glide's memory cache
 * is cleared when the activity is destroyed.
 */
package com.selretro.orii.tutorial.start;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.selretro.orii.GlideApp;
import com.selretro.orii.R;
import com.selretro.orii.tutorial.fragment.BaseFragment;
import com.selretro.orii.tutorial.start.fragment.HearingOriiFragment;
import com.selretro.orii.tutorial.start.fragment.ScrewInFragment;
import com.selretro.orii.tutorial.start.fragment.SeparateFragment;
import com.selretro.orii.tutorial.start.fragment.SnugFitFragment;
import com.selretro.orii.tutorial.start.fragment.UnscrewFragment;
import com.selretro.orii.tutorial.use.OriiUseActivity;
import com.rd.PageIndicatorView;

public class StartTutorialActivity extends AppCompatActivity implements View.OnClickListener {
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private PageIndicatorView mPageIndicatorView;
    private int previousPosition = 0;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start_tutorial);

        mPageIndicatorView = (PageIndicatorView) findViewById(R.id.pageIndicatorView);
        mViewPager = (ViewPager) findViewById(R.id.container);
        // The pages stay hidden until showViewPager makes them visible.
        mViewPager.setVisibility(View.INVISIBLE);
        // The listener refers to doneButton, which is assigned further down. This works because a
        // page is only selected after onCreate returns and the user swipes.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mPageIndicatorView.setSelection(position);

                previousPosition = position;
                // getCount() is 5, so position 4, the hearing page, counts as the last one. There
                // the done button replaces the indicator, and swiping back reverses the swap.
                if (position == mSectionsPagerAdapter.getCount() - 1) {
                    doneButton.setVisibility(View.VISIBLE);
                    mPageIndicatorView.setVisibility(View.INVISIBLE);
                } else {
                    doneButton.setVisibility(View.INVISIBLE);
                    mPageIndicatorView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // The indicator gets one dot per adapter page, with the first selected to match the
        // pager's starting page.
        mPageIndicatorView.setCount(mSectionsPagerAdapter.getCount());
        mPageIndicatorView.setSelection(0);

        doneButton = (Button) findViewById(R.id.done_button);
        // Hidden at start because page 0 is never the last page while the count is above one.
        doneButton.setVisibility(View.INVISIBLE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tutorial is finished, so this activity closes and Back from OriiUseActivity
                // does not return to the pages.
                Intent intent = new Intent(StartTutorialActivity.this, OriiUseActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Public so code outside this class can reveal the pager; nothing in this class calls it.
     */
    public void showViewPager() {
        mViewPager.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases Glide's in-memory cache, which holds decoded GIF frames from the pages, when
        // the tutorial closes.
        GlideApp.get(this).clearMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private Fragment[] fragments = new Fragment[getCount()];
        private static final String TAG = "SectionsPagerAdapter";

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for the
         * position yet. Each call builds a new page: 0 unscrew, 1 separate, 2 snug fit, 3 screw
         * in, 4 hearing. Any other position returns null.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            BaseFragment baseFragment;
            switch (position) {
                case 0:
                    baseFragment = new UnscrewFragment();
                    break;
                case 1:
                    baseFragment = new SeparateFragment();
                    break;
                case 2:
                    baseFragment = new SnugFitFragment();
                    break;
                case 3:
                    baseFragment = new ScrewInFragment();
                    break;
                case 4:
                    baseFragment = new HearingOriiFragment();
                    break;
                default:
                    baseFragment = null;
            }
            return baseFragment;
        }

        @Override
        public int getCount() {
            // This must match the cases in getItem; the indicator count and the last-page check
            // both read it.
            return 5;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }
}
