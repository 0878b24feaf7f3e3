/*
 * Turns an incoming deep link URI into an intent for one of the app's screens, then finishes
 * without showing any UI. resolveIntent normalizes the path: for a custom scheme the authority
 * becomes the first segment, and an optional vN prefix is checked and dropped. It then switches on
 * the first segment. onNewIntent, which onCreate also calls, starts the resolved intent directly,
 * or restarts the task through SplashActivity with the resolved intent as an extra. The activity
 * also serves as its own tracker provider, and resolveIntent uses it for tone links.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AnalyticsTracker;
import unnamed.BaseActivity;
import unnamed.ContentType;
import unnamed.Logger;
import unnamed.RemoteConfig;

/**
 * Activity that transforms deep links to intents and invokes other activities.
 */
@SuppressWarnings("unused")
public class DeepLinkSwitchBoardActivity extends BaseActivity implements AnalyticsTracker.TrackerProvider {

    /**
     * Given a deep link uri, create the intent for that uri, or return null if the uri can't be resolved.
     *
     * @param uri     deep link
     * @param context current context
     * @return intent for given deep link
     */
    public static Intent resolveIntent(final Uri uri, final Context context) {
        // Opaque URIs have no hierarchical path to route on, so they resolve to null.
        if (uri.isOpaque()) {
            // e.g. mailto: URIs
            return null;
        }

        final String scheme = uri.getScheme();
        final String authority = uri.getAuthority();

        List<String> pathSegments;
        if ((authority != null) && (scheme != null) && !scheme.startsWith("http")) {
            // e.g. scheme://home/... on URIs with AUTHORITY and non-http SCHEME
            final List<String> origPathSegments = uri.getPathSegments();
            pathSegments = new ArrayList<>(origPathSegments.size() + 1);
            pathSegments.add(authority);
            pathSegments.addAll(origPathSegments);
        } else {
            // e.g. http(s) URLs, where the path starts after the host
            pathSegments = uri.getPathSegments();
        }

        if (pathSegments.isEmpty()) {
            return null;
        }

        // remove version prefix if exists
        final Matcher matcher = versionPattern.matcher(pathSegments.get(0));
        // matches() needs the whole segment, so [v3, shop] reads version 3, which is accepted and
        // leaves [shop]. [v5, shop] is rejected. A segment like "v2x" is not treated as a version.
        if (matcher.matches()) {
            final int pathVersion = Integer.parseInt(matcher.group(1));
            if (pathVersion > 4) {
                Log.w(
                        "RbtPlus",
                        "URL requires minimum parser version " + pathVersion
                                + ", but parser supports only version 4. Rejecting deep link."
                );
                return null;
            }

            // this is a versioned url,
            // the actual path starts with the second entry
            pathSegments = pathSegments.subList(1, pathSegments.size());
            // A bare version such as [v2] leaves no path and resolves to null.
            if (pathSegments.isEmpty()) {
                return null;
            }
        }
        switch (pathSegments.get(0)) {
            case "home": {
                final Intent intent = HomeActivity.createIntent(context);
                // home/promotionPopup/7 puts "7" as promotionPopupId and removes any
                // sourceIsGlobal extra on the created intent. Shorter home paths return the plain
                // home intent.
                if ((pathSegments.size() >= 3) && ("promotionPopup".equals(pathSegments.get(1)))) {
                    intent.putExtra("promotionPopupId", pathSegments.get(2));
                    intent.removeExtra("sourceIsGlobal");
                }
                return intent;
            }
            case "shop": {
                // Only shop/id/<id> selects a shop; any other shop path passes null as shopId.
                final String shopId = (pathSegments.size() >= 3) && "id".equals(pathSegments.get(1)) ? pathSegments.get(2) : null;

                final String modeQuery = uri.getQueryParameter("mode");
                // The remote-config default holds unless the mode query is tiles or grid (grid) or
                // list (no grid). Unknown mode values keep the default.
                boolean showAsGrid = RemoteConfig.shopShowGridViewByDefault.get();
                if (modeQuery != null) {
                    switch (modeQuery) {
                        case "tiles":
                        case "grid":
                            showAsGrid = true;
                            break;
                        case "list":
                            showAsGrid = false;
                            break;
                    }
                }

                return ShopSwipeTabActivity.createIntentForShop(context, shopId, showAsGrid);
            }
            case "rbtLibrary":
                return UserLibraryActivity.createIntent(context);
            case "rbt": {
                // A missing second segment becomes an empty string, so the comparisons below fail
                // instead of throwing.
                final String rbtAction = pathSegments.size() > 1 ? pathSegments.get(1) : "";
                // rbt/id/<toneId> opens that tone; rbt/id alone falls through to null.
                if ("id".equals(rbtAction) && (pathSegments.size() >= 3)) {
                    final String trackerPage;
                    // From onNewIntent the context is this activity, whose tracker page is the
                    // deep link page. Other contexts that are not providers fall back to that same
                    // string resource.
                    if (context instanceof AnalyticsTracker.TrackerProvider) {
                        // if the context is a tracker provider use its tracker page
                        trackerPage = ((AnalyticsTracker.TrackerProvider) context).getTrackerPage();
                    } else {
                        // use the default page name for unknown contexts
                        trackerPage = context.getString(R.string.tracker_deep_link_page);
                    }
                    return ShowToneActivity.createIntentById(context, pathSegments.get(2), trackerPage);
                } else if ("search".equals(rbtAction)) {
                    // rbt/search uses a non-empty term first and tries artist only when term is
                    // missing or empty. If neither is set, the link resolves to null.
                    final String term = uri.getQueryParameter("term");
                    if (!TextUtils.isEmpty(term)) {
                        return SearchActivity.newIntent(context, term);
                    } else {
                        final String artist = uri.getQueryParameter("artist");
                        if (!TextUtils.isEmpty(artist)) {
                            return ArtistToneListActivity.createIntent(context, artist);
                        }
                    }
                }

                return null;
            }
            case "ugcLibrary":
                return PersonalMessagesLibraryActivity.newIntent(context);
            case "settings": {
                // A missing second segment becomes an empty string, and any subpath not listed
                // below resolves to null.
                final String settingsAction = pathSegments.size() > 1 ? pathSegments.get(1) : "";
                switch (settingsAction) {
                    case "myAccount":
                        return AccountAdminActivity.createIntent(context);
                    case "default":
                        return DefaultSettingsActivity.createIntent(context);
                    case "callers":
                        return CallerListActivity.createIntent(context);
                    case "groups":
                        return GroupListActivity.createIntent(context);
                    case "addressBookPick":
                        return PickContactActivity.newPickIntentByMode(context, false, R.string.tracker_home_pick_contact_page);
                    case "selectSpecialIgt":
                        return SpecialSelectIgtFlowActivity.createIntent(context);
                }
                return null;
            }
            case "faq": {
                // faq/<id> opens one page, while a bare faq opens the FAQ list.
                if (pathSegments.size() >= 2) {
                    final String faqId = pathSegments.get(1);
                    CharSequence title = uri.getQueryParameter("title");
                    if (title == null) {
                        // Without a title query, the page id is compared to remote-config keys.
                        // The terms key or the karaoke contest terms key gives the terms title,
                        // the withdrawal key gives the withdrawal title, and anything else gives
                        // the FAQ title.
                        title = context.getText(
                                faqId.equals(RemoteConfig.termsTextKey.get()) || faqId.equals(RemoteConfig.karaokeContestTermsTextKey.get()) ? R.string.actionbar_terms_title
                                        : faqId.equals(RemoteConfig.withdrawalTextKey.get()) ? R.string.actionbar_withdrawal_title : R.string.actionbar_faq_title
                        );
                    }
                    return FaqContentActivity.createIntent(context, faqId, title);
                } else {
                    return FaqListActivity.createIntent(context);
                }
            }
        }
        // A first segment that matches no case resolves to null.
        return null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch intent goes through the same handler as later intents, so first and repeated
        // deep links are handled the same way.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        final Uri uri = intent.getData();
        // With no data URI there is nothing to resolve, so the activity just closes.
        if (uri == null) {
            finish();
        } else {
            // convert to intent (if supported)
            final Intent newIntent = resolveIntent(uri, this);
            // Starts the target directly only when at least one HomeActivity instance exists and
            // no subscription is in progress. In that branch an unresolved link starts nothing.
            if ((HomeActivity.instanceCount > 0) && !(RbtPlusApplication.instance.isSubscribing())) {
                if (newIntent != null) {
                    // Passes the deep link content type and the link's sourceInfo query value,
                    // which may be null, to Logger.addExtras for the started intent.
                    Logger.addExtras(newIntent, true, null, ContentType.DEEP_LINK, uri.getQueryParameter("sourceInfo"));
                    startActivity(newIntent);
                }
            } else {
                // otherwise forward the request to the splash activity in a new task
                final Intent singleInstanceIntent = new Intent(this, SplashActivity.class);
                // CLEAR_TASK together with NEW_TASK discards the existing task, so the splash
                // screen starts from an empty task.
                singleInstanceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                Logger.addExtras(singleInstanceIntent, true, null, ContentType.DEEP_LINK, uri.getQueryParameter("sourceInfo"));
                // An unresolved link still launches the splash screen, only without a
                // forwardIntent extra.
                if (newIntent != null) {
                    singleInstanceIntent.putExtra("forwardIntent", newIntent);
                }

                startActivity(singleInstanceIntent);
            }

            // Finishes in every branch, so this activity does not stay in the task.
            finish();
        }
    }

    @Override
    public String getTrackerPage() {
        return getString(R.string.tracker_deep_link_page);
    }

    @Override
    public Map<String, Object> getTrackerParams() {
        return null;
    }

    @Override
    public Activity getTrackerActivity() {
        return this;
    }

    // a version can be added as first path element (e.g. v2); links requiring a newer parser are rejected
    public static final Pattern versionPattern = Pattern.compile("v(\\d+)");
}
