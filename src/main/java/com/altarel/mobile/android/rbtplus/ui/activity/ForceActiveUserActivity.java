/*
 * Hosts a ForceActiveUserFragment in a drawer-based activity with the drawer switched off. Callers
 * build the launch intent through either createIntent overload. onCreate inflates the plain
 * fragment container, adds the fragment once under a fixed tag, and then disables the drawer.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vodafone.android.app.rbt.R;

import unnamed.DrawerActivity;
import unnamed.ForceActiveUserFragment;

public class ForceActiveUserActivity
        extends DrawerActivity {
    public static Intent createIntent(final Context context) {
        return new Intent(context, ForceActiveUserActivity.class);
    }

    /**
     * The caller's bundle is stored under "passThroughData" and comes back with the result;
     * onCreate here does not read it.
     */
    public static Intent createIntent(final Context context, final Bundle data) {
        final Intent intent = new Intent(context, ForceActiveUserActivity.class);
        intent.putExtra("passThroughData", data);
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // The tag lookup stops a second fragment from being stacked on recreation, because the
        // fragment manager has already restored the earlier one from saved state.
        if (fragmentManager.findFragmentByTag("forceActiveUserFragment") == null) {
            final ForceActiveUserFragment forceActiveUserFragment = new ForceActiveUserFragment();

            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, forceActiveUserFragment, "forceActiveUserFragment");
            transaction.commit();
        }

        // This runs on every creation, including restores, so the drawer stays off whether or not
        // a fragment was added above.
        disableDrawer();
    }
}
