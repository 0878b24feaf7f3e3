/*
 * Shows call statistics as two swipeable tabs. onCreate inflates the tab layout and attaches a
 * TabsAdapter to the pager. The adapter builds an incoming or outgoing statistics fragment for
 * each page and supplies the matching tab title.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;

import com.vodafone.android.app.rbt.R;

import unnamed.BaseActivity;
import unnamed.BaseFragmentPagerAdapter;
import unnamed.CallStatisticsFragment;

public class CallStatisticsActivity extends BaseActivity {

    ViewPager pager;
    TabsAdapter tabsAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_tabs);
        // The adapter needs the support fragment manager and is attached to the pager found in the
        // layout.
        tabsAdapter = new TabsAdapter(getSupportFragmentManager(), this);
        pager = findViewById(R.id.fragment_container);
        pager.setAdapter(tabsAdapter);

        setupActionBar(BaseActivity.ActionBarStyle.STANDARD, false, getText(R.string.actionbar_stats_title));
    }

    /**
     * Pager adapter providing the incoming and outgoing statistics tabs.
     */
    public final class TabsAdapter extends BaseFragmentPagerAdapter {
        protected final Context context;

        public TabsAdapter(final FragmentManager fm, final Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public final Fragment getItem(final int position) {
            final CallStatisticsFragment fragment;

            // Position 0 builds the fragment with true, which pairs with the incoming title. Any
            // other position, including 1, falls through to the false fragment.
            switch (position) {
            case 0:
                fragment = CallStatisticsFragment.newInstance(true);
                break;
            default:
            case 1:
                fragment = CallStatisticsFragment.newInstance(false);
                break;
            }

            return fragment;
        }

        @Override
        public final int getCount() {
            // This count of 2 must stay in step with the cases in getItem and getPageTitle.
            return 2;
        }

        @Override
        public final CharSequence getPageTitle(final int position) {
            final CharSequence title;

            switch (position) {
            case 0:
                title = CallStatisticsActivity.this.getText(R.string.call_statistics_tab_incoming);
                break;
            case 1:
                title = CallStatisticsActivity.this.getText(R.string.call_statistics_tab_outgoing);
                break;
            default:
                // Unlike getItem, which treats unknown positions as 1, titles fail for any
                // position outside 0 and 1.
                throw new IllegalArgumentException("Missing title (" + position + ")");
            }

            return title;
        }
    }
}
