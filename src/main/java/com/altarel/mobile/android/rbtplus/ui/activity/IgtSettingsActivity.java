/*
 * Hosts one of two fragments under the single tag "fragment.igtSettings", chosen by the
 * "launchSpecialFlow" extra. createIntent starts normal mode with a title and setting type from
 * the caller. createSpecialFlowIntent takes its title from remote config and sets the flag. The
 * flag picks both the layout (the special-flow layout with a remote-configured background, or the
 * fab container) and the fragment (SpecialFlowIgtFragment or IgtSettingsFragment). Each fragment
 * gets a shop URL built from its own remote-configured shop id. The "title" extra is required and
 * becomes the navigation title.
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
import unnamed.IgtSettingsFragment;
import unnamed.UiUtils;
import unnamed.RemoteConfig;
import unnamed.SpecialFlowIgtFragment;

/**
 * IgtSettingsActivity manages creation of root IGT settings fragments
 */
public class IgtSettingsActivity
        extends DrawerActivity {

    public static Intent createIntent(Context context, CharSequence title, String settingType) {
        Intent intent = new Intent(context, IgtSettingsActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("settingType", settingType);

        return intent;
    }

    public static Intent createSpecialFlowIntent(Context context) {
        Intent intent = new Intent(context, IgtSettingsActivity.class);
        intent.putExtra("title", RemoteConfig.specialFlowIgtPageTitle.getString());
        intent.putExtra("launchSpecialFlow", true);

        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a title, the activity sets no layout, adds no fragment and sets up no
        // navigation.
        if (isExtraMissing("title")) {
            return;
        }

        // Defaults to false, so intents from createIntent, which never set the flag, take the
        // normal branch.
        boolean specialFlow = getIntent().getBooleanExtra("launchSpecialFlow", false);

        if (specialFlow) {
            setContentView(R.layout.activity_fragment_container_igt_special_flow);

            // The background is applied right after the special-flow layout is set, because the
            // image view with this id comes from that layout.
            UiUtils.setBackground(this, R.id.img_special_flow_bg,
                    RemoteConfig.specialFlowIgtPageBackgroundPath.getString(),
                    RemoteConfig.specialFlowIgtPageBackgroundAlignment.getValue());

        } else {
            setContentView(R.layout.activity_fragment_container_fab);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag check does not look at the mode. A restored fragment of either type is kept, and
        // since recreation reuses the same intent, the mode matches.
        if (fragmentManager.findFragmentByTag("fragment.igtSettings") == null) {
            Fragment igtSettingsFragment;

            if (specialFlow) {
                igtSettingsFragment = new SpecialFlowIgtFragment();
                Bundle arguments = new Bundle();
                arguments.putString("URL", ApiUrls.shopUrl(
                        RemoteConfig.specialFlowIgtShopId.getString()));
                igtSettingsFragment.setArguments(arguments);

            } else {
                Bundle arguments = new Bundle();
                // The setting type is read only in normal mode; special-flow intents do not carry
                // it.
                final String settingType = getIntent().getStringExtra("settingType");
                igtSettingsFragment = new IgtSettingsFragment();
                arguments.putString("URL", ApiUrls.shopUrl(
                        RemoteConfig.defaultIgtShopId.getString()));
                arguments.putString("settingType", settingType);
                igtSettingsFragment.setArguments(arguments);
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, igtSettingsFragment, "fragment.igtSettings");
            transaction.commit();
        }

        // Navigation uses BACK_BACK with the title from the intent in both modes.
        setupNavigation(NavigationMode.BACK_BACK, false, getIntent().getCharSequenceExtra("title"));
    }

}
