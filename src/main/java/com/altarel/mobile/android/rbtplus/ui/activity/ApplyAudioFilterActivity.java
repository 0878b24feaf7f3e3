package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.vodafone.android.app.rbt.R;

import unnamed.ActivityViews;
import unnamed.AudioFilterFragment;
import unnamed.BackgroundNoiseFragment;
import unnamed.DrawerActivity;
import unnamed.RemoteConfig;

/**
 * Activity that shows the Audio Filter Screen.
 */
public class ApplyAudioFilterActivity extends DrawerActivity {
    /**
     * @param context the context to build intent from
     * @return the new intent for the activity
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, ApplyAudioFilterActivity.class);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty shop id means background noises are not offered, so only the filter fragment is
        // shown, without tabs.
        if (RemoteConfig.backgroundNoiseShopId.get().isEmpty()) {
            // apply audio filter without tabs
            setContentView(R.layout.activity_fragment_container);

            // add the fragment unless it already exists
            final FragmentManager fm = getSupportFragmentManager();

            if (fm.findFragmentByTag("fragment.applyAudioFilter") == null) {
                final AudioFilterFragment hf = new AudioFilterFragment();

                final FragmentTransaction tr = fm.beginTransaction();
                tr.add(R.id.fragment_container, hf, "fragment.applyAudioFilter");
                tr.commit();
            }
        } else {
            // apply audio filter or background noise
            setContentView(R.layout.activity_with_tabs);
            final AudioFilterPagerAdapter pagerAdapter = new AudioFilterPagerAdapter(getSupportFragmentManager());
            // The cast holds only if activity_with_tabs declares fragment_container as a
            // ViewPager.
            final ViewPager viewPager = ActivityViews.getView(this, R.id.fragment_container);
            // Tab pages are managed by the adapter, so no tag lookup is needed here.
            viewPager.setAdapter(pagerAdapter);
        }

        setupNavigation(DrawerActivity.NavigationMode.BACK_BACK, false, getText(R.string.actionbar_filter_title));
    }

    /**
     * PagerAdapter that shows fragments for tabs with following content:
     * <pre>
     * - filters/list (ringtone filters)
     * - background noises
     * </pre>
     */
    public class AudioFilterPagerAdapter extends FragmentPagerAdapter {
        /**
         * Creates a new pager adapter.
         *
         * @param fragmentManager the fragment manager.
         */
        public AudioFilterPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * @param position the index of the tab inside the pager
         * @return the title of the indexed tab
         */
        @Override
        public CharSequence getPageTitle(final int position) {
            // The title follows the same clamped index as getItem, so each tab's title matches its
            // content.
            return getText(isNoiseTab(position) ? R.string.apply_background_noise_tab : R.string.apply_audio_filter_tab);
        }

        /**
         * @param position the index of the fragment to be retrieved
         * @return the indexed fragment
         */
        @Override
        public Fragment getItem(final int position) {
            // FragmentPagerAdapter calls this only when no fragment is attached for the position,
            // so a new instance per call is expected.
            return isNoiseTab(position) ? new BackgroundNoiseFragment() : new AudioFilterFragment();
        }

        public final boolean isNoiseTab(final int position) {
            // The remote index is clamped to 0..1 to match getCount(): 5 becomes 1 and -3 becomes
            // 0. Exactly one of the two tabs is then always the noise tab.
            final int noiseIndex = Math.max(0, Math.min(1, RemoteConfig.backgroundNoiseTabIndex.get()));
            // The index is read on every call, so titles and items use the current remote value.
            return position == noiseIndex;
        }

        /**
         * @return 2, the number of tabs
         */
        @Override
        public int getCount() {
            // This must stay 2, the upper end of the clamp in isNoiseTab.
            return 2;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getItemPosition(final Object object) {
            // Existing pages are kept when the data set changes and are never reloaded.
            return POSITION_UNCHANGED;
        }
    }
}
