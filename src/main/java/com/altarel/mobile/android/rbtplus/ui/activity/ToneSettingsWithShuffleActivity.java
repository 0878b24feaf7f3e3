/*
 * Hosts a screen for choosing several ringback tones for shuffle play, pre-filled with the IDs the
 * caller already selected. The static starter puts the title, the ID list and the setting type
 * into the intent. onCreate refuses to go on without the list, then builds the selection fragment
 * once and sets a back-style toolbar.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.DrawerActivity;
import unnamed.SelectShuffleTonesFragment;

public class ToneSettingsWithShuffleActivity extends DrawerActivity {

    /**
     * selectedRbtIds must not be null, because the ArrayList copy below would throw. The copy is
     * needed because the string-list extra accepts only an ArrayList.
     */
    public static void startForResult(Fragment fragment, Context context, int requestCode, String title, List<String> selectedRbtIds, String settingType) {

        Intent intent = new Intent(context, ToneSettingsWithShuffleActivity.class);
        intent.putExtra("pageTitle", title);
        intent.putStringArrayListExtra("selectedToneList", new ArrayList<>(selectedRbtIds));
        intent.putExtra("settingType", settingType);

        fragment.startActivityForResult(intent, requestCode);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the ID list there is nothing to pre-select, so setup stops here.
        if (isExtraMissing("selectedToneList")) {
            return;
        }

        setContentView(R.layout.activity_fragment_container_shuffle);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("fragment.toneShuffleSettings");

        // Guards against adding a second fragment when the framework restores the tagged one after
        // recreation.
        if (fragment == null) {

            final ArrayList<String> selectedRbtIds = getIntent().getStringArrayListExtra("selectedToneList");

            final String settingType = getIntent().getStringExtra("settingType");

            fragment = new SelectShuffleTonesFragment();
            final Bundle args = new Bundle();
            // The list is passed to the fragment under "selectedRbtIds", a different key from the
            // intent's "selectedToneList".
            args.putStringArrayList("selectedRbtIds", new ArrayList<>(selectedRbtIds));
            args.putString("settingType", settingType);
            fragment.setArguments(args);

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, fragment, "fragment.toneShuffleSettings");
            ft.commit();
        }

        setupNavigation(
                NavigationMode.BACK_BACK,
                false,
                getIntent().getCharSequenceExtra("pageTitle")
        );
    }

}
