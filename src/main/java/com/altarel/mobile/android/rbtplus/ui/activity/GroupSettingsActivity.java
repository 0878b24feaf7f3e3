/*
 * Opens the settings screen for one group, named by the caller. Both launchers put the name under
 * "groupName". start launches plainly. startActivityForResult launches from a fragment, so the
 * result returns to that fragment with the given request code. onCreate stops early if the extra
 * is absent. Otherwise it passes the name to a GroupSettingsFragment through its arguments and
 * uses it as the back-up navigation title.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vodafone.android.app.rbt.R;

import unnamed.DrawerActivity;
import unnamed.GroupSettingsFragment;

/**
 * GroupSettingsActivity shows the GroupSettingsFragment, and initializes and passes in the group
 * name.
 */
public class GroupSettingsActivity
        extends DrawerActivity {

    public static void start(final Context context, final String groupName) {
        final Intent intent = new Intent(context, GroupSettingsActivity.class);
        intent.putExtra("groupName", groupName);
        context.startActivity(intent);
    }

    public static void startActivityForResult(final Fragment fragment, final String groupName,
            final int requestCode) {
        // requireContext throws IllegalStateException when the fragment is not attached, so this
        // must be called while the fragment is attached.
        final Context context = fragment.requireContext();
        final Intent intent = new Intent(context, GroupSettingsActivity.class);
        intent.putExtra("groupName", groupName);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When isExtraMissing reports the name absent, onCreate returns before setting a layout,
        // adding a fragment or setting up navigation.
        if (isExtraMissing("groupName")) {
            return;
        }

        setContentView(R.layout.activity_fragment_container);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("fragment.groupSettings") == null) {
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The name is copied into the fragment's own arguments, which the fragment manager
            // keeps across recreation along with the fragment.
            String groupName = getIntent().getStringExtra("groupName");
            final Fragment fragment;
            {
                fragment = new GroupSettingsFragment();

                Bundle fragmentArguments = new Bundle();
                fragmentArguments.putString("groupName", groupName);
                fragment.setArguments(fragmentArguments);
            }
            transaction.add(R.id.fragment_container, fragment, "fragment.groupSettings");
            transaction.commit();
        }

        // The title reads the same "groupName" extra that was stored as a String.
        // getCharSequenceExtra returns it unchanged because String implements CharSequence.
        setupNavigation(NavigationMode.BACK_UP, false,
                getIntent().getCharSequenceExtra("groupName"));
    }
}
