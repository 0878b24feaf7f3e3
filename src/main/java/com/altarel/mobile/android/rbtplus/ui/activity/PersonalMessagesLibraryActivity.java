package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.vodafone.android.app.rbt.R;

import unnamed.ApiUrls;
import unnamed.DrawerActivity;
import unnamed.RemoteConfig;
import unnamed.UgcListFragment;
import unnamed.gb;
import unnamed.ha;
import unnamed.xa;

public class PersonalMessagesLibraryActivity extends DrawerActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, PersonalMessagesLibraryActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container_fab);

        xa fm = getSupportFragmentManager();

        if (fm.H("fragment.personalMessagesLibrary") == null) {
            // The list URL comes from the shop id in remote config, so changing that config value
            // changes what the library shows.
            String data = ApiUrls.shopUrl(RemoteConfig.defaultIgtShopId.getString());
            Fragment listFragment = new UgcListFragment();

            Bundle args = new Bundle();
            // The fragment reads its source under the "URL" argument key.
            args.putString("URL", data);

            listFragment.setArguments(args);

            gb transaction = new ha(fm);
            transaction.e(R.id.fragment_container, listFragment, "fragment.personalMessagesLibrary", 1);
            transaction.c();
        }

        setupNavigation(NavigationMode.DRAWER_MENU, false, getText(R.string.actionbar_ugc_library_title));
    }
}
