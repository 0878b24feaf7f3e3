/*
 * Shows the user's tone library in a drawer activity with a drawer menu and the library title. The
 * library fragment is added once under a fixed tag, so recreation reuses the restored instance.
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
import unnamed.ToneLibraryFragment;

public class UserLibraryActivity extends DrawerActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, UserLibraryActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container_fab);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("fragment.userLibrary");

        // Only the first creation builds the fragment; later creations find it by tag.
        if (fragment == null) {

            fragment = new ToneLibraryFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, fragment, "fragment.userLibrary");
            ft.commit();
        }

        // Unlike the settings screens, this one uses drawer-menu navigation because it is a
        // top-level screen.
        setupNavigation(NavigationMode.DRAWER_MENU, false, getText(R.string.actionbar_rbt_library_title));
    }

}
