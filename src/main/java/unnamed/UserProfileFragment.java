/*
 * Decides which startup route the app takes once a caller-setting profile is available: an
 * exit-only popup, a reactivation offer, the intro page or the home screen. newInstance stores the
 * profile as protobuf bytes in the fragment arguments, onCreate parses them back and queues
 * handleProfileStatus, which branches on validity, then the corporate flag, then the status
 * ordinal. Routes that let the user in go through recordAppStart, which bumps start counters and
 * then reaches launchHome through proceedAfterSplash. Popups with a CALLBACK action come back
 * through onDialogResult, where a reactivation request ends, via ReactivateCallback, in either
 * recordAppStart or a failure popup.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.protobuf.InvalidProtocolBufferException;
import com.altarel.mobile.android.analytics.install.InstallTracker;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.HomeActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.IntroActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.SplashActivity;
import com.vodafone.android.app.rbt.R;

public class UserProfileFragment extends BaseFragment implements PopupDialogFragment.PopupListener {
    private static final String AWAITING_ACTIVATION_POPUP_TAG = "awaitingActivationPopup";
    private static final String REACTIVATION_FAILED_POPUP_TAG = "reactivationFailedPopup";
    private static final String ARG_PROFILE = "profile";
    private static final String INVALID_PARTNER_POPUP_TAG = "invalidPartnerPopup";
    private static final String REACTIVATION_POPUP_TAG_AWAITING_ACTIVATION = "reactivationPopupAwaitingActivation";
    private static final String REACTIVATION_POPUP_TAG_SUSPENDED = "reactivationPopupSuspended";
    private static final String CORPORATE_POPUP_TAG = "corporatePopup";
    private static final String CONTRACT_SUSPENDED_POPUP_TAG = "contractSuspendedPopup";
    /**
     * Parsed from the arguments in onCreate; it stays null when the argument byte array is absent.
     */
    public CallerSettings.CallerSetting profile;

    /**
     * Inside SplashActivity the launch is deferred until waitForSplash runs the callback, and the
     * event and fragment are handed along. Inside any other activity home opens at once.
     */
    public static void proceedAfterSplash(SplashActivity.SplashEvent event, final BaseFragment fragment) {
        final FragmentActivity activity = fragment.requireActivity();
        if (activity instanceof SplashActivity) {
            final SplashActivity sa = (SplashActivity) activity;
            sa.waitForSplash(() -> launchHome(fragment), event, fragment);
        } else {
            launchHome(fragment);
        }
    }

    /**
     * Opens the home screen, using a scene transition that shares the splash animation view under
     * the name "bg" when the host is the splash screen. If the launching intent carries a
     * "forwardIntent" extra, the launch is fresh and the extra resolves to an activity in this
     * package, that intent is opened either instead of home or on top of it.
     */
    public static void launchHome(Fragment fragment) {
        Activity activity = fragment.requireActivity();

        boolean launchedBySplashScreen = activity instanceof SplashActivity;

        Bundle options = null;
        if (launchedBySplashScreen) {
            LottieAnimationView animationView = ActivityCompat.requireViewById(activity, R.id.animation_splash_screen);
            options = ActivityOptions.makeSceneTransitionAnimation(activity, Pair.create(animationView, "bg")).toBundle();
        }

        Intent homeIntent = HomeActivity.createIntent(activity);
        // set to 1 when the home and forward intents are started together
        int intents = 0;

        if (!launchedBySplashScreen) {
            // start a fresh task unless coming from the splash screen
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        Intent intent = activity.getIntent();
        Intent forwardIntent = intent.getParcelableExtra("forwardIntent");
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is set when the task is reopened from recents; in
        // that case the stored forward intent is not replayed and only home opens.
        boolean freshLaunch = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;

        if ((forwardIntent != null) && freshLaunch && isOwnActivity(activity, forwardIntent)) {
            // The forward intent arrives as an extra, so its URI grant flags are cleared before
            // this app starts it; otherwise starting it would pass this app's read, write,
            // persistable or prefix URI grants to the target.
            forwardIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            Logger.addExtras(forwardIntent, true, activity, null, null);
            ComponentName forwardComponent = forwardIntent.getComponent();
            // isOwnActivity has already pinned an explicit component, so this comparison works.
            // When the target is the home component, the forward intent takes homeIntent's place
            // and gets the same task flags and splash extra.
            if ((forwardComponent != null) && (forwardComponent).equals(homeIntent.getComponent())) {
                // the forward intent already targets the home screen
                if (!launchedBySplashScreen) {
                    forwardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                forwardIntent.putExtra("LAUNCHED_BY_SPLASH_SCREEN", launchedBySplashScreen);
                activity.startActivity(forwardIntent, options);
            } else {
                // Marking two intents forces finish() below, because this path starts the
                // activities without the splash transition options.
                intents = 1;
                // open home first, with the forward target on top of it
                homeIntent.putExtra("LAUNCHED_BY_SPLASH_SCREEN", false);
                // startActivities builds a back stack with home under the forward target, so Back
                // from the target lands on home; homeIntent keeps its new-task and clear-task
                // flags when the host is not the splash screen.
                activity.startActivities(new Intent[] { homeIntent, forwardIntent });
            }
        } else {
            Logger.addExtras(homeIntent, true, activity, null, null);
            homeIntent.putExtra("LAUNCHED_BY_SPLASH_SCREEN", launchedBySplashScreen);
            activity.startActivity(homeIntent, options);
        }

        // The host finishes at once when two activities were started or when it is not the splash
        // screen. Otherwise the default window animation is suppressed and finishing is left to
        // SplashActivity through its finishOnStop flag.
        if ((intents == 1) || !launchedBySplashScreen) {
            activity.finish();
        } else {
            activity.overridePendingTransition(0, 0);
            ((SplashActivity) activity).finishOnStop = true;
        }
    }

    /**
     * Returns false when nothing resolves or when the resolved activity belongs to another
     * package. On success it also sets that explicit component on the intent, which launchHome
     * then compares with the home component.
     */
    private static boolean isOwnActivity(Activity activity, Intent intent) {
        ComponentName target = intent.resolveActivity(activity.getPackageManager());
        if ((target == null) || !activity.getPackageName().equals(target.getPackageName())) {
            return false;
        }
        intent.setComponent(target);
        return true;
    }

    /**
     * The profile must be non-null because toByteArray is called on it. Keeping it as bytes under
     * ARG_PROFILE lets it be rebuilt from the arguments, and retain-instance keeps the fragment
     * across configuration changes.
     */
    public static UserProfileFragment newInstance(CallerSettings.CallerSetting profile) {
        UserProfileFragment h = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putByteArray(ARG_PROFILE, profile.toByteArray());
        h.setArguments(args);
        h.setRetainInstance(true);
        return h;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Bytes that fail protobuf parsing raise a RuntimeException, so creation fails instead of
        // going on with a partial profile.
        byte[] ba = getArguments().getByteArray(ARG_PROFILE);
        if (ba != null) {
            try {
                CallerSettings.CallerSetting.Builder builder = CallerSettings.CallerSetting.newBuilder();
                builder.mergeFrom(ba);
                profile = builder.build();
            } catch (InvalidProtocolBufferException e) {
                throw new RuntimeException(e);
            }
        }
        // Routing is queued on requestQueue rather than run inline in onCreate.
        requestQueue.execute(this::handleProfileStatus);
    }

    /**
     * Checks run in a fixed order: a profile rejected by ProfileValidator gets the invalid-partner
     * popup, then a corporate profile gets the corporate popup, and only then is the status
     * examined. Every popup here records an InstallTracker engagement first. Popups whose actions
     * are all EXIT never route back to onDialogResult.
     */
    public final void handleProfileStatus() {
        boolean ok = ProfileValidator.isValid(profile);
        if (!ok) {
            SplashActivity.SplashEvent event = SplashActivity.SplashEvent.PROFILE_RECEIVED_WRONG_OPERATOR;
            InstallTracker.recordEngagement(requireContext(), event);
            PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
            builder.setTitle(R.string.home_error_invalid_partner_popup_title);
            builder.setMessage(R.string.home_error_invalid_partner_popup_message);
            builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.EXIT);
            builder.args.putInt("positiveId", R.string.common_ok_button);
            builder.setPageNameId(R.string.tracker_startup_error_invalid_partner_popup);
            builder.build().showDialog(requireFragmentManager(), INVALID_PARTNER_POPUP_TAG);
        } else if (profile.corporate) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_startup_user_status_corporate_event);
            InstallTracker.recordEngagement(requireContext(), SplashActivity.SplashEvent.PROFILE_RECEIVED_CORPORATE);
            PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
            builder.setTitle(R.string.home_error_corporate_popup_title);
            builder.setMessage(R.string.home_error_corporate_popup_message);
            builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.EXIT);
            builder.args.putInt("positiveId", R.string.common_ok_button);
            builder.setPageNameId(R.string.tracker_startup_error_corporate_popup);
            builder.build().showDialog(requireFragmentManager(), CORPORATE_POPUP_TAG);
        } else {
            // Dispatch uses the enum's ordinal position, so reordering the status enum changes the
            // routing. Ordinals 0 and 4 open the intro, 2 enters directly, 1 shows an
            // acknowledgement popup, 3 and 5 depend on remote config, and 6 can only exit. Any
            // other ordinal does nothing, which leaves the current screen in place.
            switch (profile.status.ordinal()) {
                case 0:
                case 4: {
                    // user needs to be redirected to intro page
                    FragmentActivity activity = requireActivity();
                    // This uses the same splash deferral as proceedAfterSplash, but with openIntro
                    // as the continuation.
                    if (activity instanceof SplashActivity) {
                        SplashActivity splashActivity = (SplashActivity) activity;
                        splashActivity.waitForSplash(this::openIntro, SplashActivity.SplashEvent.INTRO_PAGE_SHOWN_AUTHENTICATED_WAITING_FOR_SPLASH_TIMEOUT, this);
                    } else {
                        openIntro();
                    }
                    break;
                }
                case 1: {
                    InstallTracker.recordEngagement(requireContext(), SplashActivity.SplashEvent.PROFILE_RECEIVED_ALERT_WAITING_ACTIVATION);
                    AnalyticsTracker.getInstance().trackEvent(R.string.tracker_startup_user_status_awaiting_activation_event);
                    PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
                    builder.setTitle(R.string.activation_error_waiting_activation_popup_title);
                    builder.setMessage(R.string.activation_error_waiting_activation_popup_message);
                    // CALLBACK together with this fragment's tag under "fragmentTag" sends OK back
                    // to onDialogResult with AWAITING_ACTIVATION_POPUP_TAG, which then records a
                    // start and proceeds.
                    builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.CALLBACK);
                    builder.args.putInt("positiveId", R.string.common_ok_button);
                    builder.args.putString("fragmentTag", getTag());
                    builder.setPageNameId(R.string.tracker_startup_awaiting_activation_popup);
                    builder.build().showDialog(requireFragmentManager(), AWAITING_ACTIVATION_POPUP_TAG);
                    break;
                }
                case 2: {
                    recordAppStart();
                    break;
                }
                case 3: {
                    // Only the END_OF_PERIOD_DEAD mode offers reactivation, where Cancel exits and
                    // OK sends the reactivate request. Every other mode lets the user in as
                    // normal.
                    if ((DeactivationMode) RemoteConfig.subscriptionDeactivationMode.get() == DeactivationMode.END_OF_PERIOD_DEAD) {
                        InstallTracker.recordEngagement(requireContext(), SplashActivity.SplashEvent.PROFILE_RECEIVED_ALERT_WAITING_DEACTIVATION);
                        AnalyticsTracker.getInstance().trackEvent(R.string.tracker_startup_user_status_awaiting_deactivation_event);
                        PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
                        builder.setTitle(R.string.home_error_awaiting_deactivation_popup_title);
                        builder.setMessage(R.string.home_error_awaiting_deactivation_popup_message);
                        builder.args.putSerializable("negativeAction", PopupDialogFragment.PopupAction.EXIT);
                        builder.args.putInt("negativeId", R.string.common_cancel_button);
                        builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.CALLBACK);
                        builder.args.putInt("positiveId", R.string.common_ok_button);
                        builder.args.putString("fragmentTag", getTag());
                        builder.setPageNameId(R.string.tracker_startup_awaiting_deactivation_popup);
                        // This tag is one of the two that onDialogResult treats as a reactivation
                        // request.
                        builder.build().showDialog(requireFragmentManager(), REACTIVATION_POPUP_TAG_AWAITING_ACTIVATION);
                    } else {
                        recordAppStart();
                    }
                    break;
                }
                case 5: {
                    // When the flag is on, a suspended user must accept reactivation (OK) or leave
                    // (Cancel).
                    if (RemoteConfig.subscriptionBlockSuspendedUsers.isEnabled()) {
                        InstallTracker.recordEngagement(requireContext(), SplashActivity.SplashEvent.PROFILE_RECEIVED_ALERT_SUSPENDED);
                        AnalyticsTracker.getInstance().trackEvent(R.string.tracker_startup_user_status_suspended_event);
                        // user is suspended
                        PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
                        builder.setTitle(R.string.home_error_suspended_popup_title);
                        builder.setMessage(R.string.home_error_suspended_popup_message);
                        builder.args.putSerializable("negativeAction", PopupDialogFragment.PopupAction.EXIT);
                        builder.args.putInt("negativeId", R.string.common_cancel_button);
                        builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.CALLBACK);
                        builder.args.putInt("positiveId", R.string.common_ok_button);
                        builder.args.putString("fragmentTag", getTag());
                        builder.setPageNameId(R.string.tracker_startup_suspended_popup);
                        builder.build().showDialog(requireFragmentManager(), REACTIVATION_POPUP_TAG_SUSPENDED);
                    } else {
                        // allow use if not blocking suspended users
                        recordAppStart();
                    }
                    break;
                }
                case 6: {
                    // No CALLBACK action is set, so this popup only exits and never reaches
                    // onDialogResult.
                    InstallTracker.recordEngagement(requireContext(), SplashActivity.SplashEvent.PROFILE_RECEIVED_CONTRACT_SUSPENDED);
                    AnalyticsTracker.getInstance().trackEvent(R.string.tracker_startup_user_status_contract_suspended_event);
                    PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
                    builder.setTitle(R.string.home_error_contract_suspended_popup_title);
                    builder.setMessage(R.string.home_error_contract_suspended_popup_message);
                    builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.EXIT);
                    builder.args.putInt("positiveId", R.string.common_ok_button);
                    builder.setPageNameId(R.string.tracker_startup_error_contract_suspended_popup);
                    builder.build().showDialog(requireFragmentManager(), CONTRACT_SUSPENDED_POPUP_TAG);
                    break;
                }
                default: { break; }
            }
        }
    }

    /**
     * Absent keys count from 0, so the first start writes 1 to both counters; for example, stored
     * values 4 and 1 become 5 and 2. The same write marks the pre-install notification as shown.
     * apply() commits asynchronously, and the method then proceeds to home with
     * PROFILE_RECEIVED_OK.
     */
    public final void recordAppStart() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        int totalNumberOfStarts = preferences.getInt("nr.of.app.start.times", 0) + 1;
        int numberOfStartsForCurrentVersion = preferences.getInt("nr.of.app.start.times.current.version", 0) + 1;
        preferences.edit().putInt("nr.of.app.start.times", totalNumberOfStarts)
                .putBoolean("preInstall.notification.shown", true)
                .putInt("nr.of.app.start.times.current.version", numberOfStartsForCurrentVersion)
                .apply();
        proceedAfterSplash(SplashActivity.SplashEvent.PROFILE_RECEIVED_OK, this);
    }

    /**
     * Finishing the host right after starting the intro means Back does not return to the splash
     * or profile screen.
     */
    public final void openIntro() {
        Activity activity = requireActivity();
        InstallTracker.recordEngagement(activity, SplashActivity.SplashEvent.INTRO_PAGE_SHOWN_AUTHENTICATED);
        IntroActivity.start(activity, ApiUrls.welcomeUrl());
        activity.finish();
    }

    @Override
    public void onDialogResult(PopupDialogFragment dialog, int choice, String tag) {
        if (REACTIVATION_POPUP_TAG_SUSPENDED.equals(tag) || REACTIVATION_POPUP_TAG_AWAITING_ACTIVATION.equals(tag)) {
            ReactivateCallback callback = new ReactivateCallback();
            // A single ReactivateCallback serves as both the success listener and the error
            // listener, wrapped together with requestQueue.
            CallbackWrapper cb = new CallbackWrapper<>(requestQueue, callback, callback);

            // The reactivate endpoint is built by appending a fixed path to ApiUrls.baseUrl, and
            // the last argument to requestProfileUpdate is passed as null.
            String url = ApiUrls.baseUrl + "/authenticated/subscription/reactivate";
            ProfileManager.requestProfileUpdate(url, cb, cb, null);
        } else if (AWAITING_ACTIVATION_POPUP_TAG.equals(tag)) {
            recordAppStart();
        }
    }

    /**
     * Being an inner class, it reaches the enclosing fragment through UserProfileFragment.this.
     * Only a SUCCESS status counts as success; any other status, or a network error, shows the
     * failure popup.
     */
    public final class ReactivateCallback implements Response.Listener<SetResponse.SetResult>, Response.ErrorListener {
        @Override
        public void onResponse(SetResponse.SetResult result) {
            if (result.status == SetResponse.ResponseStatus.SUCCESS) {
                // The toast is shown on the application instance and stays up for LENGTH_LONG
                // before the user is let in.
                Toast.makeText(RbtPlusApplication.instance, R.string.home_reactivation_success_toast, Toast.LENGTH_LONG).show();
                UserProfileFragment.onReactivationSuccess(UserProfileFragment.this);
            } else {
                UserProfileFragment.showReactivationFailedPopup(UserProfileFragment.this);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            UserProfileFragment.showReactivationFailedPopup(UserProfileFragment.this);
        }
    }

    /**
     * A successful reactivation continues along the normal entry path, which counts a start and
     * opens home.
     */
    public static void onReactivationSuccess(UserProfileFragment fragment) {
        fragment.recordAppStart();
    }

    /**
     * The failure popup offers only an EXIT action, so a failed reactivation ends with the user
     * leaving the app.
     */
    public static void showReactivationFailedPopup(UserProfileFragment fragment) {
        PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
        builder.setTitle(R.string.common_error_popup_title);
        builder.setMessage(R.string.home_reactivation_failed_popup_message);
        builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.EXIT);
        builder.args.putInt("positiveId", R.string.common_ok_button);
        builder.setPageNameId(R.string.tracker_startup_error_reactivation_popup);
        builder.build().showDialog(fragment.requireFragmentManager(), REACTIVATION_FAILED_POPUP_TAG);
    }
}
