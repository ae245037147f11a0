/*
 * Runs the offline-map screen as a two-page pager. Page 0 holds the downloaded-maps fragment and
 * page 1 the all-maps fragment, and page 1 opens first. Clicks on a tab go to the presenter, which
 * calls back switch2AllMap or switch2DownloadMap. Swipes arrive through onPageSelected. Each path
 * restyles the pair of tabs and logs a statistics event. The back key first goes to the all-maps
 * fragment when page 1 shows, and a badge shows the count of map updates.
 */
package com.solvador.map.downloader;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.solvador.map.R;
import com.solvador.map.base.BaseActivity;
import com.solvador.map.user.presenter.OffLineMapPresenterImpl;
import com.solvador.map.user.view.OffLineMapView;
import com.solvador.map.util.statistics.Statistics;
import com.solvador.map.widget.ScrollableViewPager;
import com.ralvalor.lib.maps.base.BaseFragment;

/**
 * 离线地图页面
 *
 */
public class OfflineMapActivity extends BaseActivity implements OffLineMapView, View.OnClickListener {

    private Toolbar toolbar;
    /**
     * These fields are package-visible because the generated injector assigns them directly rather
     * than through reflection.
     */
    @InjectView(R.id.alreadyDownMap)
    TextView downloadMap;
    @InjectView(R.id.allMap)
    TextView allMap;
    @InjectView(R.id.dotFlag)
    TextView redFlag;
    @InjectView(R.id.frame_content)
    ScrollableViewPager viewPager;
    AllMapAdapter mapAdapter;
    private OffLineMapPresenterImpl mapPresenter;
    private AllMapFragment allMapFragment;
    public static final String EXTRA_AUTO_DOWNLOAD = "auto-download";
    public static final String EXTRA_COUNTRY = "download_countryId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_off_line_map);
        setStatusBarTranslucent(true);
        // Injection must come before any use of viewPager, allMap or downloadMap, which stay null
        // until it runs.
        ButterKnife.inject(this);
        toolbar = setupActionBar(true);
        setTitle("");
        mapAdapter = new AllMapAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mapAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Position 1 is the all-maps page, and every other position styles the downloaded
                // tab as selected.
                switchTabStyle(position == 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The listener is added first, and then the screen starts on the all-maps page.
        viewPager.setCurrentItem(1);
        mapPresenter = new OffLineMapPresenterImpl(this);
        allMap.setOnClickListener(this);
        downloadMap.setOnClickListener(this);
    }

    @Override
    public void switch2AllMap() {
        switchTabStyle(true);
        // The second argument asks the pager for a smooth scroll to the page.
        viewPager.setCurrentItem(1, true);
    }

    @Override
    public void switch2DownloadMap() {
        switchTabStyle(false);
        viewPager.setCurrentItem(0, true);
    }

    /**
     * The selected tab gets the white ring with green text, and the other tab gets the
     * tab-background ring with white text. Each call logs one statistics event for the tab it
     * selects.
     */
    void switchTabStyle(boolean allMapSelected) {
        if (allMapSelected) {
            allMap.setBackgroundResource(R.drawable.ring_2dip_white);
            allMap.setTextColor(getResources().getColor(R.color.bg_green_16_166_104));
            downloadMap.setBackgroundResource(R.drawable.ring_5dip_tab_bg_color);
            downloadMap.setTextColor(Color.WHITE);
            Statistics.onEvent(Statistics.EventMap_All);
        } else {
            downloadMap.setBackgroundResource(R.drawable.ring_2dip_white);
            downloadMap.setTextColor(getResources().getColor(R.color.bg_green_16_166_104));
            allMap.setBackgroundResource(R.drawable.ring_5dip_tab_bg_color);
            allMap.setTextColor(Color.WHITE);
            Statistics.onEvent(Statistics.EventMap_Loaded);
        }

    }

    void hideToolbar(boolean hide) {
        toolbar.setVisibility(hide ? View.GONE : View.VISIBLE);

    }

    void scrollable(boolean scrollable) {
        viewPager.setScrollable(scrollable);
    }

    @Override
    public void onBackPressed() {

        // On page 1 with the fragment created, that fragment handles back first. If it returns
        // true, the activity stays open. In every other case the cancel event is logged and normal
        // back handling runs.
        if (viewPager.getCurrentItem() != 1 || allMapFragment == null || !allMapFragment.onBackPress()) {
            Statistics.onEvent(Statistics.EventMap_Cancel);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onHomeAsBack() {
        Statistics.onEvent(Statistics.EventMap_Cancel);
        return super.onHomeAsBack();
    }

    /**
     * For example, a count of 3 shows "3" on the badge, and a count of 0 or below hides it.
     */
    public void setMapUpdateCount(int updateCount) {
        if (updateCount > 0) {
            redFlag.setText(String.valueOf(updateCount));
            redFlag.setVisibility(View.VISIBLE);
        } else {
            redFlag.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // Tab clicks do not move the pager here, because the presenter decides and calls back into
        // switch2AllMap or switch2DownloadMap.
        switch (v.getId()) {
            case R.id.alreadyDownMap:
                mapPresenter.switchFragment(R.id.alreadyDownMap);
                break;

            case R.id.allMap:
                mapPresenter.switchFragment(R.id.allMap);
                break;
        }
    }

    class AllMapAdapter extends FragmentPagerAdapter {

        public AllMapAdapter(FragmentManager fm) {

            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            if (position == 0) {
                fragment = new DownloadMapFragment();
            } else if (position == 1) {
                // The adapter keeps this instance so onBackPressed can reach it. It is set only
                // when the adapter creates page 1, and positions other than 0 and 1 return null.
                allMapFragment = new AllMapFragment();
                fragment = allMapFragment;
            }
            return fragment;
        }


        @Override
        public int getCount() {

            // The count is fixed at two, which matches the two positions that getItem handles.
            return 2;
        }

    }


}
