/*
 * Shows the contest screen for one recorded tone. start puts the serialized tone under "ugc" and a
 * user name under "userName". onCreate requires "ugc" and copies all intent extras into the
 * KaraokeContestFragment's arguments. It also keeps that fragment across configuration changes and
 * adds it once under a fixed tag.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.vodafone.android.app.rbt.R;

import unnamed.DrawerActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import unnamed.KaraokeContestFragment;
import unnamed.Models;

public class KaraokeContestActivity
        extends DrawerActivity {

    public static void start(final Context context, final Models.Tone ugc, final String userName) {
        final Intent intent = new Intent(context, KaraokeContestActivity.class);
        // HomeActivity calls this for request code 101, passing the returned tone and its
        // "ugcUserName" result extra.
        intent.putExtra("ugc", ugc.toByteArray());
        intent.putExtra("userName", userName);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isExtraMissing("ugc")) {
            return;
        }

        setContentView(R.layout.activity_fragment_container);
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.findFragmentByTag("fragment.karaokeContest") == null) {
            // The whole extras bundle becomes the fragment's arguments, so the fragment reads
            // "ugc" and "userName" under the same keys. The Bundle copy constructor gives the
            // fragment its own mapping, separate from the intent's.
            Bundle arguments = getIntent().getExtras();
            final Fragment karaokeContestFragment = new KaraokeContestFragment();
            karaokeContestFragment.setArguments(new Bundle(arguments));
            // A retained fragment is not destroyed on configuration change. The tag check then
            // finds that same instance, so no new one is made.
            karaokeContestFragment.setRetainInstance(true);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, karaokeContestFragment,
                    "fragment.karaokeContest");
            transaction.commit();
        }
        setupNavigation(NavigationMode.BACK_UP, false,
                getText(R.string.actionbar_karaoke_contest_title));
    }
}
