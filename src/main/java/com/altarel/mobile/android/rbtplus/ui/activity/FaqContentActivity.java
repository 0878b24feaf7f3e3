package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vodafone.android.app.rbt.R;

import java.util.Collections;
import java.util.Map;

import unnamed.ApiUrls;
import unnamed.DrawerActivity;
import unnamed.WebContentActivity;

/**
 * Activity that shows the content of a FAQ page.
 */
public class FaqContentActivity extends WebContentActivity {
    /**
     * Constructor.
     */
    public FaqContentActivity() {
        // The stylesheet name is handed to WebContentActivity for this page type.
        super("faq.css");
    }

    /**
     * Starts activity.
     *
     * @param context  current context to instantiate intent
     * @param pageName name of the page to complete activity start url
     * @param title    title shown in the action bar
     */
    public static void start(final Context context, final String pageName, final CharSequence title) {
        final Intent intent = createIntent(context, pageName, title);
        context.startActivity(intent);
    }

    /**
     * @param context  current context to instantiate intent
     * @param pageName name of the page to complete activity start url
     * @param title    title shown in the action bar
     * @return new intent for the FaqContentActivity
     */
    public static Intent createIntent(final Context context, final String pageName, final CharSequence title) {
        final Intent intent = new Intent(context, FaqContentActivity.class);
        // The page name is encoded as a path segment before it is added to the base URL.
        intent.putExtra("webView.url.extra", ApiUrls.baseUrl + "/pages/content/faq/" + ApiUrls.encodeUrlPath(pageName));
        // The title may be null, e.g. from callers that pass no title.
        intent.putExtra("title", title);
        // Kept separately for the tracker page and the tracker params.
        intent.putExtra("pageName", pageName);
        return intent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getTrackerParams() {
        // singletonMap allows a null value, so a missing pageName gives a null parameter instead
        // of an exception.
        return Collections.singletonMap("vf.FaqPageIdentifier", getIntent().getStringExtra("pageName"));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The superclass may already finish in onCreate; loading then would be wasted.
        if (isFinishing()) {
            return;
        }
        loadContent();
        setupNavigation(DrawerActivity.NavigationMode.BACK_BACK, false, getIntent().getCharSequenceExtra("title"));
    }

    @Override
    public String getTrackerPage() {
        // The page name fills the format argument of the tracker string.
        return getString(R.string.tracker_faq_content_page, getIntent().getStringExtra("pageName"));
    }
}
