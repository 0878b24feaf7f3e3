/*
 * Shows a tone selection screen for one setting type inside a drawer activity, with a back-style
 * toolbar carrying a title passed in by the caller. The launching fragment receives the result.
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
import unnamed.ToneSelectFragment;

public class ToneSettingsActivity extends DrawerActivity {

    /**
     * Started through the fragment so its request code and result go back to that fragment. Both
     * extras may be null and are passed on unchanged.
     */
    public static void startForResult(Fragment fragment, Context context, int requestCode, String title, String settingType) {

        Intent intent = new Intent(context, ToneSettingsActivity.class);
        intent.putExtra("pageTitle", title);
        intent.putExtra("settingType", settingType);

        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container_fab);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("fragment.toneSettings");

        // After recreation the framework restores the tagged fragment, so a new one is built only
        // on the first creation.
        if (fragment == null) {

            final String settingType = getIntent().getStringExtra("settingType");

            fragment = new ToneSelectFragment();

            final Bundle args = new Bundle();
            args.putString("settingType", settingType);
            fragment.setArguments(args);

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, fragment, "fragment.toneSettings");
            ft.commit();
        }

        // The title is read on every creation, so it is restored together with the activity.
        setupNavigation(
                NavigationMode.BACK_BACK,
                false,
                getIntent().getCharSequenceExtra("pageTitle")
        );
    }

}
