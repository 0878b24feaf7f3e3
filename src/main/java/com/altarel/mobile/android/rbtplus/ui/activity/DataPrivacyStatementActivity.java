/*
 * Shows the data privacy statement. onCreate inflates the single-container layout and adds one
 * DataPrivacyFragment under a fixed tag unless it was restored. It then sets drawer-menu
 * navigation with the privacy statement title.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vodafone.android.app.rbt.R;

import unnamed.DataPrivacyFragment;
import unnamed.DrawerActivity;

/**
 * Activity that shows the data privacy statement.
 */
public class DataPrivacyStatementActivity extends DrawerActivity {
    public static Intent createIntent(final Context context) {
        return new Intent(context, DataPrivacyStatementActivity.class);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);

        // add the fragment unless it already exists
        final FragmentManager fm = getSupportFragmentManager();

        // After recreation the restored fragment is found under this tag, so no duplicate is added
        // on top of it.
        if (fm.findFragmentByTag("fragment.dataPrivacyStatement") == null) {
            final DataPrivacyFragment dpf = new DataPrivacyFragment();

            final FragmentTransaction tr = fm.beginTransaction();
            tr.add(R.id.fragment_container, dpf, "fragment.dataPrivacyStatement");
            tr.commit();
        }

        setupNavigation(DrawerActivity.NavigationMode.DRAWER_MENU, false, getText(R.string.actionbar_data_privacy_statement_title));
    }
}
