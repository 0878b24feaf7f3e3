/*
 * Runs the activation flow after a user asks to subscribe or apply settings. onCreate restores
 * optional dummy settings from the arguments, sets the analytics funnel, shows a progress dialog
 * and fetches the current profile. From that profile, ProfileCallback chooses to subscribe, add
 * the profile check fragment, warn that activation is pending, or merge the dummy settings through
 * proceedWithActivation; SubscribeCallback either continues into proceedWithActivation or shows an
 * error popup. proceedWithActivation may first upload a UGC tone through an activity result before
 * activating. The callbacks share the profile, initialProfile, returningUser and pendingActivation
 * fields, and popups report back through onDialogResult, keyed by their tag.
 */
package unnamed;

import static com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication.SubscribeStep.NONE;
import static com.altarel.mobile.android.rbtplus.ui.activity.SplashActivity.SplashEvent.ACTIVATION_ALERT_ALREADY_ACTIVE;
import static com.altarel.mobile.android.rbtplus.ui.activity.SplashActivity.SplashEvent.ACTIVATION_ALERT_BUSINESS_ERROR;
import static com.altarel.mobile.android.rbtplus.ui.activity.SplashActivity.SplashEvent.ACTIVATION_ALERT_GENERAL_ERROR;
import static com.altarel.mobile.android.rbtplus.ui.activity.SplashActivity.SplashEvent.ACTIVATION_ALERT_NOT_FREE_TRIAL_ENTITLED;
import static com.altarel.mobile.android.rbtplus.ui.activity.SplashActivity.SplashEvent.ACTIVATION_ALERT_WRONG_OPERATOR;
import static com.altarel.mobile.android.rbtplus.ui.activity.SplashActivity.SplashEvent.ACTIVATION_STARTED;
import static com.altarel.mobile.android.rbtplus.ui.activity.SplashActivity.SplashEvent.PROFILE_RECEIVED_ALERT_WAITING_ACTIVATION;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.protobuf.InvalidProtocolBufferException;
import com.altarel.mobile.android.analytics.install.InstallTracker;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.AuthenticationActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.HomeActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.ShowToneActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.UploadUgcActivity;
import com.vodafone.android.app.rbt.R;

import java.util.HashMap;

import unnamed.PopupDialogFragment.PopupAction;
import unnamed.CallerSettings.CallerSetting;
import unnamed.CallerSettings.CallerSetting.SettingStatus;
import unnamed.CallerSettings.CallerSettingDetail;
import unnamed.CallerSettings.Selection;
import unnamed.CallerSettings.ToneDetail;
import unnamed.CallerSettings.ToneDetail.ToneType;
import unnamed.SetResponse.ActivationErrorCode;
import unnamed.SetResponse.ResponseStatus;
import unnamed.SetResponse.SetResult;
import unnamed.Models.Tone;

/**
 * Has no view of its own: createContentView returns null, so the user sees only the progress
 * dialog and the popups this fragment opens.
 */
public final class ActivationFragment
		extends BaseFragment
		implements PopupDialogFragment.PopupListener {

	/**
	 * Latest profile from the server, set at the start of ProfileCallback.onResponse; the status
	 * popups and proceedWithActivation read it, so they must run only after a response has
	 * arrived.
	 */
	public CallerSetting profile = null;
	/**
	 * Settings the user picked before activation, decoded from the "dummyProfile" argument in
	 * onCreate; stays null when no dummy profile was passed.
	 */
	public CallerSetting initialProfile = null;

	/**
	 * Set by proceedWithActivation when the dummy settings are discarded; onDialogResult then
	 * shows the returning-user popup instead of going straight home.
	 */
	public boolean returningUser = false;

	/**
	 * Built by proceedWithActivation and read again in onActivityResult once a UGC upload returns
	 * with request code 1.
	 */
	public ActivationRequest pendingActivation;

	/**
	 * Tone reported with the analytics funnel; it is looked up only for the onboarding shop
	 * funnel, otherwise it stays null.
	 */
	public Tone selectedItem = null;

	/**
	 * Implemented by host activities that want to hear how the activation flow ended. The hosts
	 * name their reactions differently, so the defaults route the two outcomes to them: a finished
	 * flow goes home, a dismissed one is a cancelled subscription.
	 */
	public interface ActivationCallbacks {
		default void onActivationFinished() { navigateHome(); }
		default void onActivationDismissed() { onSubscriptionCancel(); }

		/** Leaves the flow for the home screen (BaseActivity provides it). */
		void navigateHome();

		/** The user left the subscription without subscribing. Nothing by default. */
		default void onSubscriptionCancel() {
		}

		/** Continues with the subscription offer. Nothing by default. */
		default void openSubscription() {
		}
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup parent) {
		return null;
	}

	@Override
	public void onUserVisibilityChanged(boolean isVisibleToUser) {
	}

	@Override
	public String getPageName() {
		// Page name used by analytics for this flow.
		return getString(R.string.tracker_activation_page);
	}

	/**
	 * Activation started from a tracked page (named by the tracker's page id): it continues the
	 * funnel the tracker is in.
	 */
	public static ActivationFragment newInstance(CallerSetting dummyProfile, String pageId) {
		return newInstance(dummyProfile, AnalyticsTracker.getInstance().getFunnel());
	}

	/**
	 * Stores the dummy profile as protobuf bytes, only when it is non-null, together with the
	 * funnel id; onCreate reads both back.
	 */
	public static ActivationFragment newInstance(CallerSetting dummyProfile, int firstTincanEventId) {
		ActivationFragment fragment = new ActivationFragment();

		final Bundle args = new Bundle();

		if(dummyProfile != null) {
			args.putByteArray("dummyProfile", dummyProfile.toByteArray());
		}
		args.putInt("funnel.name", firstTincanEventId);

		fragment.setArguments(args);
		// Keeps this instance and its fields across recreation of the host activity, so an
		// activity result can still find pendingActivation.
		fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		// Null when no dummy profile was passed, which leaves initialProfile null.
		final byte[] buffer = args.getByteArray("dummyProfile");

		if(buffer != null) {
			try {
				final CallerSetting.Builder builder = CallerSetting.newBuilder();
				builder.mergeFrom(buffer);
				initialProfile = builder.build();
			} catch (InvalidProtocolBufferException e) {
				// Corrupt bytes stop the fragment from being created instead of letting it
				// continue with partial settings.
				throw new RuntimeException(e);
			}
		}

		// Falls back to 0 when no funnel id was stored.
		int eventId = args.getInt("funnel.name", 0);
		// This funnel expects a dummy profile, because initialProfile is read here without a null
		// check.
		if (eventId == R.string.tracker_onboarding_shop_funnel_name){
			selectedItem = ProfileUtils.findTone(initialProfile.getToneList().getItems(), getSelectedToneId());
		}
		AnalyticsTracker.getInstance().setFunnel(eventId, selectedItem);

		// The dialog stays up until a result path calls dismissProgress, including the later
		// subscribe and activation steps.
		ProgressDialogFragment.showProgress(R.string.activation_progress_popup_title, R.string.activation_progress_popup_message, requireFragmentManager());
		// fetch profile to see what's the state
		final ProfileCallback listener = new ProfileCallback();
		// The same ProfileCallback is both the response and the error listener; the wrapper also
		// takes the fragment's executor.
		final CallbackWrapper<CallerSetting> cb = new CallbackWrapper<>(executor, listener, listener);
		ProfileManager.fetchProfile(cb, cb);
	}

	@Override
	public void onDialogResult(PopupDialogFragment dialog, int which, String tag) {
		// Tags that are not matched here are ignored; popups built with PopupAction.SUBCLASS
		// handle their button in their own subclass instead.
		switch(tag) {
		// Confirming the success popup from showSuccessPopup leads on to the apply-settings error
		// popup.
		case "popup.SuccessfulActivation.error": {
			showApplySettingsError();
		} break;
		// Both tags come from showStatusPopup. A returning user gets one more popup about the
		// discarded settings, whose OK button goes home through ActivationPopupHome.
		case "popup.ActiveUser.Settings.Discarded":
		case "popup.AwaitingActivation.Discarded": {
			if(returningUser) {
				final PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
				builder.setTitle(R.string.activation_returning_user_popup_title);
				builder.setMessage(R.string.activation_returning_user_popup_message);
				builder.setPositive(PopupAction.SUBCLASS, R.string.common_ok_button);
				builder.setPageNameId(R.string.tracker_activation_returning_user_popup);
				final PopupDialogFragment popup = new ActivationPopupHome();
				builder.applyTo(popup);
				popup.show(requireFragmentManager(), "discardSettingsPopup");
			} else {
				launchHome(this);
			}
		} break;
		// Both error popups tell the host that the flow was dismissed, then close this fragment.
		case "generalErrorPopup":
		case "businessErrorPopup": {
			final Activity activity = requireActivity();
			if(activity instanceof ActivationCallbacks) {
				((ActivationCallbacks) activity).onActivationDismissed();
			}
			closeFragment();
		} break;
		// The positive button retries the subscription as a paid one; any other button ends the
		// flow.
		case "notEligibleForFreeTrialPopup": {
			if(which == DialogInterface.BUTTON_POSITIVE) {
				// Sets the funnel again with the tracker's current funnel and the selected tone
				// before retrying.
				AnalyticsTracker.getInstance().setFunnel(AnalyticsTracker.getInstance().getFunnel(), selectedItem);

				ProgressDialogFragment.showProgress(R.string.activation_progress_popup_title, R.string.activation_progress_popup_message, requireFragmentManager());
				// false sends isPromotionSubscription=false, and SubscribeCallback no longer
				// treats NOT_ELIGIBLE_FOR_PROMOTION as a free-trial case.
				subscribe(false);
			} else {
				final Activity activity = requireActivity();
				if(activity instanceof ActivationCallbacks) {
					((ActivationCallbacks) activity).onActivationFinished();
					closeFragment();
				} else {
					// A host that does not implement ActivationCallbacks is finished as a whole.
					activity.finish();
				}
			}
		} break;
		}
	}

	/**
	 * Same as getSelectedToneId, except that it returns null when remote config lists the tone as
	 * hidden; popups built with a null id go home instead of opening a tone page.
	 */
	public final String getAvailableToneId() {
		String toneId = getSelectedToneId();
		if(RemoteConfig.userLibraryHiddenToneIds.getValue().contains(toneId)) { // tone is not available in user library
			toneId = null;
		}
		return toneId;
	}

	/**
	 * Reads the dummy settings: the detail of the first selection if there is one, otherwise the
	 * default detail. It returns the first tone id only for TONE details, so a SHUFFLE or STANDARD
	 * detail, or no dummy profile at all, gives null.
	 */
	public final String getSelectedToneId() {
		String toneId = null;
		if(initialProfile != null) {
			final CallerSettingDetail detail = (initialProfile.getSelectionCount() > 0) ? initialProfile.getSelection(0).getDetail() : initialProfile.getDefaultDetail();
			final ToneDetail toneDetail = detail.getToneDetail();
			if(toneDetail.getType() == ToneType.TONE) {
				toneId = toneDetail.getToneId(0);
			}
		}
		return toneId;
	}

	public final void dismissProgress() {
		ProgressDialogFragment.dismissProgressDialog(requireFragmentManager());
	}

	/**
	 * Used as the ActivationRequest callback. The popup is shown through executor: true leads to
	 * showStatusPopup, false to showSuccessPopup.
	 */
	public void onActivationResult(boolean success) {
		executor.execute(() -> {
				if(success) {
					showStatusPopup();
				} else {
					showSuccessPopup();
				}
			});
	}

	/**
	 * Reads profile, so a profile response must have arrived first. An ACTIVE profile goes
	 * straight to the apply-settings error; any other status shows a popup whose tag
	 * onDialogResult turns into that same error after OK.
	 */
	public final void showSuccessPopup() {
		dismissProgress();

		if(profile.getStatus() == SettingStatus.ACTIVE) {
			showApplySettingsError();
		} else {
			final PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
			builder.setTitle(R.string.activation_success_popup_title);
			builder.setMessage(R.string.activation_success_popup_message);
			builder.setPositive(PopupAction.CALLBACK, R.string.common_ok_button);
			builder.setTarget(this);
			builder.setPageNameId(R.string.tracker_activation_success_popup);
			builder.build().show(requireFragmentManager(), "popup.SuccessfulActivation.error");
		}
	}

	/**
	 * Picks the popup from the profile status: DEACTIVATED shows success with a tag that
	 * onDialogResult sends to the returning-user check, ACTIVE and AWAITING_DEACTIVATION show the
	 * already-active popup, and every other status shows success and goes home.
	 */
	public final void showStatusPopup() {
		final PopupAction action = PopupAction.CALLBACK;
		dismissProgress();

		switch(profile.getStatus()) {
		case DEACTIVATED: {
			final PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
			builder.setTitle(R.string.activation_success_popup_title);
			builder.setMessage(R.string.activation_success_popup_message);
			builder.setPositive(action, R.string.common_ok_button);
			builder.setTarget(this);
			builder.setPageNameId(R.string.tracker_activation_success_popup);
			builder.build().show(requireFragmentManager(), "popup.AwaitingActivation.Discarded");
		} break;
		case ACTIVE:
		case AWAITING_DEACTIVATION: {
			final PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
			builder.setTitle(R.string.activation_error_active_popup_title);
			builder.setMessage(R.string.activation_error_active_popup_message);
			builder.setPositive(action, R.string.common_ok_button);
			builder.setTarget(this);
			builder.setPageNameId(R.string.tracker_activation_error_active_popup);
			final PopupDialogFragment popup = new ActivationPopupHome();
			builder.applyTo(popup);
			popup.show(requireFragmentManager(), "popup.ActiveUser.Settings.Discarded");
		} break;
		// Covers the remaining statuses, such as NEW or AWAITING_ACTIVATION; with no target,
		// ActivationPopupHome itself handles OK by going home.
		default: {
			final PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
			builder.setTitle(R.string.activation_success_popup_title);
			builder.setMessage(R.string.activation_success_popup_message);
			builder.setPositive(PopupAction.SUBCLASS, R.string.common_ok_button);
			builder.setPageNameId(R.string.tracker_activation_success_popup);
			final PopupDialogFragment popup = new ActivationPopupHome();
			builder.applyTo(popup);
			popup.show(requireFragmentManager(), "awaitingActivationPopup");
		}
		}
	}

	/**
	 * The OK button goes home through ActivationPopupHome; this popup is not routed back to
	 * onDialogResult.
	 */
	public final void showApplySettingsError() {
		final PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
		builder.setTitle(R.string.activation_error_apply_settings_popup_title);
		builder.setMessage(R.string.activation_error_apply_settings_popup_message);
		builder.setPositive(PopupAction.SUBCLASS, R.string.common_ok_button);
		builder.setPageNameId(R.string.tracker_activation_error_apply_settings_popup);
		final PopupDialogFragment popup = new ActivationPopupHome();
		builder.applyTo(popup);
		popup.show(requireFragmentManager(), "errorApplySettingsPopup");
	}

	/**
	 * Posts to the base URL plus the subscribe path. Example: with no selected tone it sends
	 * isCreditOnlySubscription=true and no rbtId; with a selected tone id it sends false plus
	 * rbtId set to that id.
	 */
	public final void subscribe(boolean freeTrial) {
		final Activity activity = requireActivity();
		InstallTracker.recordEngagement(activity, ACTIVATION_STARTED);

		final StringBuilder sb = new StringBuilder();
		sb.append(ApiUrls.baseUrl);
		sb.append("/authenticated/subscription/subscribe");
		final HashMap<String, String> args = new HashMap<>();
		args.put("isPromotionSubscription", Boolean.toString(freeTrial));
		final String partnerId = RemoteConfig.partnerId.getStringValue();
		// partnerId is sent only when remote config has a non-empty value.
		if(!TextUtils.isEmpty(partnerId)) {
			args.put("partnerId", partnerId);
		}
		final String toneId = getSelectedToneId();
		if(toneId == null) {
			args.put("isCreditOnlySubscription", Boolean.toString(true));
		} else {
			args.put("isCreditOnlySubscription", Boolean.toString(false));
			args.put("rbtId", toneId);
		}

		// The source comes from the host activity's intent. When it is missing, SUBSCRIPTION is
		// sent and any sourceInfo extra is not read.
		final Intent intent = activity.getIntent();
		// The extra must be a ContentType or this cast throws.
		final ContentType source = (ContentType) intent.getSerializableExtra("source");
		String info = null;
		if(source == null) {
			args.put("source", ContentType.SUBSCRIPTION.value);
		} else {
			info = intent.getStringExtra("sourceInfo");
			args.put("source", source.value);
			if(info != null) {
				args.put("sourceInfo", info);
			}
		}
		// The callback keeps freeTrial so it can tell promotion ineligibility apart from other
		// errors.
		final SubscribeCallback listener = new SubscribeCallback(freeTrial);
		final CallbackWrapper<SetResult> callback = new CallbackWrapper<>(executor, listener, listener);
		ProfileManager.requestProfileUpdate(sb.toString(), callback, callback, args);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from the UGC upload started in proceedWithActivation, and 2 from
		// the sign-up started in ProfileCallback.onErrorResponse.
		switch(requestCode) {
		case 1: { // UGC
			if(pendingActivation != null) {
				if(resultCode == Activity.RESULT_OK) {
					if(pendingActivation.shouldActivate) {
						// The uploaded tone is parsed from the "ugc" extra. The pending tone keeps
						// its other fields and takes only the path, id and title of the uploaded
						// one.
						final Tone uploaded = ProfileUtils.parseTone(data.getByteArrayExtra("ugc"));
						final Tone pending = pendingActivation.profile.getUgcList().getItems(0);
						final Tone.Builder builder = Tone.toBuilder(pending);
						final String ugcId = uploaded.getId();
						builder.setPath(uploaded.getPath());
						builder.setId(ugcId);
						builder.setTitle(uploaded.getTitle());
						// After the UGC is added, a selection or default detail that pointed to
						// the pending id is repointed to the uploaded id, matched by caller and
						// tone set key.
						DummyProfile.addUgc(builder.build());
						// point the detail that used the pending UGC to the uploaded one
						if(pendingActivation.profile.getSelectionCount() > 0) {
							final Selection selection = pendingActivation.profile.getSelection(0);
							if(pending.getId().equals(selection.getDetail().getId())) {
								DummyProfile.setSelectionUgc(selection.getCaller().getId(), selection.getCaller().getName(), ProfileUtils.toneSetKey(selection.getDetail().getToneDetail()), ugcId);
							}
						} else if(pending.getId().equals(pendingActivation.profile.getDefaultDetail().getId())) {
							DummyProfile.setDefaultUgc(ProfileUtils.toneSetKey(pendingActivation.profile.getDefaultDetail().getToneDetail()), ugcId);
						}
						// The request takes DummyProfile.profile before activate() runs.
						pendingActivation.profile = DummyProfile.profile;
						pendingActivation.activate();
					} else {
						// The upload is done and nothing needs activating, so success is reported
						// directly.
						pendingActivation.callback.onResult(true);
					}
				} else {
					// A cancelled or failed upload reports false to the callback.
					pendingActivation.callback.onResult(false);
				}
			}
		} break;
		case 2: { // updating profile
			// After a successful sign-up the profile is fetched again, which runs ProfileCallback
			// once more.
			if(resultCode == Activity.RESULT_OK) {
				final ProfileCallback listener = new ProfileCallback();
				final CallbackWrapper<CallerSetting> cb = new CallbackWrapper<>(executor, listener, listener);
				ProfileManager.fetchProfile(cb, cb);
			} else {
				// If sign-up is abandoned, the progress dialog is closed, the host is notified and
				// the fragment closes.
				dismissProgress();

				final Activity activity = requireActivity();
				if(activity instanceof ActivationCallbacks) {
					((ActivationCallbacks) activity).onActivationDismissed();
				}
				closeFragment();
			}
		} break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Clears the task, so the home screen becomes the only activity left in it.
	 */
	public static void launchHome(Fragment fragment) {
		final Intent home = HomeActivity.createIntent(fragment.requireContext());
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		fragment.startActivity(home);
	}

	/**
	 * Popup whose positive button goes home; the popups built with PopupAction.SUBCLASS use it.
	 */
	public static class ActivationPopupHome
			extends PopupDialogFragment {
		@Override
		public void onPositiveClick() {
			launchHome(this);
		}
	}

	/**
	 * Popup whose positive button opens the tone named in its arguments on top of a fresh home
	 * screen, or only the home screen when no tone id was given.
	 */
	public static class SelectedTonePopup
			extends PopupDialogFragment {
		public static Bundle createArgs(String toneId) {
			final Bundle b = new Bundle();
			b.putString("selectedToneId", toneId);
			return b;
		}

		@Override
		public void onPositiveClick() {
			final Activity activity = requireActivity();
			final Bundle args = getArguments();
			final String toneId = args.getString("selectedToneId");
			if(toneId != null) {
				final Intent tone = ShowToneActivity.createIntentById(activity, toneId, getPageName());
				final Intent home = HomeActivity.createIntent(activity);
				home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				IntentHelper.prepareIntent(tone, true, activity, null, null);
				// Home is started first, so leaving the tone page returns to home.
				activity.startActivities(new Intent[]{ home, tone });
			} else {
				launchHome(this);
			}
		}
	}

	/**
	 * Records the failure, closes the progress dialog and shows a popup targeted at the fragment;
	 * onDialogResult handles its tag by dismissing the flow.
	 */
	public static void showGeneralError(ActivationFragment fragment) {
		final Context context = fragment.requireContext();
		InstallTracker.recordEngagement(context, ACTIVATION_ALERT_GENERAL_ERROR);
		AnalyticsTracker.getInstance().trackEvent(R.string.tracker_activation_failed_general_error_event);

		fragment.dismissProgress();
		final PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
		builder.setTitle(R.string.common_error_popup_title);
		builder.setMessage(R.string.activation_error_general_popup_message);
		builder.setPositive(PopupAction.CALLBACK, R.string.common_ok_button);
		builder.setPageNameId(R.string.tracker_activation_error_general_popup);
		builder.setTarget(fragment);
		builder.build().show(fragment.requireFragmentManager(), "generalErrorPopup");
	}

	/**
	 * Handles the profile fetch made in onCreate and after sign-up.
	 */
	public class ProfileCallback
			implements Response.Listener<CallerSetting>, Response.ErrorListener {

		@Override
		public void onResponse(CallerSetting result) {
			// Stored before branching, because subscribe, proceedWithActivation and the popups
			// read the field.
			profile = result;
			final PopupAction action = PopupAction.SUBCLASS;

			// A profile that needs a subscription is sent a free-trial subscribe; the progress
			// dialog stays shown.
			if(ProfileUtils.needsSubscription(result)) {
				subscribe(true);
			} else if(!ProfileUtils.isProfileValid(profile)) {
				final FragmentManager fm = requireFragmentManager();
				// Checking the tag keeps a second profile response from adding another
				// UserProfileFragment.
				if(fm.findFragmentByTag("StartupCheckFragment") == null) {
					final Fragment fragment = UserProfileFragment.newInstance(profile);
					final FragmentTransaction tx = fm.beginTransaction();
					tx.add(fragment, "StartupCheckFragment");
					tx.commit();
				}
			} else if(profile.getStatus() == SettingStatus.AWAITING_ACTIVATION) {
				final int message;
				final String tag;
				InstallTracker.recordEngagement(requireContext(), PROFILE_RECEIVED_ALERT_WAITING_ACTIVATION);

				// With dummy settings the message says they were discarded, and the popup gets the
				// "awaitingActivationPopupNoSettings" tag.
				if(initialProfile != null) {
					message = R.string.activation_error_waiting_activation_settings_discarded_popup_message;
					tag = "awaitingActivationPopupNoSettings";
				} else {
					message = R.string.activation_error_waiting_activation_popup_message;
					tag = "awaitingActivationPopup";
				}
				dismissProgress();
				// The arguments carry the available tone id, so OK can open that tone.
				final PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilderWithArgs(SelectedTonePopup.createArgs(getAvailableToneId()));
				builder.setTitle(R.string.activation_error_waiting_activation_popup_title);
				builder.setMessage(message);
				builder.setPositive(action, R.string.common_ok_button);
				builder.setPageNameId(R.string.tracker_activation_error_waiting_activation_popup);
				final PopupDialogFragment home = new SelectedTonePopup();
				builder.applyTo(home);
				home.show(requireFragmentManager(), tag);
			} else {
				// Every other status lands here. Activation goes ahead when the dummy settings
				// hold a UGC or have no available tone. Example: a dummy TONE whose id remote
				// config hides gives toneId null, so activation proceeds.
				InstallTracker.recordEngagement(requireContext(), ACTIVATION_ALERT_ALREADY_ACTIVE);
				final String toneId = getAvailableToneId();
				if(initialProfile != null && (initialProfile.getUgcList().getItemsCount() > 0 || toneId == null)) {
					proceedWithActivation();
				} else {
					dismissProgress();
					final PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilderWithArgs(SelectedTonePopup.createArgs(toneId));
					builder.setTitle(R.string.activation_error_active_popup_title);
					builder.setMessage(R.string.activation_error_active_popup_message);
					builder.setPositive(action, R.string.common_ok_button);
					builder.setPageNameId(R.string.tracker_activation_error_active_popup);
					final PopupDialogFragment home = new SelectedTonePopup();
					builder.applyTo(home);
					home.show(requireFragmentManager(), "activePopup");
				}
			}
		}

		@Override
		public void onErrorResponse(final VolleyError error) {
			// With no token, the sign-up screen opens with request code 2; onActivityResult picks
			// it up.
			if(error instanceof NoTokenException) { // show sign-up page
				AuthenticationActivity.startForResult(ActivationFragment.this, "com.altarel.mobile.android.rbtplus.REGISTER", 2);
			} else {
				showGeneralError(ActivationFragment.this);
			}
		}

	}

	/**
	 * Handles the result of subscribe.
	 */
	public class SubscribeCallback
			implements Response.Listener<SetResponse.SetResult>, Response.ErrorListener {
		public final boolean freeTrial;

		public SubscribeCallback(boolean freeTrial) {
			this.freeTrial = freeTrial;
		}

		@Override
		public void onResponse(SetResult result) {
			final PopupAction action = PopupAction.CALLBACK;

			// On success it tracks the page for the trial type, may refresh profile, flushes
			// analytics and then proceeds.
			if(result.status == ResponseStatus.SUCCESS) { // success!

				final String secondTeminCanEvent;
				if(freeTrial) {
					secondTeminCanEvent=getString(R.string.tracker_activation_new_user_free_trail_success_page);
				} else {
					secondTeminCanEvent		=getString(R.string.tracker_activation_new_user_non_free_trail_success_page);
				}
				
				AnalyticsTracker.getInstance().trackPage(resolveTrackingPage(), secondTeminCanEvent);

				// For a non-NEW profile the ProfileManager profile replaces the fetched one when
				// present. A NEW profile is kept, so proceedWithActivation skips the comparison.
				if(profile.getStatus() != SettingStatus.NEW) { // already have subscription
					final CallerSetting updatedProfile = ProfileManager.instance.getProfile();
					if(updatedProfile != null) { // just in case
						profile = updatedProfile;
					}
				}
				AnalyticsTracker.getInstance().flush();

				proceedWithActivation();
			} else {
				final ActivationErrorCode code = result.errorCode;

				// Ineligibility is handled here only for a free-trial attempt; for a paid attempt
				// it falls through to the generic handling below.
				if(code == ActivationErrorCode.NOT_ELIGIBLE_FOR_PROMOTION && freeTrial) {
					InstallTracker.recordEngagement(requireContext(), ACTIVATION_ALERT_NOT_FREE_TRIAL_ENTITLED);
					AnalyticsTracker.getInstance().trackEvent(R.string.tracker_activation_failed_not_eligible_promo_event);

					dismissProgress();
					// The message embeds the monthly subscription price, formatted as a tone
					// price.
					final String message = getString(R.string.activation_error_not_eligible_popup_message, getString(R.string.common_tone_price_format, RemoteConfig.subscriptionMonthlyPrice.getValue()));
					final PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
					builder.setTitle(R.string.activation_error_not_eligible_popup_title);
					builder.setMessage(message);
					builder.setPositive(action, R.string.common_ok_button);
					// Both buttons use CALLBACK with this fragment as target, so onDialogResult
					// tells them apart by which.
					builder.setNegative(action, R.string.common_cancel_button);
					builder.setTarget(ActivationFragment.this);
					builder.setPageNameId(R.string.tracker_activation_free_trial_not_eligible_popup);
					builder.build().show(requireFragmentManager(), "notEligibleForFreeTrialPopup");
				} else if(code == ActivationErrorCode.WRONG_OPERATOR) {
					InstallTracker.recordEngagement(requireContext(), ACTIVATION_ALERT_WRONG_OPERATOR);

					dismissProgress();
					final PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
					builder.setTitle(R.string.home_error_invalid_partner_popup_title);
					builder.setMessage(R.string.home_error_invalid_partner_popup_message);
					// This popup exits through PopupAction.EXIT and has no target, so it never
					// reaches onDialogResult.
					builder.setPositive(PopupAction.EXIT, R.string.common_ok_button);
					builder.setPageNameId(R.string.tracker_startup_error_invalid_partner_popup);
					builder.build().show(requireFragmentManager(), "invalidPartnerPopup");
				} else {
					// errorMessageRes returns the given default 0 when there is no specific
					// message, and that leads to the general error.
					final int message = ErrorMessages.errorMessageRes(result, 0);
					if(message == 0) {
						showGeneralError(ActivationFragment.this);
					} else {
						InstallTracker.recordEngagement(requireContext(), ACTIVATION_ALERT_BUSINESS_ERROR);
						// The error code goes with the event as its value.
						AnalyticsTracker.getInstance().trackEventWithValue(R.string.tracker_activation_failed_business_error_event, result.errorCode);

						dismissProgress();
						final PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
						builder.setTitle(R.string.common_error_popup_title);
						builder.setMessage(message);
						builder.setPositive(action, R.string.common_ok_button);
						builder.setPageNameId(R.string.tracker_activation_error_business_popup);
						builder.setTarget(ActivationFragment.this);
						builder.build().show(requireFragmentManager(), "businessErrorPopup");
					}
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// A transport-level failure always shows the general error.
			showGeneralError(ActivationFragment.this);
		}
	}

	public final void proceedWithActivation() {
		// Resets the application's subscribe step before anything else.
		RbtPlusApplication.instance.subscribeStep = NONE;

		CallerSetting dummyProfile = initialProfile;
		boolean shouldActivate = true;
		boolean upload = false;

		// Without dummy settings there is nothing to apply: only the status popup is shown and no
		// request is built.
		if(dummyProfile == null) {
			showStatusPopup();
			return;
		} else if(profile.getStatus() != SettingStatus.NEW) {
			Selection selection = null;
			CallerSettingDetail sourceDetail;

			if(dummyProfile.getSelectionCount() > 0) {
				selection = dummyProfile.getSelection(0);
				sourceDetail = selection.getDetail();
			} else {
				sourceDetail = dummyProfile.getDefaultDetail();
			}
			final ToneDetail sourceTone = sourceDetail.getToneDetail();
			// ugct is true for STANDARD tones or a TONE equal to the remote-config omf tone id;
			// such tones skip the tone list check and the tone set comparison.
			boolean ugct = false;
			if(sourceTone.getType() == ToneType.STANDARD) {
				ugct = true;
			} else if(sourceTone.getType() == ToneType.TONE) {
				ugct = sourceTone.getToneId(0).equals(RemoteConfig.omfToneId.getStringValue());
			}
			// The dummy settings are discarded (null) when one of their tones is missing from
			// the current profile or their selection already exists there.
			boolean success = true;
			CallerSettingDetail matchingDetail = null;
			if(sourceTone.getType() == ToneType.SHUFFLE || ugct) {
				// nothing
			} else {
				// One missing tone is enough to discard the dummy settings.
				for(String id : sourceTone.getToneIds()) { // check that every tone is in the profile's tone list
					if(ProfileUtils.findTone(profile.getToneList().getItems(), id) == null) {
						success = false;
						dummyProfile = null;
						break;
					}
				}
			}

			if(success) { // check currently selected setting
				// With no selection, the dummy default is compared with the profile's default
				// detail, if the profile has one.
				if(selection == null) { // check default selection
					if(profile.hasDefaultDetail()) {
						matchingDetail = profile.getDefaultDetail();
					}
				} else { // check if selection exists for this detail
					final String id = selection.getCaller().getId();
					// The caller already has a selection in the profile, so the dummy settings are
					// discarded.
					if(ProfileUtils.findSelection(profile, id) != null) { // already selected, nothing to do
						success = false;
						dummyProfile = null;
					} else { // check if current detail is the same as the one in a non playing selection
						// Otherwise the detail returned by ProfileUtils.findSelectionForTone for
						// this caller id, if any, is compared.
						final Selection matchingSelection = ProfileUtils.findSelectionForTone(profile, id);
						if(matchingSelection != null) {
							matchingDetail = matchingSelection.getDetail();
						}
					}
				}
			}
			// It copies the source id when the two differ, and the tone detail when the tone set
			// keys differ (except for ugct). If anything changed, it builds a dummy profile
			// holding only that selection or default; if nothing changed, it uses profile itself
			// to mean that nothing needs doing.
			if(success && matchingDetail != null) { // check if selected detail is same as an existing selection, adjust it
				final CallerSettingDetail.Builder builder = CallerSettingDetail.toBuilder(matchingDetail);
				boolean updated = false;
				if(sourceDetail.hasId()) {
					if(!matchingDetail.hasId() || !matchingDetail.getId().equals(sourceDetail.getId())) {
						builder.setId(sourceDetail.getId());
						updated = true;
					}
				}
				if(!ugct && !ProfileUtils.toneSetKey(matchingDetail.getToneDetail()).equals(ProfileUtils.toneSetKey(sourceTone))) {
					builder.setToneDetail(sourceDetail.getToneDetail());
					updated = true;
				}
				if(updated) {
					final CallerSetting.Builder csb = CallerSetting.toBuilder(dummyProfile);
					csb.clearDefaultDetail();
					csb.clearSelections();
					if(selection != null) {
						final Selection.SelectionBuilder sb = Selection.toBuilder(selection);
						sb.setDetail(builder);
						csb.addSelections(sb);
					} else {
						csb.setDefaultDetail(builder);
					}
					dummyProfile = csb.build();
				} else {
					dummyProfile = profile;
				}
			}


			// Example outcomes: profile itself gives no activation; a newly built profile is
			// activated with upload true; null marks a returning user. If nothing was discarded
			// and nothing matched, dummyProfile is still initialProfile and is activated with
			// upload false.
			if(dummyProfile == profile) { // nothing to do
				shouldActivate = false;
				dummyProfile = initialProfile;
			} else if(dummyProfile != null && dummyProfile != initialProfile) { // dummy profile was modified, activate
				upload = true;
			} else if(dummyProfile == null) { // dummy settings discarded
				dummyProfile = initialProfile;
				returningUser = true;
				shouldActivate = false;
			}
		}

		// onActivationResult receives the outcome of this request.
		pendingActivation = new ActivationRequest(dummyProfile, shouldActivate, upload, this::onActivationResult);

		final CallerSetting target = pendingActivation.profile;
		String detailId = null;
		// The detail id comes from the first selection, otherwise from the default detail.
		if(target.getSelectionCount() > 0) {
			if(target.getSelection(0).getDetail().hasId()) {
				detailId = target.getSelection(0).getDetail().getId();
			}
		} else if(target.getDefaultDetail().hasId()) {
			detailId = target.getDefaultDetail().getId();
		}
		// A detail that uses the first UGC is uploaded first with request code 1, and activation
		// continues in onActivityResult.
		if(detailId != null && target.hasUgcList() && detailId.equals(target.getUgcList().getItems(0).getId())) { // the detail uses a UGC that has to be uploaded first
			final Tone ugc = target.getUgcList().getItems(0);
			startActivityForResult(UploadUgcActivity.createIntent(requireContext(), false, ugc.getTitle(), ugc.getPath(), true), 1);
		} else if(pendingActivation.shouldActivate) {
			pendingActivation.activate();
		} else {
			// With nothing to activate, success is reported at once, which leads to
			// showStatusPopup.
			pendingActivation.callback.onResult(true);
		}
	}
}
