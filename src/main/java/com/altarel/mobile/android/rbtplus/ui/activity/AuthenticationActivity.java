/*
 * Shows the authentication screen in a single fragment container. Callers launch it for a result
 * from a fragment and pass an action string, which is set as the intent action. onCreate adds one
 * AuthenticationFragment under a fixed tag unless one was restored, then sets back navigation with
 * the authentication title.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vodafone.android.app.rbt.R;

import unnamed.AuthenticationFragment;
import unnamed.DrawerActivity;

/**
 * Activity to authenticate the customer
 */
public class AuthenticationActivity extends DrawerActivity {
    /**
     * The result goes back to the given fragment with requestCode. requireContext throws if the
     * fragment is not attached, so call this only while it is.
     */
    public static void startForResult(final Fragment fragment, final String baseAction, final int requestCode) {
        fragment.startActivityForResult(createActionIntent(fragment.requireContext(), baseAction), requestCode);
    }

    public static Intent createActionIntent(final Context context, final String action) {
        final Intent intent = new Intent(context, AuthenticationActivity.class);
        intent.setAction(action);
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);

        // add the fragment unless it already exists
        final FragmentManager fm = getSupportFragmentManager();

        // Skips adding when a fragment restored under this tag already exists, so a rotation does
        // not stack two authentication screens.
        if (fm.findFragmentByTag("fragment.authentication") == null) {
            final AuthenticationFragment af = new AuthenticationFragment();

            final FragmentTransaction tr = fm.beginTransaction();
            tr.add(R.id.fragment_container, af, "fragment.authentication");
            tr.commit();
        }

        setupNavigation(DrawerActivity.NavigationMode.BACK_BACK, false, getText(R.string.actionbar_authentication_title));
    }
}
