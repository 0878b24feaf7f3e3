/*
 * Shows the home page of the tutorial in its own layout. The fragment is added once under a fixed
 * tag, and the framework restores it on recreation.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.vodafone.android.app.rbt.R;

import unnamed.BaseActivity;
import unnamed.TutorialHomeFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class TutorialHomeActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, TutorialHomeActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container_tutorial);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("fragment.tutorialHome");

        // The tag lookup keeps recreation, such as a rotation, from layering a second tutorial
        // fragment over the restored one.
        if (fragment == null) {

            fragment = new TutorialHomeFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, fragment, "fragment.tutorialHome");
            ft.commit();
        }
    }

}
