/*
 * Shows one tone's details in a ToneDetailsFragment. The intent carries either the whole tone as
 * protobuf bytes or just its id, plus a shop page name. onCreate passes a copy of all these extras
 * to the fragment as its arguments, and after recreation it reuses the existing fragment found by
 * tag.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.vodafone.android.app.rbt.R;

import unnamed.DrawerActivity;
import unnamed.Models;
import unnamed.ToneDetailsFragment;

public class ShowToneActivity extends DrawerActivity {

    public static Intent createIntent(final Context context, final Models.Tone tone, final String shopPageName) {

        final Intent intent = new Intent(context, ShowToneActivity.class);

        // The tone is serialized with toByteArray under key tone, while createIntentById uses key
        // toneId instead; both set shopPageName.
        intent.putExtra("tone", tone.toByteArray());
        intent.putExtra("shopPageName", shopPageName);
        return intent;
    }

    public static Intent createIntentById(final Context context, final String toneId, final String shopPageName) {

        final Intent intent = new Intent(context, ShowToneActivity.class);

        intent.putExtra("toneId", toneId);
        intent.putExtra("shopPageName", shopPageName);

        return intent;
    }

    @Override
    public boolean isContentFirstMode(RbtPlusApplication.SubscribeStep subscribeStep) {
        // Only the CONTENT_FIRST subscribe step counts as content-first for this screen.
        return subscribeStep == RbtPlusApplication.SubscribeStep.CONTENT_FIRST;
    }

    @Override public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When the shop page name is reported missing, onCreate returns before any layout or
        // fragment is set up.
        if (isExtraMissing("shopPageName")) {

            return;
        }

        setContentView(R.layout.activity_fragment_container);

        final String currentFragmentTag = "ShowToneFragment";

        final FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(currentFragmentTag);

        if (fragment == null) {

            final Bundle arguments = getIntent().getExtras();
            fragment = new ToneDetailsFragment();
            // A copy of the extras is used, so changes to the fragment's arguments do not alter
            // the intent's own bundle.
            fragment.setArguments(new Bundle(arguments));

            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.add(R.id.fragment_container, fragment, currentFragmentTag);
            fragmentTransaction.commit();
        }

        setupNavigation(DrawerActivity.NavigationMode.BACK_BACK, false, getText(R.string.actionbar_shop_title));
    }
}
