/*
 * Hosts a SearchFragment for a keyword. newIntent stores the keyword under "searchKey", onCreate
 * requires that extra, and the fragment receives it in its arguments under the same key. The
 * activity also answers isContentFirst from the subscribe step it is given, and sets up back-up
 * navigation under the shop title.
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
import unnamed.SearchFragment;

public class SearchActivity extends DrawerActivity{

    public static Intent newIntent(Context context, String searchKeyword) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("searchKey", searchKeyword);
        return intent;
    }

    @Override
    public boolean isContentFirst(final RbtPlusApplication.SubscribeStep subscribeStep) {
        return subscribeStep == RbtPlusApplication.SubscribeStep.CONTENT_FIRST;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the keyword extra, no layout or fragment is set up.
        if (isExtraMissing("searchKey")) {
            return;
        }
        String searchKey = getIntent().getStringExtra("searchKey");
        setContentView(R.layout.activity_fragment_container);

        FragmentManager fm = getSupportFragmentManager();

        // A restored search fragment keeps its original arguments, and this check keeps a
        // duplicate from being added after re-creation.
        if (fm.findFragmentByTag("fragment.search") == null) {
            Fragment searchFragment = new SearchFragment();

            Bundle args = new Bundle();
            args.putString("searchKey", searchKey);

            searchFragment.setArguments(args);

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, searchFragment, "fragment.search");
            transaction.commit();
        }

        setupNavigation(NavigationMode.BACK_UP, true, getText(R.string.actionbar_shop_title));
    }
}
