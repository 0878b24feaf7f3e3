/*
 * Hosts the recording screen for one recording type. startForResult passes the type as a
 * serializable extra. onCreate reads the type back, copies it into the arguments of a
 * CreateUgcFragment added once under a fixed tag, and uses it to pick the action bar title.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vodafone.android.app.rbt.R;

import unnamed.CreateUgcFragment;
import unnamed.DrawerActivity;
import unnamed.RecordingType;

/**
 * Activity that records audio.
 */
public class CreateUgcActivity extends DrawerActivity {
    /**
     * The result goes back to the calling activity under requestCode.
     */
    public static void startForResult(final Activity activity, final int requestCode, final RecordingType voiceRecordingType) {
        final Intent intent = new Intent(activity, CreateUgcActivity.class);
        intent.putExtra("voiceRecordingType", voiceRecordingType);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);

        // Null if the extra is absent; the fragment then receives a null type.
        final RecordingType voiceRecordingType = (RecordingType) getIntent().getSerializableExtra("voiceRecordingType");

        // add the fragment unless it already exists
        final FragmentManager fm = getSupportFragmentManager();
        // A restored fragment keeps the arguments it was first created with, so no new arguments
        // are built on recreation.
        if (fm.findFragmentByTag("fragment.createUgc") == null) {
            final CreateUgcFragment hf = new CreateUgcFragment();
            final Bundle args = new Bundle();
            args.putSerializable("voiceRecordingType", voiceRecordingType);
            hf.setArguments(args);

            final FragmentTransaction tr = fm.beginTransaction();
            tr.add(R.id.fragment_container, hf, "fragment.createUgc");
            tr.commit();
        }

        // KARAOKE selects the karaoke title; every other value, including null, selects the create
        // title.
        setupNavigation(DrawerActivity.NavigationMode.BACK_BACK, false, getText(
                voiceRecordingType == RecordingType.KARAOKE ? R.string.actionbar_karaoke_title : R.string.actionbar_create_ugc_title));
    }
}
