/*
 * Sends the user through authentication before the subscription screen. onCreate checks
 * AuthManager first: with a token it goes straight to openSubscription, and without one it hosts
 * an AuthenticationFragment. The activity implements the ActivationCallbacks methods
 * openSubscription and openHome to leave the flow. The tone id given to newIntent travels in the
 * launching intent's extras and is read back when the subscription intent is built.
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
import unnamed.AuthManager;
import unnamed.AuthenticationFragment;
import unnamed.DrawerActivity;
import unnamed.Logger;

public class OnboardingFlowAuthenticationActivity extends DrawerActivity implements ActivationFragment.ActivationCallbacks {

    /**
     * The tone id is stored under "toneId"; openSubscription reads it back from the launching
     * intent under the same key.
     */
    public static Intent newIntent(Context context, String action, String toneId){
        Intent intent = new Intent(context, OnboardingFlowAuthenticationActivity.class);
        intent.setAction(action);
        intent.putExtra("toneId", toneId);
        return intent;
    }

    @Override
    public void openSubscription() {
        Intent subscriptionIntent = ShowSubscriptionActivity.createIntent(this,
                getIntent().getStringExtra("toneId"));
        Logger.addExtras(subscriptionIntent, true, this, null, null);
        startActivity(subscriptionIntent);
        // Finishing here keeps this activity off the back stack, so Back from the subscription
        // screen does not return to authentication.
        finish();
    }

    @Override
    public void openHome() {
        Intent home = HomeActivity.createIntent(this);
        // NEW_TASK with CLEAR_TASK makes home the only activity in a fresh task, so this activity
        // is removed without a finish call.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(home);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // With a token, openSubscription runs and finishes the activity before any layout is set,
        // so no authentication UI appears.
        if(AuthManager.instance.hasToken()){
            openSubscription();
        }else {
            setContentView(R.layout.activity_fragment_container);
            Bundle extras = getIntent().getExtras();
            FragmentManager fm = getSupportFragmentManager();

            // After re-creation the fragment manager restores the tagged fragment, and this check
            // keeps a second copy from being added.
            if (fm.findFragmentByTag("fragment.authentication") == null) {
                final Fragment fragment = new AuthenticationFragment();
                // The fragment receives a copy of the launching extras, including "toneId" when
                // newIntent was used.
                fragment.setArguments(new Bundle(extras));

                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.fragment_container, fragment, "fragment.authentication");
                transaction.commit();
            }
            setupNavigation(NavigationMode.BACK_BACK, false, getText(R.string.actionbar_activation_title));
        }
    }
}
