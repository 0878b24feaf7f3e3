/*
 * Shows a UgcListFragment loaded from the shop URL for the remotely configured default shop id.
 * The layout has a fragment container with a floating action button, and the activity sets up
 * drawer-menu navigation. The fragment is created only on first launch, and its arguments carry
 * the URL under "URL".
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vodafone.android.app.rbt.R;

import unnamed.ApiUrls;
import unnamed.DrawerActivity;
import unnamed.RemoteConfig;
import unnamed.UgcListFragment;

public class PersonalMessagesLibraryActivity extends DrawerActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, PersonalMessagesLibraryActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container_fab);

        FragmentManager fm = getSupportFragmentManager();

        // After re-creation the tagged fragment is restored, so adding it again would stack a
        // duplicate list.
        if (fm.findFragmentByTag("fragment.personalMessagesLibrary") == null) {
            // The shop id is read from RemoteConfig only when the fragment is first created, so a
            // restored fragment keeps the URL it was given before.
            String url = ApiUrls.shopUrl(RemoteConfig.defaultIgtShopId.getString());
            Fragment listFragment = new UgcListFragment();

            Bundle args = new Bundle();
            args.putString("URL", url);

            listFragment.setArguments(args);

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, listFragment, "fragment.personalMessagesLibrary");
            transaction.commit();
        }

        setupNavigation(NavigationMode.DRAWER_MENU, false, getText(R.string.actionbar_ugc_library_title));
    }
}
