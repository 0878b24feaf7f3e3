/*
 * Runs the onboarding flow as the only activity in a fresh task. start logs extras under the
 * subscription type with the flow name "onboardingQuickFlow" and clears the existing task.
 * onCreate adds an OnboardingFragment once under a fixed tag and hides the action bar.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vodafone.android.app.rbt.R;

import unnamed.ContentType;
import unnamed.DrawerActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import unnamed.Logger;
import unnamed.OnboardingFragment;

public class OnboardingFlowActivity extends DrawerActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, OnboardingFlowActivity.class);
        Logger.addExtras(intent, false, context, ContentType.SUBSCRIPTION, "onboardingQuickFlow");
        // setFlags overwrites rather than adds, so any flags on the intent before this line are
        // dropped. NEW_TASK also lets a non-Activity context start it, and CLEAR_TASK removes
        // every activity already in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // The tag check keeps recreation from adding a second onboarding fragment on top of the
        // restored one.
        if (fragmentManager.findFragmentByTag("fragment.onboardingFlow") == null) {
            final OnboardingFragment onboardingFragment = new OnboardingFragment();

            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, onboardingFragment,
                    "fragment.onboardingFlow");
            transaction.commit();
        }

        // No navigation mode or title is set; the action bar is simply hidden for the whole flow.
        hideActionBar();
    }
}
