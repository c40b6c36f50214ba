/*
 * Hosts two picker pages in a ViewPager whose tabs are a RadioGroup kept in step both ways: a
 * swipe checks the matching radio button, and a checked button moves the pager. OK commits through
 * DataRepository.copyBakToRingEditList and finishes. The back label and the back key both go
 * through onBackPressed, which resets the picks from the working list before closing.
 */
package com.bralavia.clock.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.torvidor.clock.R;
import com.bralavia.clock.datastore.DataRepository;
import com.bralavia.clock.fragment.LocalRingsFragment;
import com.bralavia.clock.fragment.OnlineRingsFragment;

/**
 * Local and online ring pickers in two tabs. The pickers add to DataRepository's backup list;
 * OK copies it into the working list, back leaves the working list as it was.
 */
public class MusicAlbumActivity extends FragmentActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    private RadioGroup mTabs;
    private ViewPager mViewPager;
    private Fragment[] mPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_album);

        // The fragments are built once here, and the adapter hands out these same instances by
        // position; index 0 is local and 1 is online, which both listeners below rely on.
        mPages = new Fragment[]{new LocalRingsFragment(this), new OnlineRingsFragment(this)};
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mPages[position];
            }

            @Override
            public int getCount() {
                return mPages.length;
            }
        });
        // The listener reads mTabs only when it runs, not when it is registered, so assigning the
        // field further down is enough.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Checking the button fires onCheckedChanged, which then asks the pager for the
                // page it already shows.
                mTabs.check(position == 0 ? R.id.btn_tab_local_ring : R.id.btn_tv_tab_online_ring);
            }
        });

        mTabs = (RadioGroup) findViewById(R.id.rg_tabs);
        // Checked before the listener is attached, so this first check does not call
        // onCheckedChanged.
        mTabs.check(R.id.btn_tab_local_ring);
        mTabs.setOnCheckedChangeListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the local tab maps to page 1, including -1 when the group is cleared.
        mViewPager.setCurrentItem(checkedId == R.id.btn_tab_local_ring ? 0 : 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_ok:
            DataRepository.copyBakToRingEditList();
            finish();
            break;
        case R.id.tv_back:
            onBackPressed();
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // The picks go back to what the working list holds.
        DataRepository.setCurrentRingEditList(DataRepository.getCurrentRingEditList());
        super.onBackPressed();
    }
}
