/*
 * Opens the direct-assign screen for one tone. createIntent serializes the Models.Tone with
 * toByteArray under "extraIgt". onCreate returns early when that extra is absent. Otherwise it
 * hands the same bytes to a DirectAssignFragment under the argument key "igt", adds the fragment
 * once under a fixed tag, and sets back-up navigation with the direct-assign title.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vodafone.android.app.rbt.R;

import unnamed.DirectAssignFragment;
import unnamed.DrawerActivity;
import unnamed.Models;

public class IgtDirectAssignActivity
        extends DrawerActivity {
    public static Intent createIntent(final Context context, Models.Tone igt) {
        final Intent intent = new Intent(context, IgtDirectAssignActivity.class);
        // The tone travels as bytes and is not parsed back in this activity; igt must be non-null
        // because toByteArray is called on it.
        intent.putExtra("extraIgt", igt.toByteArray());
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isExtraMissing("extraIgt")) {
            return;
        }

        setContentView(R.layout.activity_fragment_container);

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.findFragmentByTag("fragment.directAssignIgt") == null) {
            // The key changes from the intent's "extraIgt" to the fragment argument "igt". The
            // bytes are passed through without being parsed.
            final byte[] byteArray = getIntent().getByteArrayExtra("extraIgt");

            final Fragment igtDirectAssignFragment = new DirectAssignFragment();
            Bundle fragmentArguments = new Bundle();
            fragmentArguments.putByteArray("igt", byteArray);
            igtDirectAssignFragment.setArguments(fragmentArguments);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, igtDirectAssignFragment, "fragment.directAssignIgt");
            transaction.commit();
        }
        setupNavigation(NavigationMode.BACK_UP, false,
                getText(R.string.actionbar_ugc_direct_assign_title));
    }
}
