/*
 * Shows the caller list. onCreate uses the _fab variant of the container layout and adds one
 * CallerListFragment under a fixed tag if none was restored. It then sets drawer-menu navigation
 * with the callers title.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vodafone.android.app.rbt.R;

import unnamed.CallerListFragment;
import unnamed.DrawerActivity;

/**
 * Activity that allows to assign individual caller ringtones to existing callers.
 */
public final class CallerListActivity extends DrawerActivity {
    public static Intent createIntent(final Context context) {
        return new Intent(context, CallerListActivity.class);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container_fab);

        // add the fragment unless it already exists
        final FragmentManager fm = getSupportFragmentManager();

        // A fragment restored after a configuration change keeps this tag, so this check keeps it
        // from being added twice.
        if (fm.findFragmentByTag("fragment.callerList") == null) {
            final CallerListFragment hf = new CallerListFragment();

            final FragmentTransaction tr = fm.beginTransaction();
            tr.add(R.id.fragment_container, hf, "fragment.callerList");
            tr.commit();
        }

        setupNavigation(DrawerActivity.NavigationMode.DRAWER_MENU, false, getText(R.string.actionbar_callers_title));
    }
}
