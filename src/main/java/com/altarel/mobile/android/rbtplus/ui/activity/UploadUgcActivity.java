/*
 * Starts a user-generated audio upload in a window that shows no content of its own. The extras
 * describe the audio format, an optional name and file URL, and whether the upload runs in the
 * background. They go to a headless upload fragment that is created only once.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import unnamed.BaseActivity;
import unnamed.UgcUploadFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

public class UploadUgcActivity extends BaseActivity {

    // Used to initialize and show a new upload fragment.
    public static Intent createIntent(Context context, boolean isRaw, String messageName, String ugcFileUrl, boolean runInBackground) {

        Intent intent = new Intent(context, UploadUgcActivity.class);
        intent.putExtra("Ugc_Audio_Format_Raw", isRaw);
        // Optional values are left out when null, so bundle.getString reads null for them in
        // onCreate.
        if (messageName != null) {
            intent.putExtra("Ugc_Message_Name", messageName);
        }
        if (ugcFileUrl != null) {
            intent.putExtra("Ugc_FileUrl", ugcFileUrl);
        }
        intent.putExtra("Ugc_Upload_Run_In_Background", runInBackground);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The raw-format flag is the only extra this screen requires.
        if (isExtraMissing("Ugc_Audio_Format_Raw")) {
            return;
        }

        // A transparent background and no content view let the screen beneath stay visible while
        // the fragment works.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Bundle bundle = getIntent().getExtras();

        final boolean isRaw = bundle.getBoolean("Ugc_Audio_Format_Raw");
        final String messageName = bundle.getString("Ugc_Message_Name");
        final String ugcFileUrl = bundle.getString("Ugc_FileUrl");
        // Defaults to false when the extra is absent.
        final boolean runInBackground = bundle.getBoolean("Ugc_Upload_Run_In_Background", false);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("fragment.uploadUgc");

        if (fragment == null) {
            // The third argument is always null from this screen. The fragment is added without a
            // container, so it has no visible layout here.
            fragment = UgcUploadFragment.newInstance(isRaw, messageName, null, ugcFileUrl, runInBackground);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(fragment, "fragment.uploadUgc");
            ft.commit();
        }
    }

}
