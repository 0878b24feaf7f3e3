/*
 * Shows the FAQ list. onCreate inflates the single-container layout and adds one FaqFragment under
 * a fixed tag unless it was restored, giving it the FAQ list URL as its URL argument. It then sets
 * drawer-menu navigation with the FAQ title.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vodafone.android.app.rbt.R;

import unnamed.ApiUrls;
import unnamed.DrawerActivity;
import unnamed.FaqFragment;

/**
 * Activity that shows the FAQ list.
 */
public class FaqListActivity extends DrawerActivity {
    public static Intent createIntent(final Context context) {
        return new Intent(context, FaqListActivity.class);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);

        // add the fragment unless it already exists
        final FragmentManager fm = getSupportFragmentManager();

        // A restored fragment keeps its original arguments, so this check also keeps the URL from
        // being rebuilt and the fragment from being added twice.
        if (fm.findFragmentByTag("fragment.faqList") == null) {
            final FaqFragment hf = new FaqFragment();
            final Bundle args = new Bundle();
            // Built from ApiUrls.baseUrl at creation time, so the fragment loads from whatever
            // base URL is current when the screen first opens.
            args.putString("URL", ApiUrls.baseUrl + "/pages/faqList");
            hf.setArguments(args);

            final FragmentTransaction tr = fm.beginTransaction();
            tr.add(R.id.fragment_container, hf, "fragment.faqList");
            tr.commit();
        }

        setupNavigation(DrawerActivity.NavigationMode.DRAWER_MENU, false, getText(R.string.actionbar_faq_title));
    }
}
