/*
 * Hosts a voice recording screen for a given recording type and title, with a karaoke shortcut.
 * onCreate copies all of the launch extras into the recorder fragment's arguments. When a request
 * coded 151 that was launched from here succeeds, its result data is handed up to this activity's
 * caller and the activity closes.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.vodafone.android.app.rbt.R;

import unnamed.DrawerActivity;
import unnamed.RecordingType;
import unnamed.VoiceRecorderFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

public class VoiceRecorderActivity extends DrawerActivity {

    /**
     * The fragment reads both extras because onCreate copies the whole extras bundle into its
     * arguments.
     */
    public static Intent createIntent(Context context, RecordingType recordingType, CharSequence activityTitle) {
        Intent intent = new Intent(context, VoiceRecorderActivity.class);
        intent.putExtra("recordingType", recordingType);
        intent.putExtra("title", activityTitle);
        return intent;
    }

    public static Intent createKaraokeIntent(Context context) {
        // The karaoke variant uses the fixed KARAOKE type and a title from resources.
        return createIntent(context, RecordingType.KARAOKE, context.getString(R.string.actionbar_karaoke_title));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request 151 is forwarded unchanged before closing.
        // Cancelled or other results leave this screen open.
        if (requestCode == 151 && resultCode == Activity.RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without a recording type the recorder cannot start, so setup stops here.
        if (isExtraMissing("recordingType")) {
            return;
        }

        setContentView(R.layout.activity_fragment_container);

        Bundle activityArgs = getIntent().getExtras();


        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("fragment.voiceRecorder");

        if (fragment == null) {

            // A copy of the extras, so the fragment gets "recordingType", "title" and any other
            // extras without sharing the intent's bundle.
            final Bundle bundle = new Bundle(activityArgs);

            fragment = new VoiceRecorderFragment();
            fragment.setArguments(bundle);

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, fragment, "fragment.voiceRecorder");
            ft.commit();
        }

        // The title is read from the same extras, so it matches what createIntent stored.
        setupNavigation(
                NavigationMode.BACK_BACK,
                false,
                activityArgs.getCharSequence("title")
        );
    }

}
