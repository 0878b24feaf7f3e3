/*
 * Hosts the account administration screen. onCreate inflates the single-container layout and adds
 * one AccountAdminFragment under a fixed tag, but only when the fragment manager holds none. It
 * then sets drawer-menu navigation with the account title.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vodafone.android.app.rbt.R;

import unnamed.AccountAdminFragment;
import unnamed.DrawerActivity;

/**
 * Activity that allows to administer accounts
 */
public class AccountAdminActivity extends DrawerActivity {
    /**
     * Plain explicit intent with no extras; the deep link switchboard returns it for the
     * settings/myAccount path.
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, AccountAdminActivity.class);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);

        // add the fragment unless it already exists
        final FragmentManager fm = getSupportFragmentManager();

        // After a configuration change the fragment manager restores the earlier fragment under
        // this tag, so this check keeps a second copy out of the container.
        if (fm.findFragmentByTag("fragment.accountAdmin") == null) {
            final AccountAdminFragment af = new AccountAdminFragment();

            final FragmentTransaction tr = fm.beginTransaction();
            tr.add(R.id.fragment_container, af, "fragment.accountAdmin");
            tr.commit();
        }

        setupNavigation(DrawerActivity.NavigationMode.DRAWER_MENU, false, getText(R.string.actionbar_account_title));
    }
}
