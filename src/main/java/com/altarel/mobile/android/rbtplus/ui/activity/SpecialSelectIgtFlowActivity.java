/*
 * Hosts one fragment of the special select flow, chosen when it is first created. It picks
 * SubscribingIgtFragment while the application reports a subscription in progress and
 * SpecialSelectIgtFragment otherwise. The fragment is tagged, so recreation reuses it.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.vodafone.android.app.rbt.R;

import unnamed.DrawerActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import unnamed.SpecialSelectIgtFragment;
import unnamed.SubscribingIgtFragment;

public class SpecialSelectIgtFlowActivity extends DrawerActivity {

    public static Intent createIntent(final Context context) {

        return new Intent(context, SpecialSelectIgtFlowActivity.class);
    }

    @Override public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final String currentFragmentTag = "fragment.specialIgtFlow";
        Fragment currentFragment;

        currentFragment = fragmentManager.findFragmentByTag(currentFragmentTag);

        if (currentFragment == null) {

            // The choice is made only when no tagged fragment exists, so after recreation the
            // earlier fragment stays even if the subscribing state has changed.
            if (RbtPlusApplication.instance.isSubscribing()) {

                currentFragment = new SubscribingIgtFragment();

            } else {

                currentFragment = new SpecialSelectIgtFragment();
                // Only the fragment from this branch is retained across configuration changes.
                currentFragment.setRetainInstance(true);
            }

            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.add(R.id.fragment_container, currentFragment, currentFragmentTag);
            fragmentTransaction.commit();
        }

        setupNavigation(DrawerActivity.NavigationMode.BACK_UP, false, getText(R.string.actionbar_default_title));
    }
}
