package com.altarel.mobile.android.rbtplus.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.vodafone.android.app.rbt.R;

import java.util.Map;

import unnamed.ActivationFragment;
import unnamed.PopupDialogFragment;
import unnamed.AnalyticsTracker;
import unnamed.ApiUrls;
import com.android.volley.Response;
import unnamed.WebContentActivity;
import unnamed.CallbackWrapper;
import unnamed.CallerSettings;
import unnamed.ContentType;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import unnamed.Logger;
import unnamed.NoTokenException;
import unnamed.ProfileManager;
import com.android.volley.VolleyError;
import unnamed.UserProfileFragment;

/**
 * The Intro Activity shows a walkthrough of the app in a web view and handles the
 * rbtplus:// actions triggered from it.
 */
public final class IntroActivity extends WebContentActivity {

    /**
     * Holds the first URL reported to onPageLoaded. getTrackingPageName compares later URLs
     * against it to decide between the register and intro page names.
     */
    public String firstLoadedUrl;

    public IntroActivity() {
        super(null);
    }

    /**
     * The URL is stored under the key getTrackingPageName reads, so intents built here always
     * carry it.
     */
    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, IntroActivity.class);
        intent.putExtra("webView.url.extra", url);
        return intent;
    }

    public static void start(Context context, String url) {
        Intent intent = createIntent(context, url);
        Logger.addExtras(intent, true, context, null, null);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the base class finishes the activity during its onCreate, the early return skips the
        // rest. The step stays TUTORIAL until onPause sees isFinishing and resets it.
        RbtPlusApplication.instance.setSubscribeStep(RbtPlusApplication.SubscribeStep.TUTORIAL);

        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        disableDrawer();

        loadInitialUrl();
    }

    @Override
    public String getTrackingPageName() {
        boolean isRegistering = getIntent().getStringExtra("webView.url.extra").equals(ApiUrls.registerUrl());

        if (isRegistering || (firstLoadedUrl != null && !firstLoadedUrl.equals(currentUrl))) {
            return getString(R.string.tracker_register_page);
        } else {
            return getString(R.string.tracker_intro_page);
        }
    }

    @Override
    public Map<String, Object> getTrackingAttributes() {
        // No extra attributes are sent with the tracked page.
        return null;
    }

    @Override
    public void onPageLoaded(String currentUrl) {
        // The first page load only records its URL and tracks nothing. Every later load tracks a
        // page view unless analytics is disabled. The page name is computed from the inherited
        // currentUrl field, not from this parameter.
        if (firstLoadedUrl == null) {
            firstLoadedUrl = currentUrl;
        } else if (!AnalyticsTracker.getInstance().isDisabled()) {
            AnalyticsTracker.getInstance().trackPage(this, getTrackingPageName());
        }
    }

    @Override
    public void handleUrlAction(String action) {
        final RbtPlusApplication app = RbtPlusApplication.instance;
        Intent intent = null;

        switch (action) {
            case "rbtplus://start_app":
                showLoading();

                // One listener instance serves as both the success and the error callback. It is
                // wrapped together with the base class's requestTag.
                final StartupListener listener = new StartupListener();
                final CallbackWrapper wrapper = new CallbackWrapper<>(requestTag, listener, listener);
                ProfileManager.fetchProfile(wrapper, wrapper);
                break;

            case "rbtplus://register":
                loadPage(ApiUrls.registerUrl());
                break;

            case "rbtplus://subscribe":
                // The result for request code 2 is handled in onActivityResult, which adds an
                // ActivationFragment.
                startActivityForResult(
                        AuthenticationActivity.createActionIntent(
                                IntroActivity.this,
                                "com.altarel.mobile.android.rbtplus.REGISTER"),
                        2);
                break;

            case "rbtplus://tutorial":
                app.setSubscribeStep(RbtPlusApplication.SubscribeStep.TUTORIAL);
                intent = TutorialHomeActivity.createIntent(this);
                break;

            case "rbtplus://selectIgt":
            case "rbtplus://promotion": // fall through
                // Both actions lead to the same select flow and step.
                app.setSubscribeStep(RbtPlusApplication.SubscribeStep.SELECT_IGT);
                intent = SpecialSelectIgtFlowActivity.createIntent(this);
                break;

            case "rbtplus://selectRbt":
                app.setSubscribeStep(RbtPlusApplication.SubscribeStep.SELECT_RBT);
                intent = SelectRbtIntroFlowActivity.newIntent(this);
                break;

            case "rbtplus://contentFirst":
                app.setSubscribeStep(RbtPlusApplication.SubscribeStep.CONTENT_FIRST);
                intent = ShopSwipeTabActivity.createIntent(this);
                // Unlike the other flows, this one also starts an analytics funnel.
                AnalyticsTracker.getInstance().startFunnel(R.string.tracker_onboarding_sign_up_funnel_name);
                break;

            default:
                // Actions not listed here fall through to the base class. intent stays null, so
                // nothing is started below.
                super.handleUrlAction(action);
        }

        // Only the flow cases set intent. The subscribe step is read after the switch, so the
        // value just set is the one logged into the extras.
        if (intent != null) {
            Logger.addExtras(intent, true, this, ContentType.SUBSCRIPTION,
                    app.subscribeStep.toString());
            startActivity(intent);
        }
    }

    /**
     * Inner, non-static class, so its callbacks use this activity's fragment manager, view flipper
     * and startActivityForResult.
     */
    public final class StartupListener implements Response.Listener<CallerSettings.CallerSetting>,
            Response.ErrorListener {
        @Override
        public void onResponse(final CallerSettings.CallerSetting response) {
            final FragmentManager fragmentManager = getSupportFragmentManager();

            // The headless fragment is added once under "StartupCheckFragment". A later successful
            // fetch while it is still present does nothing.
            if (fragmentManager.findFragmentByTag("StartupCheckFragment") == null) {
                final UserProfileFragment fragment = UserProfileFragment.newInstance(response);

                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(fragment, "StartupCheckFragment");
                transaction.commit();
            }
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            // Switches the base class's view flipper to its third child (index 2) before the error
            // is handled.
            viewFlipper.setDisplayedChild(2);

            // A missing token leads to login with request code 1. On RESULT_OK, onActivityResult
            // fetches the profile again, so the flow comes back to this listener.
            if (error instanceof NoTokenException) {
                startActivityForResult(
                        AuthenticationActivity.createActionIntent(
                                IntroActivity.this,
                                "com.altarel.mobile.android.rbtplus.LOGIN"),
                        1);
            } else {
                final FragmentManager fragmentManager = getSupportFragmentManager();

                PopupDialogFragment.showErrorDialog(fragmentManager);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // Repeats the start_app fetch once login succeeded. A cancelled login leaves the
                // screen as the error handler set it.
                if (resultCode == Activity.RESULT_OK) {

                    showLoading();

                    final StartupListener listener = new StartupListener();
                    final CallbackWrapper wrapper = new CallbackWrapper<>(requestTag, listener, listener);
                    ProfileManager.fetchProfile(wrapper, wrapper);
                }

                break;

            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    final FragmentManager fragmentManager = getSupportFragmentManager();

                    // Added once under "ActivationFragment", so a repeated subscription result
                    // does not stack copies.
                    if (fragmentManager.findFragmentByTag("ActivationFragment") == null) {
                        final ActivationFragment fragment = ActivationFragment.newInstance(null, 0);

                        final FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.add(fragment, "ActivationFragment");
                        transaction.commit();
                    }
                }

                break;
        }
    }

    @Override
    public void onPause() {
        if(webView != null) {
            // The resetPreview script runs on every pause, including temporary ones such as
            // another activity opening on top.
            webView.loadUrl("javascript:resetPreview();");
        }

        // The step is cleared only when leaving for good. A temporary pause keeps it for the flow
        // the user went into.
        if (isFinishing()) {
            RbtPlusApplication.instance.subscribeStep = RbtPlusApplication.SubscribeStep.NONE;
        }

        super.onPause();
    }
}
