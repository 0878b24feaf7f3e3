/*
 * Hosts a SubscribeWithToneFragment for an optional tone id and handles that fragment's activation
 * callbacks. onCreate adds the fragment only when none with its tag exists, and the fragment is
 * retained across configuration changes. Cancelling needs no action here, while navigateHome
 * replaces the whole task with the home screen.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vodafone.android.app.rbt.R;

import unnamed.ActivationFragment;
import unnamed.DrawerActivity;
import unnamed.SubscribeWithToneFragment;

public class ShowSubscriptionActivity extends DrawerActivity implements ActivationFragment.ActivationCallbacks {

    public static Intent createIntent(final Context context, final String toneId) {

        final Intent intent = new Intent(context, ShowSubscriptionActivity.class);

        // A null toneId is stored as it is; onCreate then leaves it out of the fragment arguments.
        intent.putExtra("toneId", toneId);

        return intent;
    }

    @Override public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final String currentFragmentTag = "fragment.ShowSubscription";
        Fragment currentFragment;

        currentFragment = fragmentManager.findFragmentByTag(currentFragmentTag);

        // A recreated activity finds the fragment by its tag, so it is not added a second time.
        if (currentFragment == null) {

            final String toneId = getIntent().getStringExtra("toneId");

            currentFragment = new SubscribeWithToneFragment();

            final Bundle args = new Bundle();

            if (toneId != null) {

                args.putString("toneId", toneId);
            }

            currentFragment.setArguments(args);
            // Retaining keeps the same fragment instance across configuration changes instead of
            // building a new one.
            currentFragment.setRetainInstance(true);

            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.add(R.id.fragment_container, currentFragment, currentFragmentTag);
            fragmentTransaction.commit();
        }

        setupNavigation(DrawerActivity.NavigationMode.BACK_BACK, false, getText(R.string.actionbar_activation_title));
    }

    @Override
    public void onSubscriptionCancel() {
        // We don't need to do anything on this case.
    }

    @Override
    public void navigateHome() {
        final Intent intent = HomeActivity.createIntent(this);
        // NEW_TASK together with CLEAR_TASK clears every activity of the current task before home
        // starts, so back cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
