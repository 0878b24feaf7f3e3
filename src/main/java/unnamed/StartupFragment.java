/*
 * Runs app startup as a fixed chain of steps and then opens the first screen. The steps run in
 * array order, and each runs only when the previous one calls runStep. Quick steps call it at
 * their end. Steps that wait on the config request, the permission prompt or a popup call it from
 * a callback or a dialog button, which finds this fragment through the "startup.fragment" tag. The
 * last step fetches the profile, and StartupResultCallback chooses onboarding, intro, login or
 * home. stepIndex, stepRunning and configError live on this retained instance, so progress
 * outlasts activity recreation.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.iid.InstanceIdResult;

import com.google.firebase.iid.FirebaseInstanceId;
import com.altarel.mobile.android.analytics.install.InstallTracker;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.AuthenticationActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.IntroActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.OnboardingFlowActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.SplashActivity;
import com.altarel.mobile.android.rbtplus.ui.widget.LoadingErrorContentViewFlipper;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;
import zendesk.support.Support;

public class StartupFragment extends BaseFragment implements PopupDialogFragment.PopupListener {
    /**
     * Each permission the startup flow requires before it continues; each entry's index selects
     * its row in permissionRationaleIds.
     */
    public static final String[] CONTACT_PERMISSIONS = {Manifest.permission.READ_CONTACTS};
    /**
     * One row per entry of CONTACT_PERMISSIONS, giving two message ids: column 0 for the retry
     * popup and column 1 for the popup that sends the user to system settings.
     */
    public static final int[][] permissionRationaleIds = {
            {R.string.mandatory_permission_popup_contacts_retry_message, R.string.mandatory_permission_popup_contacts_settings_message}
    };
    /**
     * Every label passed to runStep, each followed by a comma. When runStep rejects a call, this
     * trail goes into the exception message to show how the chain got there.
     */
    public final StringBuilder stepLog = new StringBuilder();
    /**
     * The step order. runStep always runs steps[stepIndex], whatever label it is given, so
     * reordering this array reorders startup. A step that depends on loaded remote config, such as
     * initZendesk or showUpgradeDialog, must stay after fetchClientConfig. Only fetchProfile, the
     * last step, never calls runStep; any further call throws.
     */
    public final Runnable[] steps = {
            this::fetchClientConfig,
            this::readInstallReferrer,
            this::onIntroReady,
            this::ensureActivity,
            this::requestContactsPermission,
            this::clearCachedUser,
            this::initPushNotifications,
            this::initZendesk,
            this::showUpgradeDialog,
            this::completeVersionCheck,
            this::showTrackingSettingsPopup,
            this::showNotificationSettingsPopup,
            this::resetSession,
            this::fetchProfile
    };
    /**
     * Only set while the view exists: onCreateView assigns it and onDestroyView clears it.
     */
    public LoadingErrorContentViewFlipper contentFlipper;
    /**
     * Kept after a failed config request so that a recreated view shows the error again instead of
     * the loading child.
     */
    public ErrorInfo configError;
    /**
     * Index of the next step to run. It is incremented only inside the runner task, never by the
     * label passed to runStep.
     */
    public int stepIndex;
    /**
     * True from the moment runStep queues a step until the runner starts it. A second runStep in
     * that window throws.
     */
    public boolean stepRunning;
    /**
     * Set just before the system permission prompt, so onRequestPermissionsResult handles only a
     * result this fragment asked for and handles it once.
     */
    public boolean permissionRequested;

    public StartupFragment() {
        // A retained instance is not created again when the activity is recreated, so onCreate's
        // runStep("oC") starts the chain only once and stepIndex is kept.
        setRetainInstance(true);
    }

    /**
     * Records the unauthenticated intro event and opens the intro page at the welcome URL. It then
     * finishes the hosting activity so back navigation does not return to startup.
     */
    public static void openIntroAndFinish(StartupFragment fragment) {
        Activity activity = fragment.requireActivity();

        InstallTracker.recordEngagement(activity, SplashActivity.SplashEvent.INTRO_PAGE_SHOWN_UNAUTHENTICATED);
        IntroActivity.start(activity, ApiUrls.welcomeUrl());
        activity.finish();
    }

    public static void openQuickOnboardingAndFinish(StartupFragment fragment) {
        Activity activity = fragment.requireActivity();

        InstallTracker.recordEngagement(activity, SplashActivity.SplashEvent.QUICK_ONBOARDING);
        OnboardingFlowActivity.start(activity);
        activity.finish();
    }

    /**
     * The startup fragment must be registered under this tag. Dialog callbacks and
     * completeVersionCheck reach runStep through this lookup.
     */
    public static StartupFragment findStartupFragment(FragmentManager manager) {
        return (StartupFragment) manager.findFragmentByTag("startup.fragment");
    }

    /**
     * Step 0. It ends without calling runStep; ClientConfigCallback advances the chain once the
     * config arrives.
     */
    public final void fetchClientConfig() {
        InstallTracker.recordEngagement(requireContext(), SplashActivity.SplashEvent.FETCHING_CLIENT_CONFIG);

        // Sets up ApiUrls so that loadClientConfig can build its URL from ApiUrls.baseUrl.
        ApiUrls.init();
        loadClientConfig();
    }

    /**
     * Step 8. When no prompt is due it advances directly. Otherwise the chain waits for
     * UpdateAppDialog's negative or neutral button. Its positive button opens the store page and
     * finishes the activity, so the chain stops there.
     */
    public final void showUpgradeDialog() {
        PopupDialogFragment.PopupAction subclassAction = PopupDialogFragment.PopupAction.SUBCLASS;
        Context context = requireContext();
        InstallTracker.recordEngagement(context, SplashActivity.SplashEvent.UPGRADE_DIALOG);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // These remote values are only meaningful after step 0 has applied the fetched config.
        int recommendedVersion = RemoteConfig.recommendedVersionCode.get();
        int minimalVersion = RemoteConfig.minimalVersionCode.get();
        List<Integer> forbiddenVersions = (List<Integer>) RemoteConfig.versionCodeForbiddenList.getValue();
        // Stores the recommended version for which the user ticked the checkbox; 0 until that
        // happens.
        int lastOfferedVersion = prefs.getInt("upgrade.last.offered.version", 0);
        // 20031039 is the version code of this build
        boolean mandatory = 20031039 < minimalVersion || forbiddenVersions.contains(20031039);

        // Worked example: with recommended 20031040, minimal 0, an empty forbidden list and last
        // offered 0, no branch skips, so the optional dialog is shown. After the box is ticked,
        // last offered is 20031040 and later starts skip it. If minimal is 20031040, the update is
        // mandatory and the dialog always appears.
        if (!mandatory && (20031039 >= recommendedVersion || lastOfferedVersion == recommendedVersion)) {
            runStep("cIUIPON");
            return;
        }

        // UpdateAppDialog reads this flag in configureDialog to hide the checkbox.
        Bundle args = new Bundle();
        args.putBoolean("update.mandatory", mandatory);

        PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilderWithArgs(args);
        builder.setTitle(mandatory ? R.string.update_mandatory_title : R.string.update_optional_title);
        builder.setMessage(mandatory ? R.string.update_mandatory_message : R.string.update_optional_message);
        builder.args.putSerializable("positiveAction", subclassAction);
        builder.args.putInt("positiveId", R.string.update_button);
        // When the update is mandatory, the negative button gets the FINISH action instead of the
        // subclass callback, so declining does not reach onNegativeClick.
        builder.args.putSerializable("negativeAction", mandatory ? PopupDialogFragment.PopupAction.FINISH : subclassAction);
        builder.args.putInt("negativeId", mandatory ? R.string.update_mandatory_cancel_button : R.string.update_optional_cancel_button);
        // Cancelling the dialog is treated like pressing the negative button.
        builder.setCancelAction(PopupDialogFragment.DialogButton.NEGATIVE);
        builder.setPageNameId(R.string.tracker_startup_update_app_popup);

        UpdateAppDialog dialog = new UpdateAppDialog();
        builder.applyTo(dialog);
        dialog.showDialog(requireFragmentManager(), "dialog.updateApp");
    }

    /**
     * Step 4, also re-entered from the retry dialog and after a granted result. It collects the
     * denied permissions that share the rationale row of the first denied one, so a single prompt
     * and popup cover them. It advances the chain only once nothing is denied.
     */
    public final void requestContactsPermission() {
        List<String> deniedPermissions = new ArrayList<>();
        int[] rationaleIds = null;

        for (int i = 0; i < CONTACT_PERMISSIONS.length; i++) {
            String permission = CONTACT_PERMISSIONS[i];

            // Rechecked on every call, so a permission granted in system settings is seen on the
            // next call.
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                if (rationaleIds == null) {
                    rationaleIds = permissionRationaleIds[i];
                    deniedPermissions.add(permission);
                } else if (Arrays.equals(rationaleIds, permissionRationaleIds[i])) {
                    deniedPermissions.add(permission);
                }
            }
        }

        // The label is only logged; steps[stepIndex] is what runs next.
        if (deniedPermissions.isEmpty()) {
            runStep("cMP");
        } else {
            InstallTracker.recordEngagement(requireContext(), SplashActivity.SplashEvent.REQUESTING_PERMISSIONS);
            String[] deniedPermissionsArray = deniedPermissions.toArray(new String[0]);
            // Must be set before the request so that the result callback accepts it; request code
            // 1 matches the case in onRequestPermissionsResult.
            permissionRequested = true;
            requestPermissions(deniedPermissionsArray, 1);
        }
    }

    /**
     * Step 9. On a first run the stored previous version is 0, so the block always runs. It resets
     * the per-version start counter and the rate dialog flag once for each newer version code.
     */
    public final void completeVersionCheck() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());

        if (20031039 > prefs.getInt("app.previous.version.code", 0)) {
            prefs.edit().putInt("app.previous.version.code", 20031039)
                    .putInt("nr.of.app.start.times.current.version", 0)
                    .putBoolean("rate.dialog.disabled.until.update", false)
                    .apply();
        }

        // Reached through the tag lookup, so it needs the fragment to be registered under
        // "startup.fragment".
        findStartupFragment(requireFragmentManager()).runStep("CSPAU");
    }

    /**
     * Step 2. It schedules the install tracker's background work and advances without waiting for
     * it.
     */
    public final void onIntroReady() {
        InstallTracker.scheduleWork();

        runStep("dIAIR");
    }

    /**
     * Queues the next step on the inherited runner instead of calling it inline, so a step that
     * calls runStep returns before the next one starts. It throws when a step is already queued or
     * all 14 have run. Example: calling runStep("x") before the queued "oC" has started throws "0
     * - oC,x".
     */
    public final void runStep(String nextStep) {
        stepLog.append(nextStep).append(",");

        // The substring drops the trailing comma from the trail.
        if (stepRunning || stepIndex >= steps.length) {
            throw new IllegalStateException(stepIndex + " - " + stepLog.substring(0, stepLog.length() - 1));
        }

        stepRunning = true;

        runner.execute(() -> {
            stepRunning = false;
            // The index is read and then incremented before the step runs, so a step that calls
            // runStep queues the following entry.
            steps[stepIndex++].run();
        });
    }

    /**
     * Shared by step 0 and RetryClickListener. It issues a GET to baseUrl +
     * "/config/client/default" expecting a ConfigPayload, and ClientConfigCallback receives the
     * response or the error.
     */
    public final void loadClientConfig() {
        ClientConfigCallback callback = new ClientConfigCallback();
        CallbackWrapper request = new CallbackWrapper<>(requestQueue, callback, callback);
        AuthenticatedProtobufRequest configRequest = new AuthenticatedProtobufRequest<>(Request.Method.GET, StringBuilderFactory.concat(new StringBuilder(), ApiUrls.baseUrl, "/config/client/default"), RemoteConfigResponse.ConfigPayload.getDefaultInstance(), request, request);

        RbtPlusApplication.instance.enqueueRequest(configRequest);
    }

    /**
     * Step 12. It resets the auth and profile session state before step 13 fetches the profile.
     */
    public final void resetSession() {
        AuthManager.instance.resetBlock();
        ProfileManager.resetSession();

        runStep("fPAA");
    }

    /**
     * Step 13, the last step. StartupResultCallback decides the next screen, and onActivityResult
     * repeats this fetch after a successful login.
     */
    public final void fetchProfile() {
        InstallTracker.recordEngagement(requireContext(), SplashActivity.SplashEvent.FETCHING_PROFILE);

        StartupResultCallback callback = new StartupResultCallback();
        CallbackWrapper request = new CallbackWrapper<>(requestQueue, callback, callback);
        ProfileManager.fetchProfile(request, request);
    }

    /**
     * Step 5. It clears the static playback state and track before the profile is loaded.
     */
    public final void clearCachedUser() {
        PlaybackState.currentState = null;
        PlaybackState.currentTrack = null;

        runStep("iDPM");
    }

    /**
     * Step 6. The push token is fetched asynchronously and the chain advances at once without
     * waiting for it.
     */
    public final void initPushNotifications() {
        Context context = requireContext();
        InstallTracker.recordEngagement(context, SplashActivity.SplashEvent.SDK_INITIALIZATION);

        if (context.getResources().getBoolean(R.bool.push_notifications_enabled)) {
            Task<InstanceIdResult> refreshedToken = FirebaseInstanceId.getInstance().getInstanceId();
            // The listener runs on the main thread. A failed task is ignored, so no push id is
            // saved on that run.
            refreshedToken.addOnCompleteListener(TaskExecutors.MAIN_THREAD, (task) -> {
                if (task.isSuccessful()) {
                    InstanceIdResult result = task.getResult();

                    InstallTracker.savePushId(result.getToken());
                }
            });
        }

        runStep("iFCM");
    }

    /**
     * Step 7. Support is set up only when the remote flag is on, using an anonymous identity built
     * from string resources.
     */
    public final void initZendesk() {
        Application application = RbtPlusApplication.instance;

        if (RemoteConfig.zendeskEnabled.get()) {
            Zendesk zendesk = Zendesk.INSTANCE;
            String zendeskUrl = application.getString(R.string.zendesk_support_zendeskUrl);
            String applicationId = application.getString(R.string.zendesk_support_applicationId);
            String oauthClientId = application.getString(R.string.zendesk_support_clientId);

            zendesk.init(application, zendeskUrl, applicationId, oauthClientId);

            Identity identity = new AnonymousIdentity.Builder().withNameIdentifier(application.getString(R.string.zendesk_support_identityName)).build();

            zendesk.setIdentity(identity);
            Support.INSTANCE.init(zendesk);
        }

        runStep("iZ");
    }

    /**
     * Step 1. The referrer connection is started only while the preference flag is false. The
     * chain advances immediately, and InstallReferrerCallback receives the result later.
     */
    public final void readInstallReferrer() {
        RbtPlusApplication context = RbtPlusApplication.instance;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (!prefs.getBoolean("playInstallReferrerDataReceived", false)) {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
            InstallReferrerCallback callback = new InstallReferrerCallback(referrerClient, context, prefs);

            // A SecurityException from the connection is logged and does not stop startup.
            try {
                referrerClient.startConnection(callback);
            } catch (SecurityException ex) {
                Logger.logException(ex);
            }
        }

        runStep("dRPIR");
    }

    /**
     * Step 3. requireActivity throws when the fragment is detached, which stops the chain there.
     */
    public final void ensureActivity() {
        requireActivity(); // Just ensure the activity is not null

        runStep("sEOL");
    }

    /**
     * Step 11. The event is recorded even when no popup is shown. When it is shown, only its
     * positive button, in NotificationSettingsDialog, advances the chain.
     */
    public final void showNotificationSettingsPopup() {
        Context context = requireContext();

        InstallTracker.recordEngagement(context, SplashActivity.SplashEvent.NOTIFICATION_SETTING_DIALOG);

        if (RemoteConfig.notificationSettingsPopUpEnabled.get()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean popUpShown = prefs.getBoolean("notificationSettings.popUp.shown", false);

            if (!popUpShown) {
                PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
                builder.setTitle(R.string.notification_settings_popup_title);
                builder.setMessage(R.string.notification_settings_popup_body);
                builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.SUBCLASS);
                builder.args.putInt("positiveId", R.string.notification_settings_popup_ok_button);
                builder.setPageNameId(R.string.tracker_home_notification_settings_popup);

                NotificationSettingsDialog dialog = new NotificationSettingsDialog();
                builder.applyTo(dialog);
                dialog.showDialog(requireFragmentManager(), "notificationSettingsFragment");
            } else {
                runStep("sNSPIN-shown");
            }
        } else {
            runStep("sNSPIN-off");
        }
    }

    /**
     * Step 10. Unlike step 11, it is enabled by a resource flag and records its event only when
     * the popup is actually shown.
     */
    public final void showTrackingSettingsPopup() {
        PopupDialogFragment.PopupAction subclassAction = PopupDialogFragment.PopupAction.SUBCLASS;
        Context context = requireContext();

        if (context.getResources().getBoolean(R.bool.tracking_settings_popup_enabled)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean popUpShown = prefs.getBoolean("trackingSettings.popUp.shown", false);

            // The shown flag is set by TrackingSettingsDialog.saveTrackingChoice, so the popup
            // appears until the user picks a button.
            if (!popUpShown) {
                InstallTracker.recordEngagement(context, SplashActivity.SplashEvent.TRACKING_SETTINGS_DIALOG);

                PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
                builder.setTitle(R.string.tracking_settings_popup_title);
                builder.setLayoutId(R.layout.dialog_tracking_settings);
                // Clickable links need a custom layout
                if (!builder.args.containsKey("layoutId")) {
                    throw new IllegalStateException();
                }
                // The view with this id must exist in dialog_tracking_settings so that its HTML
                // links can be clicked.
                builder.args.putInt("clickableHtmlLinksTextViewId", R.id.tracking_settings_popup_text);
                builder.args.putSerializable("positiveAction", subclassAction);
                builder.args.putInt("positiveId", R.string.tracking_settings_popup_allow_button);
                builder.args.putSerializable("negativeAction", subclassAction);
                builder.args.putInt("negativeId", R.string.tracking_settings_popup_deny_button);
                builder.setPageNameId(R.string.tracker_home_tracking_settings_popup);

                TrackingSettingsDialog dialog = new TrackingSettingsDialog();
                builder.applyTo(dialog);
                dialog.showDialog(requireFragmentManager(), "trackingSettingsFragment");
            } else {
                runStep("sTSPIN-shown");
            }
        } else {
            runStep("sTSPIN-off");
        }
    }

    /**
     * Handles the CALLBACK positive button of the permission popups, which are told apart by the
     * tag they were shown with.
     */
    @Override
    public void onDialogResult(PopupDialogFragment dialog, int which, String tag) {
        // Runs the permission check again without runStep, because stepIndex already points at the
        // step after it.
        if ("dialog.permission.retry".equals(tag)) {
            requestContactsPermission();
        } else if ("dialog.permission.settings".equals(tag)) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Activity activity = requireActivity();

            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Logger.startActivity(activity, intent);
            activity.finish();
        }
    }

    /**
     * Request code 2 comes from the login started in StartupResultCallback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 2:
            if (resultCode == Activity.RESULT_OK) {
                InstallTracker.recordEngagement(requireContext(), SplashActivity.SplashEvent.FETCHING_PROFILE);

                StartupResultCallback callback = new StartupResultCallback();
                CallbackWrapper request = new CallbackWrapper<>(requestQueue, callback, callback);
                // After login the profile fetch is repeated directly, because the chain has no
                // step left for it.
                ProfileManager.fetchProfile(request, request);
            } else {
                // A cancelled or failed login ends startup by finishing the activity.
                Activity activity = requireActivity();
                activity.finish();
            }
            return;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The chain is started from here; with the retained instance this happens once per fragment
     * instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        runStep("oC");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The splash layout is put inside the base flipper, which switches between loading, error
        // and content children.
        contentFlipper = (LoadingErrorContentViewFlipper) inflater.inflate(R.layout.fragment_base, container, false);
        contentFlipper.inflateLayout(R.layout.activity_splash);

        // A config error that happened before the view was recreated is shown again together with
        // a retry button.
        if (configError != null) {
            contentFlipper.showError(new RetryClickListener(), configError);
        } else {
            // Child 2 is the child RetryClickListener shows while the config request is running.
            contentFlipper.setDisplayedChild(2);
        }

        return contentFlipper;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that the retained fragment does not keep the destroyed view.
        contentFlipper = null;

        super.onDestroyView();
    }

    /**
     * Request code 1 is the contacts request from requestContactsPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (!permissionRequested) {
                return;
            }

            permissionRequested = false;
            // An empty result, as from an interrupted request, counts as not granted.
            boolean isGranted = grantResults.length != 0;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                    break;
                }
            }

            // requestContactsPermission is called again to confirm nothing is still denied and to
            // advance the chain.
            if (isGranted) {
                requestContactsPermission();
            } else {
                // Settings is offered when a permission is still denied and the system would show
                // no rationale, which means asking again would not prompt the user.
                boolean goToSettings = permissions.length == 0;

                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(permission)) {
                        goToSettings = true;
                        break;
                    }
                }

                // The first requested permission picks the rationale row; with no permissions, row
                // 0 is used.
                int permissionRationaleIndex = permissions.length != 0 ? Arrays.asList(CONTACT_PERMISSIONS).indexOf(permissions[0]) : 0;
                int[] permissionRationaleParameterIds = permissionRationaleIds[permissionRationaleIndex];
                PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();

                builder.setTitle(R.string.mandatory_permission_popup_title);
                // Example: READ_CONTACTS denied once, with a rationale still allowed, gives
                // goToSettings false. That selects the retry message and button, and
                // onDialogResult later reads the "dialog.permission.retry" tag.
                builder.setMessage(permissionRationaleParameterIds[goToSettings ? 1 : 0]);
                builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.CALLBACK);
                builder.args.putInt("positiveId", goToSettings ? R.string.mandatory_permission_popup_settings_button : R.string.mandatory_permission_popup_retry_button);
                builder.args.putSerializable("negativeAction", PopupDialogFragment.PopupAction.FINISH);
                builder.args.putInt("negativeId", R.string.mandatory_permission_popup_exit_button);
                builder.args.putString("fragmentTag", getTag());
                builder.setPageNameId(R.string.tracker_startup_mandatory_permission_popup);

                builder.build().showDialog(requireFragmentManager(), goToSettings ? "dialog.permission.settings" : "dialog.permission.retry");
            }
            return;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public String getTrackingPageName() {
        return getString(R.string.tracker_startup_page);
    }

    /**
     * Update prompt for step 8. Its negative and neutral buttons continue the chain, and its
     * positive button leaves the app.
     */
    public static class UpdateAppDialog extends PopupDialogFragment {
        /**
         * The dialog on screen, set once it is shown; onNegativeClick reads the checkbox from it.
         */
        public AlertDialog alertDialog;

        @Override
        public void onStart() {
            super.onStart();
            alertDialog = (AlertDialog) getDialog();
        }

        /**
         * The checkbox is removed for mandatory updates, because declining those finishes the
         * activity instead of continuing.
         */
        @Override
        public void configureDialog(AlertDialog.Builder builder) {
            boolean mandatory = getArguments().getBoolean("update.mandatory");
            LayoutInflater inflater = LayoutInflater.from(requireContext());
            View view = inflater.inflate(R.layout.layout_update_app, null);

            if (mandatory) {
                View v = view.findViewById(R.id.update_check_box);
                v.setVisibility(View.GONE);
            }

            builder.setView(view);
        }

        @Override
        public void onPositiveClick() {
            Activity activity = requireActivity();
            Logger.openStorePage(activity);
            activity.finish();
        }

        @Override
        public void onNegativeClick() {
            CheckBox dontShowAgainView = alertDialog.findViewById(R.id.update_check_box);

            // Ticking the box stores the current recommended version, so showUpgradeDialog skips
            // the prompt until the recommended version changes.
            if (dontShowAgainView.isChecked()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
                prefs.edit().putInt("upgrade.last.offered.version", RemoteConfig.recommendedVersionCode.get()).apply();
            }

            findStartupFragment(requireFragmentManager()).runStep("UDF-neg");
        }

        @Override
        public void onNeutralClick() {
            findStartupFragment(requireFragmentManager()).runStep("UDF-neu");
        }
    }

    /**
     * Popup for step 11. Only its positive button marks it shown and continues the chain.
     */
    public static class NotificationSettingsDialog extends PopupDialogFragment {
        @Override
        public void onPositiveClick() {
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean("notificationSettings.popUp.shown", true).apply();
            findStartupFragment(requireFragmentManager()).runStep("NSF-pos");
        }
    }

    /**
     * Popup for step 10. Allow stores opted-out false and deny stores true; both mark the popup
     * shown and continue the chain.
     */
    public static class TrackingSettingsDialog extends PopupDialogFragment {
        @Override
        public void onPositiveClick() {
            saveTrackingChoice(false);
            findStartupFragment(requireFragmentManager()).runStep("TSF-pos");
        }

        @Override
        public void onNegativeClick() {
            saveTrackingChoice(true);
            findStartupFragment(requireFragmentManager()).runStep("TSF-neg");
        }

        /**
         * Saves the choice to preferences and applies it to the running AnalyticsTracker, so it
         * takes effect now and on later starts.
         */
        public final void saveTrackingChoice(boolean optedOut) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
            prefs.edit()
                    .putBoolean("trackingSettings.popUp.shown", true)
                    .putBoolean("analytics.userOptedOut", optedOut)
                    .apply();

            AnalyticsTracker.getInstance().setUserOptedOut(optedOut);
        }
    }

    /**
     * Receives the result of the step 13 profile fetch, and of the fetch repeated after login, and
     * chooses the screen that follows startup.
     */
    public final class StartupResultCallback implements Response.Listener, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A NoTokenException is not logged, but it is still routed below like any other
            // failure.
            if (!(error instanceof NoTokenException)) {
                Logger.logException(error);
            }

            SplashActivity activity = (SplashActivity) requireActivity();
            // Quick onboarding is active whenever a promotion name is configured.
            boolean quickOnboardingActive = !RemoteConfig.onboardingQuickPromotionName.get().isEmpty();
            Intent intent = activity.getIntent();

            // Branches are checked in order. First comes quick onboarding, once per install,
            // unless a forwarded intent is pending. Then anonymous home browsing if allowed. Then
            // login when a forwarded intent exists and no token is present. Last comes the intro
            // page.
            if (quickOnboardingActive && !intent.hasExtra("forwardIntent") && !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("onboarding.flow.shown", false)) {
                activity.waitForSplash(() -> openQuickOnboardingAndFinish(StartupFragment.this),
                        SplashActivity.SplashEvent.QUICK_ONBOARDING_WAITING_FOR_SPLASH, StartupFragment.this);
            } else if (RemoteConfig.homepageAllowAnonymousBrowsing.get()) {
                UserProfileFragment.proceedAfterSplash(SplashActivity.SplashEvent.HOME_SCREEN_ANONYMOUS_WAITING_FOR_SPLASH_TIMEOUT, StartupFragment.this);
            } else if (error instanceof NoTokenException && intent.hasExtra("forwardIntent")) {
                // Request code 2 returns to onActivityResult, which fetches the profile again or
                // finishes.
                AuthenticationActivity.startForResult(StartupFragment.this, "com.altarel.mobile.android.rbtplus.LOGIN", 2);
            } else {
                activity.waitForSplash(() -> openIntroAndFinish(StartupFragment.this),
                        SplashActivity.SplashEvent.INTRO_PAGE_SHOWN_UNAUTHENTICATED_WAITING_FOR_SPLASH_TIMEOUT, StartupFragment.this);
            }
        }

        @Override
        public void onResponse(Object result) {
            CallerSettings.CallerSetting profile = (CallerSettings.CallerSetting) result;

            // An anonymous profile is sent to home as a guest only when anonymous browsing is
            // allowed; otherwise it goes through UserProfileFragment like a signed-in profile.
            if (RemoteConfig.homepageAllowAnonymousBrowsing.get() && CallerAssignment.isAnonymous(profile)) {
                UserProfileFragment.proceedAfterSplash(SplashActivity.SplashEvent.HOME_SCREEN_ANONYMOUS_WAITING_FOR_SPLASH_TIMEOUT, StartupFragment.this);
            } else {
                FragmentManager manager = requireFragmentManager();

                // The tag check stops a second fetch, such as the one after login, from adding
                // another UserProfileFragment.
                if (manager.findFragmentByTag("StartupCheckFragment") == null) {
                    UserProfileFragment fragment = UserProfileFragment.newInstance(profile);
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(fragment, "StartupCheckFragment");
                    transaction.commit();
                }
            }
        }
    }

    /**
     * Receives the step 0 config request. Success applies the config and continues the chain;
     * failure waits for the retry button.
     */
    public final class ClientConfigCallback implements Response.ErrorListener, Response.Listener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Stored so that onCreateView can show the error again after the view is recreated.
            configError = new ErrorInfo(requireContext(), error);
            contentFlipper.showError(new RetryClickListener(), configError);
        }

        @Override
        public void onResponse(Object result) {
            // The config must be applied before runStep, because the later steps read RemoteConfig
            // values.
            RemoteConfig.updateConfig((RemoteConfigResponse.ConfigPayload) result);

            runStep("CCR-oR");
        }
    }

    /**
     * Retry for the config request. stepIndex is left unchanged, so the next success continues
     * with step 1.
     */
    public final class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Shows child 2 while the request is running, and clears the error so that a recreated
            // view does not show it.
            contentFlipper.setDisplayedChild(2);
            configError = null;

            loadClientConfig();
        }
    }
}
