/*
 * Runs a tutorial search: shows search results for a key given by the launching fragment, without
 * a drawer. The fragment receives the result through its request code.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vodafone.android.app.rbt.R;

import unnamed.BaseActivity;
import unnamed.SearchResultsFragment;

public class TutorialSearchActivity extends BaseActivity {

    public static void startForResult(Fragment fragment, final int requestCode, final String searchKey) {

        // requireContext throws if the fragment is not attached, so this may only be called while
        // the fragment is attached.
        final Context context = fragment.requireContext();

        final Intent intent = new Intent(context, TutorialSearchActivity.class);
        intent.putExtra("searchKey", searchKey);

        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The search key is required, so setup stops when it is absent.
        if (isExtraMissing("searchKey")) {
            return;
        }

        final String searchKey = getIntent().getStringExtra("searchKey");

        setContentView(R.layout.activity_fragment_container_no_drawer);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("fragment.searchResultsTutorial");

        // Built only on first creation; after recreation the restored fragment keeps its
        // arguments.
        if (fragment == null) {
            fragment = new SearchResultsFragment();

            final Bundle args = new Bundle();
            args.putString("searchKey", searchKey);
            fragment.setArguments(args);

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, fragment, "fragment.searchResultsTutorial");
            ft.commit();
        }
        
        // Uses a plain toolbar instead of setupNavigation, matching the no-drawer layout.
        setupToolbar();

    }

}
