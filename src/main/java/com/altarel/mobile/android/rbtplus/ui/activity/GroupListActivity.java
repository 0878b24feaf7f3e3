/*
 * Shows the group list. onCreate inflates the fragment container layout with the floating action
 * button, adds a GroupListFragment once under the tag "fragment.groupList", and sets up
 * drawer-menu navigation titled with the groups string.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vodafone.android.app.rbt.R;

import unnamed.DrawerActivity;
import unnamed.GroupListFragment;

public final class GroupListActivity
        extends DrawerActivity {

    public static Intent createIntent(final Context context) {
        return new Intent(context, GroupListActivity.class);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container_fab);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added only when none was restored under this tag, so rotation or a
        // process restore does not stack duplicates.
        if (fragmentManager.findFragmentByTag("fragment.groupList") == null) {

            GroupListFragment groupListFragment = new GroupListFragment();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, groupListFragment, "fragment.groupList");
            transaction.commit();
        }
        // This sits outside the tag check, so navigation and title are set on every creation,
        // restores included.
        setupNavigation(NavigationMode.DRAWER_MENU, false,
                getText(R.string.actionbar_groups_title));
    }

}
