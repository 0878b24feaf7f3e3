/*
 * Base for tab pager adapters. Subclasses supply the pages, their count and their titles, and the
 * superclass keeps only the visible page resumed.
 */
package unnamed;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Base of the tab adapters: a {@link FragmentPagerAdapter} whose pages are resumed only while they
 * are the current tab, so a tab that is swiped away stops its work (and its tracking) until it is
 * shown again. Subclasses give the pages, their count and their titles.
 */
public abstract class BaseFragmentPagerAdapter extends FragmentPagerAdapter {

    public BaseFragmentPagerAdapter(FragmentManager fm) {
        // With this behavior only the current page moves to RESUMED, and the other pages that have
        // been created stop at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public abstract int getCount();

    @Override
    public abstract CharSequence getPageTitle(int position);
}
