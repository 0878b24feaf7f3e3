/*
 * Shows the tone-selection page of a special flow. It uses the special-flow layout, hides its skip
 * button and floating action button, and loads the background image from remote configuration. It
 * adds a SpecialFlowFragment that gets the shop URL for the configured shop id and the string to
 * show when the list is empty.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.vodafone.android.app.rbt.R;

import unnamed.ApiUrls;
import unnamed.BaseActivity;
import unnamed.UiUtils;
import unnamed.RemoteConfig;
import unnamed.SpecialFlowFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class SelectRbtIntroFlowActivity extends BaseActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, SelectRbtIntroFlowActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the base class has already started finishing the activity during onCreate, the page
        // is not built.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_fragment_container_igt_special_flow);
        ActivityCompat.requireViewById(this, R.id.btn_skip).setVisibility(View.GONE);
        ActivityCompat.requireViewById(this, R.id.floating_action_button).setVisibility(View.GONE);
        // Both the background image path and its alignment come from remote configuration.
        UiUtils.setBackground(this, R.id.img_special_flow_bg, RemoteConfig.specialFlowRbtPageBackgroundPath.getString(), RemoteConfig.specialFlowRbtPageBackgroundAlignment.getValue());

        FragmentManager fm = getSupportFragmentManager();

        // The fragment is added only when no fragment with this tag has been restored.
        if (fm.findFragmentByTag("fragment.rbtSelection") == null) {
            FragmentTransaction transaction = fm.beginTransaction();

            Fragment listFragment = new SpecialFlowFragment();
            Bundle bundle = new Bundle();
            bundle.putString("URL", ApiUrls.shopUrl(RemoteConfig.specialFlowRbtShopId.getString()));
            // A string resource id is passed, not text, so the fragment resolves the message
            // itself.
            bundle.putInt("emptyTextId", R.string.lbl_common_no_tones_available);
            listFragment.setArguments(bundle);

            transaction.add(R.id.fragment_container, listFragment, "fragment.rbtSelection");
            transaction.commit();
        }
    }
}
