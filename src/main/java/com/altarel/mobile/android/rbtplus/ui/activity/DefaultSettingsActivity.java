/*
 * Shows the default ringtone settings. onCreate inflates the single-container layout and adds one
 * DefaultSettingsFragment under a fixed tag unless it was restored. It then sets back-up
 * navigation with the default settings title.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vodafone.android.app.rbt.R;

import unnamed.DefaultSettingsFragment;
import unnamed.DrawerActivity;

/**
 * Activity that allows to set default ringtone settings.
 */
public class DefaultSettingsActivity extends DrawerActivity {
    public static Intent createIntent(final Context context) {
        return new Intent(context, DefaultSettingsActivity.class);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);

        // add the fragment unless it already exists
        final FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the restored fragment is found under this tag, which stops
        // a duplicate from being committed.
        if (fm.findFragmentByTag("fragment.defaultCallerSettings") == null) {
            final FragmentTransaction tr = fm.beginTransaction();

            final DefaultSettingsFragment hf = new DefaultSettingsFragment();

            tr.add(R.id.fragment_container, hf, "fragment.defaultCallerSettings");
            tr.commit();
        }

        setupNavigation(DrawerActivity.NavigationMode.BACK_UP, false, getText(R.string.actionbar_default_title));
    }
}
