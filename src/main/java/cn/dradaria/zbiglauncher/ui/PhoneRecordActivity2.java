/*
 * Hosts a two-page ViewPager with dial and record tabs, drawn in a text-size theme taken from a
 * stored preference. mCurrentTabIndex is shared by tab clicks, page swipes and onResume, and
 * whichever sets it last decides the page and which tab is red. An indicator view follows the
 * pager: onPageScrolled and onResume compute its x position from the display width. If the stored
 * theme differs from the one used at creation, onResume restarts the activity through reload.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.util.Log;
import cn.dradaria.zbiglauncher.util.SharedFileUtil;

import java.util.ArrayList;
import java.util.List;

public class PhoneRecordActivity2 extends FragmentActivity{
    /**
     * Page positions in the pager; NUM_ITEMS is also the number of equal slices the screen width
     * is cut into.
     */
    private static final int DIAL_FRAGMENT = 0;
    private static final int RECORD_FRAGMENT = 1;
    private static final int NUM_ITEMS = 2;

    private CustomPagerAdapter mAdapter;

    private ViewPager mViewPager;

    private TextView mDialTab;

    private TextView mRecordTab;

    private List<View> mViewList;

    private LayoutOnClickListener mClickListener;

    /**
     * Page to show, restored in onResume; starts on the dial page.
     */
    private int mCurrentTabIndex = DIAL_FRAGMENT;

    private ZTabIndicator mTabIndicator;

    /**
     * Theme resource id in use, compared in onResume with the stored preference to detect a
     * change.
     */
    private int mDefaultFontSizeTheme;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start reads the preference, while a re-creation reuses the saved id so the theme
        // does not switch mid-session.
        if (null == savedInstanceState) {
            mDefaultFontSizeTheme = SharedFileUtil.getIntValue(
                    PhoneRecordActivity2.this, "font_size_theme",
                    R.style.normalTextSizeTheme);
        } else {
            mDefaultFontSizeTheme = savedInstanceState.getInt("fontTheme");
        }
        // 0 arises when the bundle lacks the key, since getInt defaults to 0, or when the
        // preference holds 0; both fall back to the normal theme.
        if (0 == mDefaultFontSizeTheme) {
            mDefaultFontSizeTheme = R.style.normalTextSizeTheme;
        }
        // The theme must be set before setContentView so the inflated views take its text sizes.
        setTheme(mDefaultFontSizeTheme);
        setContentView(R.layout.item_phone_record_layout);
        initView();
    }

    private void initView() {
        mDialTab = (TextView)findViewById(R.id.dial_tab);
        mRecordTab = (TextView)findViewById(R.id.record_tab);
        mTabIndicator = (ZTabIndicator)findViewById(R.id.tab_indicator);
        // The dial tab starts red, matching the default page.
        mDialTab.setTextColor(getResources().getColor(R.color.red));
        mRecordTab.setTextColor(getResources().getColor(R.color.black));
        mClickListener = new LayoutOnClickListener();
        mViewPager = (ViewPager)findViewById(R.id.tabpager);
        mAdapter = new CustomPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewList = new ArrayList<View>();
        mViewList.add( mDialTab);
        mViewList.add(mRecordTab);
        mRecordTab.setOnClickListener(mClickListener);
        mDialTab.setOnClickListener(mClickListener);
        mViewPager.setCurrentItem(mCurrentTabIndex, true);
        // Registered before the page is chosen, so opening on the record page colours its tab.
        mViewPager.setOnPageChangeListener(new PhoneOnPageChangeListener());
        Intent intent = getIntent();
        String action = intent.getAction();
        // Action "0086" opens the record page; a null or any other action opens the dial page.
        if (null != action && intent.getAction().equals("0086")) {
            mCurrentTabIndex = RECORD_FRAGMENT;
            mViewPager.setCurrentItem(mCurrentTabIndex, true);
        } else {
        	Log.e("PhoneRecord", "DIAL_FRAGMENT");
            mCurrentTabIndex = DIAL_FRAGMENT;
            mViewPager.setCurrentItem(mCurrentTabIndex, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int currentTheme = SharedFileUtil.getIntValue(
                PhoneRecordActivity2.this, "font_size_theme",
                R.style.normalTextSizeTheme);
        // The theme changed while the activity was in the background, so it is restarted; the rest
        // of this method still runs on the finishing instance.
        if (mDefaultFontSizeTheme != currentTheme) {
            reload();
        }
        mAdapter.notifyDataSetChanged();
        WindowManager wm = getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        mViewPager.setCurrentItem(mCurrentTabIndex, true);
        // Example: width 1080 puts the indicator at 270 for index 0 (centre of the left half) and
        // at 810 for index 1.
        int startX = (int) (width * (0.25f + mCurrentTabIndex * 0.5f));
        mTabIndicator.setStartX(startX);
        mTabIndicator.postInvalidate();

    }

    /**
     * Restarts with the same intent, so an "0086" action still opens the record page; transitions
     * are suppressed around both finish and startActivity.
     */
    public void reload() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    private final class CustomPagerAdapter extends FragmentPagerAdapter{

        public CustomPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case DIAL_FRAGMENT:
                    fragment = new DialFragement(PhoneRecordActivity2.this);
                    break;
                case RECORD_FRAGMENT:
                    fragment = new RecordFragment(PhoneRecordActivity2.this);
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate when the activity is re-created.
        outState.putInt("fontTheme", mDefaultFontSizeTheme);
        getSupportFragmentManager().beginTransaction().commitAllowingStateLoss();
        super.onSaveInstanceState(outState);
    }

    private final class LayoutOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.dial_tab:
                    mCurrentTabIndex = DIAL_FRAGMENT;
                    mDialTab.setTextColor(getResources().getColor(R.color.red));
                    mRecordTab.setTextColor(getResources().getColor(
                            R.color.black));
                    mViewPager.setCurrentItem(mCurrentTabIndex, true);
                    break;
                case R.id.record_tab:
                    mCurrentTabIndex = RECORD_FRAGMENT;
                    mDialTab.setTextColor(getResources()
                            .getColor(R.color.black));
                    mRecordTab.setTextColor(getResources().getColor(R.color.red));
                    mViewPager.setCurrentItem(mCurrentTabIndex, true);
                    break;

                default:
                    break;
            }
        }

    }

    private final class PhoneOnPageChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            WindowManager wm = getWindowManager();
            int width = wm.getDefaultDisplay().getWidth();
            // Example: width 1080 gives 540 per page; position 0 at offset 0.5 gives 0 + 270 + 270
            // = 540, halfway between the tab centres 270 and 810.
            int pagerOneWidth = width / NUM_ITEMS;
            float startX = pagerOneWidth * position + pagerOneWidth * positionOffset
                    + pagerOneWidth / 2;
            mTabIndicator.setStartX((int) startX);
            mTabIndicator.postInvalidate();

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the index in step with swipes so onResume returns to this page.
            mCurrentTabIndex = position;
            if (mCurrentTabIndex == DIAL_FRAGMENT) {
                mDialTab.setTextColor(getResources().getColor(R.color.red));
                mRecordTab.setTextColor(getResources().getColor(R.color.black));
            } else {
                mDialTab.setTextColor(getResources().getColor(R.color.black));
                mRecordTab.setTextColor(getResources().getColor(R.color.red));
            }
        }

    }
}
