/*
 * Shows the ringtones of one artist, named by a string extra. createIntent stores the name.
 * onCreate returns early if the extra is absent; otherwise it builds an artist query URL and
 * passes it, with item-layout and empty-text resources, to a ToneListFragment added once under a
 * fixed tag. Back navigation with the shop title is set whenever the extra exists, even for an
 * empty name.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.vodafone.android.app.rbt.R;

import unnamed.ApiUrls;
import unnamed.DrawerActivity;
import unnamed.ToneListFragment;

/**
 * Activity that shows the tones of an artist.
 */
public final class ArtistToneListActivity extends DrawerActivity {
    /**
     * Used as the intent extra key and again as the fragment argument key for the same name.
     */
    private static final String ARTIST_NAME_PARAM = "artistName";

    public static Intent createIntent(final Context context, final String artistName) {
        final Intent intent = new Intent(context, ArtistToneListActivity.class);
        intent.putExtra(ARTIST_NAME_PARAM, artistName);
        return intent;
    }

    @Override
    public boolean isContentFirstMode(final RbtPlusApplication.SubscribeStep subscribeStep) {
        // Only the CONTENT_FIRST subscribe step counts as content-first mode for this screen;
        // every other step gives false.
        return subscribeStep == RbtPlusApplication.SubscribeStep.CONTENT_FIRST;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When isExtraMissing reports no artist extra, onCreate returns before any layout or
        // navigation is set up.
        if (isExtraMissing(ARTIST_NAME_PARAM)) {
            return;
        }

        setContentView(R.layout.activity_fragment_container);

        final String artistName = getIntent().getStringExtra(ARTIST_NAME_PARAM);
        // An empty or null name still gets the layout and navigation but leaves the container
        // without a fragment.
        if (!TextUtils.isEmpty(artistName)) {
            // add the fragment unless it already exists
            final FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag("fragment.artistToneList") == null) {
                // The base URL is read when the fragment is created, and the artist name is passed
                // through ApiUrls.urlEncode before it is appended as the artistName query value.
                final String url = ApiUrls.baseUrl + "/content/rbt/artist?artistName=" + ApiUrls.urlEncode(artistName);
                final ToneListFragment fragment = new ToneListFragment();
                Bundle fragmentArgs = new Bundle();
                fragmentArgs.putString("URL", url);
                fragmentArgs.putInt("itemLayoutId", R.layout.listitem_common_tone_no_artist);
                fragmentArgs.putInt("emptyTextId", R.string.lbl_common_no_tones_available);
                fragmentArgs.putString(ARTIST_NAME_PARAM, artistName);
                fragment.setArguments(fragmentArgs);

                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.fragment_container, fragment, "fragment.artistToneList");
                transaction.commit();
            }
        }

        setupNavigation(DrawerActivity.NavigationMode.BACK_BACK, false, getText(R.string.actionbar_shop_title));
    }
}
