/*
 * Shows the caller's subscription and booked content packages and lets the user hibernate,
 * deactivate or reactivate the subscription or cancel a single package. loadData starts the
 * profile fetch and, when packages are enabled, the booked-package request; both results land in
 * fields that updateViews reads, and updateViews draws nothing until every needed result is
 * present. User actions either change a setting directly through the hibernate switch or open a
 * confirmation popup whose positive result arrives in onDialogResult, keyed by the popup's tag.
 * Each request callback clears pendingHibernation or dismisses its progress dialog and then calls
 * loadData(true) to refetch fresh state.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.protobuf.ByteString;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.vodafone.android.app.rbt.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Account admin. Allows the user to deactivate their primary subscription.
 */
public class AccountAdminFragment extends BaseFragment
    implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
               PopupDialogFragment.PopupListener {
	/* Pending hibernation or reactivation request. */
	public boolean pendingHibernation;
	
	/* Hibernate/unhibernate switch. */
	public SwitchCompat hibernateSwitch;
	
	/* Hibernate label. */
	public TextView hibernateText;
	
	/// Caller settings.
	public CallerSettings.CallerSetting subscription;
	
	/// Booked content packages.
	public BookedPackages.BookedPackageList bookedPackages;
	
	public Button unsubscribeButton;
	
	public TextView subscriptionHeading;
	
	public TextView subscriptionExplanation;
	
	public CardView unsubscribeCard;
	
	public Button notificationButton;
	
	public CardView contentPackagesCard;
	
	public ViewGroup contentPackagesView;
	
	public TextView contentPackagesExplanation;
	
	public LinearLayout accountDatePrice;
	
	public boolean contentPackagesEnabled;
	
	/**
	 * Default constructor.
	 */
	public AccountAdminFragment() {
		// The instance is kept across configuration changes, so the loaded subscription and
		// package fields survive, and onCreate is not run again to re-read the remote config flag.
		setRetainInstance(true);
	}
	
	@Override
	public String getTrackerPage() {
		return getString(R.string.tracker_account_admin_page);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root) {
		// Every view reference stored below is cleared again in onDestroyView, so code that runs
		// after the view is gone must check these fields for null.
		View view = inflater.inflate(R.layout.fragment_account_admin, root, false);
		
		hibernateSwitch = view.findViewById(R.id.switch_hibernate);
		// The hibernate switch is optional in the layout; when it is absent, hibernateText is
		// never looked up and stays null, which updateViews allows for by checking hibernateSwitch
		// first.
		if (hibernateSwitch != null) { // If the hibernation toggle exists we need a listener to handle it
			hibernateSwitch.setOnCheckedChangeListener(this);
			
			hibernateText = view.findViewById(R.id.text_hibernate_switch);
			hibernateText.setOnClickListener(this);
		}
		
		unsubscribeCard = view.findViewById(R.id.card_unsubscribe);
		contentPackagesCard = view.findViewById(R.id.card_content_packages);
		contentPackagesView = view.findViewById(R.id.card_content_packages_view);
		contentPackagesExplanation = view.findViewById(R.id.txt_content_packages_explanation);
		subscriptionHeading = view.findViewById(R.id.txt_subscription_heading);
		subscriptionExplanation = view.findViewById(R.id.txt_subscription_explanation);
		unsubscribeButton = view.findViewById(R.id.btn_unsubscribe);
		notificationButton = view.findViewById(R.id.btn_notification);
		accountDatePrice = view.findViewById(R.id.account_date_price);
		// The renewal date and price block starts hidden and is shown only when updateViews finds
		// exactly one booked subscription.
		accountDatePrice.setVisibility(View.GONE);
		
		return view;
	}
	
	@Override
	public void loadData(boolean forced) {
		ErrorHandlers.FragmentErrorListener errorListener = new ErrorHandlers.FragmentErrorListener(this);
		
		// A forced load drops both cached results, so the checks below refetch them and
		// updateViews waits until both have arrived again.
		if (forced) {
			subscription = null;
			bookedPackages = null;
		}
		
		if (subscription == null) {
			showLoading();
			ProfileManager.fetchProfile(profile -> {
				subscription = profile;
				
				if (isInvalidResult(subscription)) return;
				
				updateViews();
			}, errorListener);
		}
		
		if (contentPackagesEnabled && bookedPackages == null) {
			showLoading();
			
			// The type=all query asks for the full booked-package list, which provides both the
			// subscriptions list read for the date and price rows and the packages list drawn as
			// cards.
			final String url = ApiUrls.baseUrl +
			                   "/authenticated/bookedPackages/list?type=" +
			                   "all";
			AuthenticatedProtobufRequest<BookedPackages.BookedPackageList> request =
			    new AuthenticatedProtobufRequest<>(Request.Method.GET, url,
			                                       BookedPackages.BookedPackageList.getDefaultInstance(),
			                                       errorListener,
			                                       new BookedPackagesCallback());
			
			RbtPlusApplication.instance.enqueueRequest(request);
		}
		
		// This call draws at once when both results are already cached; otherwise it returns
		// early, and the last callback to arrive redraws instead.
		updateViews();
	}
	
	public final void updateViews() {
		// Drawing needs the profile, and also the package list when packages are enabled, because
		// the code below reads bookedPackages without a null check.
		if (contentPackagesEnabled && bookedPackages == null) {
			return;
		}
		
		if (subscription == null) {
			return;
		}
		
		showContent();
		
		// A null card means the view has been destroyed, for example when a response arrives after
		// onDestroyView, so every view update is skipped.
		if (unsubscribeCard != null) {
			if (hibernateSwitch != null) {
				// The switch is on when the subscription is awake: hibernated true gives an
				// unchecked switch. Calling setChecked here fires onCheckedChanged, but the states
				// then already agree, so no request is sent.
				if (subscription.hibernated) {
					hibernateText
					    .setText(R.string.account_hibernation_card_status_hibernation_on);
				} else {
					hibernateText
					    .setText(R.string.account_hibernation_card_status_hibernation_off);
				}
				hibernateSwitch.setChecked(!subscription.hibernated);
			}
			
			// The packages card is hidden first and shown again further down only when packages
			// are enabled and the list is not empty.
			contentPackagesCard.setVisibility(View.GONE);
			
			if (CallerSettings.CallerSetting.SettingStatus.ACTIVE == subscription.status) { // Subscription is active
				subscriptionHeading.setText(R.string.account_subscription_card_deactivate_heading);
				subscriptionExplanation.setText(R.string.account_subscription_card_deactivate_body);
				unsubscribeCard.setVisibility(View.VISIBLE);
				
				unsubscribeButton.setText(R.string.account_subscription_card_deactivate_button);
				unsubscribeButton.setOnClickListener(new UnsubscribeClickListener());
				unsubscribeButton.setVisibility(View.VISIBLE);
				
			} else if (CallerSettings.CallerSetting.SettingStatus.AWAITING_DEACTIVATION ==
			           subscription.status) { // Deactivation is pending
				// In IMMEDIATE mode a pending deactivation leaves nothing to show.
				// END_OF_PERIOD_DEAD shows the reactivate text with a reactivate button, and any
				// other mode shows the reactivate text with no button.
				final DeactivationMode deactivationMode =
				    RemoteConfig.subscriptionDeactivationMode.getEnumValue();
				
				if (deactivationMode == DeactivationMode.IMMEDIATE) {
					unsubscribeCard.setVisibility(View.GONE);
				} else {
					unsubscribeCard.setVisibility(View.VISIBLE);
					
					subscriptionHeading
					    .setText(R.string.account_subscription_card_reactivate_heading);
					subscriptionExplanation
					    .setText(R.string.account_subscription_card_reactivate_body);
					
					if (deactivationMode == DeactivationMode.END_OF_PERIOD_DEAD) {
						unsubscribeButton
						    .setText(R.string.account_subscription_card_reactivate_button);
						unsubscribeButton.setOnClickListener(new ReactivateClickListener());
						unsubscribeButton.setVisibility(View.VISIBLE);
					} else {
						unsubscribeButton.setVisibility(View.GONE);
					}
				}
				
			} else if (CallerSettings.CallerSetting.SettingStatus.SUSPENDED ==
			           subscription.status) {
				subscriptionHeading.setText(R.string.account_subscription_card_deactivate_heading);
				subscriptionExplanation
				    .setText(R.string.account_subscription_card_deactivate_suspended_body);
				unsubscribeCard.setVisibility(View.VISIBLE);
				unsubscribeButton.setVisibility(View.GONE);
			} else if (CallerSettings.CallerSetting.SettingStatus.AWAITING_ACTIVATION ==
			           subscription.status) {
				subscriptionHeading.setText(R.string.account_subscription_card_deactivate_heading);
				subscriptionExplanation.setText(R.string.account_subscription_card_deactivate_body);
				unsubscribeCard.setVisibility(View.VISIBLE);
				unsubscribeButton.setVisibility(View.GONE);
			} else { // Nothing to cancel
				unsubscribeCard.setVisibility(View.GONE);
			}
			
			// These status and number rows are filled for every status, including when the card
			// above has just been hidden.
			setRowText(unsubscribeCard.findViewById(R.id.account_subscription_status),
			           R.string.account_subscription_card_status_heading,
			           getText(ProfileUtils.getStatusTextId(subscription.status)));
			setRowText(unsubscribeCard.findViewById(R.id.account_msisdn),
			           R.string.account_subscription_card_msisdn_heading,
			           MsisdnFormatter.format(subscription.getMsisdn()));
			
			// The date and price rows describe a single booking, so they are shown only when
			// exactly one subscription entry exists; with zero or two or more, the block stays
			// hidden.
			if (contentPackagesEnabled && (bookedPackages.subscriptions.size() == 1)) {
				final BookedPackages.BookedPackage booking = bookedPackages.subscriptions.get(0);
				// Only a recurring booking that has not been stopped renews. Any other booking
				// shows its end date under an expiration heading instead.
				final boolean showRenewal = !booking.stopped && booking.definition.recurring;
				
				setRowText(unsubscribeCard.findViewById(R.id.account_subscription_renewal_date),
				           showRenewal ? R.string.account_subscription_card_renewal_date_heading
				                       : R.string.account_subscription_card_expiration_date_heading,
				           formatDate(booking.endDate));
				setRowText(unsubscribeCard.findViewById(R.id.account_subscription_price),
				           R.string.account_subscription_card_price_heading, formatPrice(booking));
				
				// A stopped booking on an ACTIVE subscription is shown as awaiting deactivation,
				// and the deactivate button is hidden because the stop has already been requested.
				if (booking.stopped &&
				    CallerSettings.CallerSetting.SettingStatus.ACTIVE == subscription.status) {
					setRowText(unsubscribeCard.findViewById(R.id.account_subscription_status),
					           R.string.account_subscription_card_status_heading,
					           getText(ProfileUtils
					                       .getStatusTextId(CallerSettings.CallerSetting.SettingStatus.AWAITING_DEACTIVATION)));
					unsubscribeButton.setVisibility(View.GONE);
				}
				
				accountDatePrice.setVisibility(View.VISIBLE);
			} else {
				accountDatePrice.setVisibility(View.GONE);
			}
			
			if (contentPackagesEnabled) {
				final List<BookedPackages.BookedPackage> packages = bookedPackages.packages;
				// Rows are rebuilt from scratch on each call, because updateViews runs again after
				// every reload and would otherwise add duplicate rows.
				contentPackagesView.removeAllViews();
				
				int hiddenButtonCount = 0;
				for (final BookedPackages.BookedPackage bookedPackage : packages) {
					final View view = LayoutInflater.from(getContext())
					                      .inflate(R.layout.content_package, contentPackagesView, false);
					
					final TextView packageName = view.findViewById(R.id.txt_package_name);
					final BookedPackages.PackageDefinition definition = bookedPackage.definition;
					final Object rawName = definition.name;
					final String name;
					// The name is held either as a string or as still undecoded bytes
					if (rawName instanceof String) {
						name = (String) rawName;
					} else {
						final ByteString nameBytes = (ByteString) rawName;
						name = nameBytes.toStringUtf8();
						// When isValidUtf8() is true the resulting string is stored back, so later renders
						// take the String branch.
						if (nameBytes.isValidUtf8()) {
							definition.name = name;
						}
					}
					packageName.setText(name);
					
					final Button unsubscribeBt = view.findViewById(R.id.btn_unsubscribe);
					
					final View subscriptionStatus =
					    view.findViewById(R.id.txt_package_subscription_status);
					// Status is chosen in order: not recurring gives the not-recurring text;
					// recurring and not stopped gives active; recurring and stopped gives stopped.
					setRowText(subscriptionStatus,
					           R.string.account_content_package_card_status_heading,
					           !bookedPackage.definition.recurring ? getText(R.string.common_booked_package_status_not_recurring)
					                              : !bookedPackage.stopped ? getText(R.string.common_booked_package_status_active)
					                                                 : getText(R.string.common_booked_package_status_stopped));
					setRowText(view.findViewById(R.id.txt_package_subscription_price),
					           R.string.account_subscription_card_price_heading,
					           formatPrice(bookedPackage));
					
					final int credits = bookedPackage.credits;
					// The plural form is chosen by the credit count and the count is also the
					// format argument, so 1 and 5 credits can use different wording.
					final String creditsString =
					    getResources().getQuantityString(R.plurals.common_package_credits, credits,
					                                     credits);
					setRowText(view.findViewById(R.id.txt_package_remaining_credits),
					           R.string.account_content_package_card_remaining_credits_heading,
					           creditsString);
					final boolean showRenewal = !bookedPackage.stopped && bookedPackage.definition.recurring;
					
					setRowText(view.findViewById(R.id.txt_package_end_date),
					           showRenewal ? R.string.account_subscription_card_renewal_date_heading
					                       : R.string.account_subscription_card_expiration_date_heading,
					           formatDate(bookedPackage.endDate));
					
					// Cancel is offered only for a package that still renews and that the server
					// marks as cancellable; each hidden button is counted for the explanation
					// check below.
					if (showRenewal && bookedPackage.cancellable) {
						unsubscribeBt.setOnClickListener(
						    cancelView -> onCancelPackageClick(bookedPackage, cancelView));
						unsubscribeBt.setVisibility(View.VISIBLE);
					} else {
						unsubscribeBt.setVisibility(View.GONE);
						hiddenButtonCount++;
					}
					
					contentPackagesView.addView(view);
				}
				
				// The explanation text is hidden when no package shows a cancel button; this
				// includes an empty list, where 0 equals 0.
				if (packages.size() == hiddenButtonCount) {
					contentPackagesExplanation.setVisibility(View.GONE);
				}
				
				contentPackagesCard.setVisibility(packages.isEmpty() ? View.GONE : View.VISIBLE);
			}
			
			notificationButton.setOnClickListener(this::onNotificationClick);
			
			// showContent ran at the top of this method, so while a hibernate or reactivate
			// request is pending the loading state is restored over the refreshed content.
			if (pendingHibernation) {
				showLoading();
			} else {
				showContent();
			}
		}
	}
	
	/**
	 * Format a subscription or booked package renewal/expiration date as a string.
	 *
	 * @param time Timestamp in milliseconds since epoch.
	 * @return Timestamp formatted as a string.
	 */
	public final String formatDate(final long time) {
		// The pattern comes from resources and follows the device locale. The long is boxed to a
		// Long, which DateFormat.format(Object) accepts as milliseconds since the epoch.
		final SimpleDateFormat df =
		    new SimpleDateFormat(getString(R.string.account_renewal_date_format), Locale.getDefault());
		
		return df.format(time);
	}
	
	/**
	 * The amount is formatted first and, when the price unit is known, combined with the duration
	 * text; a free-trial package then has that whole string wrapped in the free-trial template.
	 */
	public final String formatPrice(final BookedPackages.BookedPackage bookedPackage) {
		final BookedPackages.PackageDefinition pdp = bookedPackage.definition;
		String price = getString(R.string.common_tone_price_format, pdp.price);
		
		if (pdp.unit != BookedPackages.PriceUnit.UNKNOWN_UNIT) {
			final String unit = ProfileUtils.getDurationText(getContext(), pdp);
			price = getString(R.string.common_subscription_price_duration, price, unit);
		}
		
		return bookedPackage.freeTrial ? getString(R.string.account_subscription_card_free_trial, price)
		                       : price;
	}
	
	/**
	 * Called when the cancel button is click for a specific package.
	 *
	 * @param bookedPackage Package that was selected for cancellation.
	 * @param view Cancel button that was clicked.
	 */
	public void onCancelPackageClick(BookedPackages.BookedPackage bookedPackage, View view) {
		// In demo mode the demo_mode_active flag blocks cancellation, and only a toast is shown.
		final boolean isDemoMode = view.getResources().getBoolean(R.bool.demo_mode_active);
		
		// Only allow package cancellation if not in demo mode
		if (!isDemoMode) {
			
			Bundle args = new Bundle();
			// The package id travels in the popup's own arguments, and onDialogResult reads it
			// back from there when the user confirms.
			args.putString("cancelContentPackageWithId", bookedPackage.definition.getId());
			
			PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilderWithArgs(args);
			builder.setTitle(R.string.account_deactivate_popup_title);
			builder.setMessage(R.string.account_content_package_cancellation_popup_message);
			builder.args.putSerializable("negativeAction", PopupDialogFragment.PopupAction.DISMISS);
			builder.args.putInt("negativeId", R.string.account_deactivate_popup_cancel_button);
			builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.CALLBACK);
			builder.args.putInt("positiveId", R.string.account_deactivate_popup_confirm_button);
			builder.setCancelAction(PopupDialogFragment.DialogButton.NEGATIVE);
			builder.setPageNameId(R.string.tracker_account_admin_unsubscribe_content_package_popup);
			// This dialog puts this fragment's tag into its arguments itself instead of calling
			// setTarget, unlike the unsubscribe and reactivate dialogs.
			builder.args.putString("fragmentTag", getTag());
			// This tag is the key onDialogResult matches to send the cancel request.
			builder.build().show(requireFragmentManager(), "dialogCancelPackage");
		} else {
			// Warn that this is not supported in demo mode if attempted to cancel in demo
			Toast.makeText(view.getContext(), R.string.demo_app_option_blocked_toast,
			               Toast.LENGTH_LONG).show();
		}
	}
	
	public void onNotificationClick(View view) {
		// Both branches open the platform app notification settings screen. API 26 and above reads
		// the documented package extra, while older releases are given the app_package and app_uid
		// extras instead.
		Intent intent = new Intent();
		
		final Activity activity = requireActivity();
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
		} else {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra("app_package", activity.getPackageName());
			intent.putExtra("app_uid", activity.getApplicationInfo().uid);
		}
		
		Logger.startActivity(activity, intent);
	}
	
	/**
	 * Each row view must contain txt_heading and txt_value children; the label is a string
	 * resource id and the value is already-built text.
	 */
	public final void setRowText(View rowView, final int labelId, final CharSequence text) {
		TextView heading = rowView.findViewById(R.id.txt_heading);
		TextView value = rowView.findViewById(R.id.txt_value);
		
		heading.setText(labelId);
		value.setText(text);
	}
	
	// -- PopupDialogFragment.PopupListener interface
	
	@Override
	public void onDialogResult(PopupDialogFragment fragment, int button, String tag) {
		// Only a positive answer acts. Dismissing or cancelling any of the three popups sends no
		// request.
		if (button == DialogInterface.BUTTON_POSITIVE) {
			
			if ("dialogUnsubscribe".equals(tag)) {
				// The progress dialog shown here is dismissed by UnsubscribeCallback on both
				// success and error.
				ProgressDialogFragment
				    .showProgress(R.string.account_deactivate_progress_popup_title,
				                  R.string.account_deactivate_progress_popup_message,
				                  requireFragmentManager());
				
				final UnsubscribeCallback callback = new UnsubscribeCallback();
				final CallbackWrapper callbacks =
				    new CallbackWrapper<>(listenerGuard, callback, callback);
				final String url = ApiUrls.baseUrl + "/authenticated/subscription/unsubscribe";
				ProfileManager.requestProfileUpdate(url, callbacks, callbacks, null);
			} else if ("dialogReactivate".equals(tag)) {
				// Reactivation reuses the pendingHibernation flag, so updateViews keeps the
				// loading state until ReactivateCallback clears it.
				showLoading();
				pendingHibernation = true;
				final String url = ApiUrls.baseUrl + "/authenticated/subscription/reactivate";
				final ReactivateCallback callback = new ReactivateCallback();
				
				ProfileManager.requestProfileUpdate(url, CallbackWrapper.wrap(listenerGuard, callback),
				                                    callback, null);
			} else if ("dialogCancelPackage".equals(tag)) {
				final Bundle args = fragment.getArguments();
				// The id comes from the arguments set in onCancelPackageClick and is URL-encoded
				// before it is put into the query string.
				final String packageId = args.getString("cancelContentPackageWithId");
				ProgressDialogFragment
				    .showProgress(R.string.account_deactivate_progress_popup_title,
				                  R.string.account_deactivate_content_package_progress_popup_message,
				                  requireFragmentManager());
				
				final CancelPackageCallback callback = new CancelPackageCallback();
				final CallbackWrapper callbacks =
				    new CallbackWrapper<>(listenerGuard, callback, callback);
				
				final String url =
				    ApiUrls.baseUrl + "/authenticated/bookedPackages/cancel?id=" + ApiUrls.urlEncode(packageId);
				
				final AuthenticatedProtobufRequest request =
				    new AuthenticatedProtobufRequest<>(url, SetResponse.SetResult.getDefaultInstance(), callbacks, callbacks, null);
				
				RbtPlusApplication.instance.enqueueRequest(request);
			}
		}
	}
	
	// -- CompoundButton.OnCheckedChangeListener interface
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Ignore changes until the subscription has been loaded
		if (subscription == null) {
			return;
		}
		
		// A request is sent only when the switch disagrees with the loaded state. For example,
		// with hibernated false and the switch turned off, isChecked is false, so true differs
		// from false and hibernation is requested with enable=true and target HIBERNATED.
		if (subscription.hibernated != (!isChecked)) {
			HashMap<String, String> extraParams = new HashMap<>();
			// The enable value is the opposite of the current hibernated flag, which asks the
			// server to flip the state.
			extraParams.put("enable", String.valueOf(!subscription.hibernated));
			
			final HibernateCallback responseListener = new HibernateCallback();
			showLoading();
			// The flag keeps the screen in its loading state until HibernateCallback clears it.
			pendingHibernation = true;
			final String url = ApiUrls.baseUrl + "/authenticated/subscription/hibernate";
			ProfileManager.requestProfileUpdateMerged(
			    url, CallbackWrapper.wrap(listenerGuard, responseListener), responseListener,
			    extraParams, subscription.hibernated ? HibernationState.AWAKE : HibernationState.HIBERNATED);
		}
	}
	
	// -- View.OnClickListener interface
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.text_hibernate_switch) {
			// performClick toggles the switch, which then runs onCheckedChanged just as a direct
			// tap on the switch would.
			hibernateSwitch.performClick();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cacheMaxAge = 0L;
		// The flag is read once per retained instance. loadData and updateViews both depend on it
		// to decide whether to wait for the package list.
		contentPackagesEnabled = RemoteConfig.subscriptionBookedPackagesEnabled.getValue();
	}
	
	@Override
	public void onDestroyView() {
		// The fragment outlives its views because the instance is retained, so view references are
		// dropped here so the old hierarchy is not held.
		hibernateSwitch = null;
		hibernateText = null;
		
		unsubscribeCard = null;
		subscriptionHeading = null;
		subscriptionExplanation = null;
		unsubscribeButton = null;
		notificationButton = null;
		accountDatePrice = null;
		
		contentPackagesCard = null;
		contentPackagesView = null;
		contentPackagesExplanation = null;
		
		super.onDestroyView();
	}
	
	/**
	 * Response listener callback for request to hibernate subscription.
	 */
	public final class HibernateCallback implements Response.ErrorListener, Response.Listener<SetResponse.SetResult> {
		@Override
		public void onErrorResponse(VolleyError error) {
			// The flag is cleared before the reload so that the next updateViews shows content
			// rather than the loading state.
			pendingHibernation = false;
			PopupDialogFragment.showErrorDialog(requireFragmentManager());
			loadData(true);
		}
		
		@Override
		public void onResponse(SetResponse.SetResult setResult) {
			pendingHibernation = false;
			if (subscription != null) {
				// The profile still holds the state from before the change, so a true hibernated
				// flag means hibernation was just turned off.
				AnalyticsTracker.getInstance().trackEvent(subscription.hibernated ? R.string.tracker_hibernation_deactivated_event : R.string.tracker_hibernation_activated_event);
			}
			loadData(true);
		}
	}
	
	/**
	 * Callbacks for request to deactivate subscription.
	 */
	public final class UnsubscribeCallback implements Response.ErrorListener, Response.Listener<SetResponse.SetResult> {
		@Override
		public void onErrorResponse(VolleyError error) {
			// The progress dialog is dismissed first, then the state is refetched so the card
			// reflects whatever the server now reports.
			ProgressDialogFragment.dismissProgressDialog(requireFragmentManager());
			loadData(true);
			PopupDialogFragment.showErrorDialog(requireFragmentManager());
		}
		
		@Override
		public void onResponse(SetResponse.SetResult setResult) {
			AnalyticsTracker.getInstance().trackEvent(R.string.tracker_account_deactivated_event);
			
			ProgressDialogFragment.dismissProgressDialog(requireFragmentManager());
			
			final DeactivationMode deactivationMode =
			    RemoteConfig.subscriptionDeactivationMode.getEnumValue();
			
			// In IMMEDIATE mode a success popup whose positive button is an EXIT action is shown
			// and no reload is made. Other modes show a toast and reload so the card switches to
			// the pending-deactivation view.
			if (deactivationMode == DeactivationMode.IMMEDIATE) {
				PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
				builder.setTitle(R.string.account_deactivate_success_popup_title);
				builder.setMessage(R.string.account_deactivate_success_popup_message);
				builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.EXIT);
				builder.args.putInt("positiveId", R.string.account_deactivate_success_exit_button);
				builder.setPageNameId(R.string.tracker_account_admin_unsubscribe_success_popup);
				builder.build().show(requireFragmentManager(), "dialogUnsubscribeSuccess");
			} else {
				Toast.makeText(requireContext(), R.string.account_deactivate_success_toast,
				               Toast.LENGTH_LONG)
				    .show();
				
				loadData(true);
			}
		}
	}
	
	/**
	 * Callback for booked package request.
	 */
	public final class BookedPackagesCallback implements Response.Listener<BookedPackages.BookedPackageList> {
		@Override
		public void onResponse(BookedPackages.BookedPackageList response) {
			// Storing the list before updateViews lets the draw go ahead, provided the profile has
			// also arrived.
			bookedPackages = response;
			updateViews();
		}
	}
	
	/**
	 * Callbacks for request to cancel package.
	 */
	public final class CancelPackageCallback implements Response.ErrorListener, Response.Listener<SetResponse.SetResult> {
		@Override
		public void onErrorResponse(VolleyError error) {
			ProgressDialogFragment.dismissProgressDialog(requireFragmentManager());
			loadData(true);
			PopupDialogFragment.showErrorDialog(requireFragmentManager());
		}
		
		@Override
		public void onResponse(SetResponse.SetResult setResult) {
			AnalyticsTracker.getInstance().trackEvent(R.string.tracker_account_content_package_deactivation_event);
			
			ProgressDialogFragment.dismissProgressDialog(requireFragmentManager());
			
			loadData(true);
		}
	}
	
	/**
	 * Callbacks for request to reactivate subscription.
	 */
	public final class ReactivateCallback implements Response.ErrorListener, Response.Listener<SetResponse.SetResult> {
		@Override
		public void onErrorResponse(VolleyError error) {
			pendingHibernation = false;
			PopupDialogFragment.showErrorDialog(requireFragmentManager());
			loadData(true);
		}
		
		@Override
		public void onResponse(SetResponse.SetResult setResult) {
			pendingHibernation = false;
			AnalyticsTracker.getInstance().trackEvent(R.string.tracker_account_reactivated_event);
			
			// The application instance is used as the toast context rather than the fragment's
			// context.
			Toast.makeText(RbtPlusApplication.instance, R.string.account_reactivate_success_toast,
			               Toast.LENGTH_LONG)
			    .show();
			
			loadData(true);
		}
	}
	
	/**
	 * Click listener for unsubscribe button.
	 */
	public class UnsubscribeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// In demo mode the demo_mode_active flag blocks deactivation, and only a toast is
			// shown.
			final boolean isDemoMode = view.getResources().getBoolean(R.bool.demo_mode_active);	
			// Only allow subscription stop if not in demo mode
			if (!isDemoMode) {
			
				PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
				builder.setTitle(R.string.account_deactivate_popup_title);
				builder.setMessage(R.string.account_deactivate_popup_message);
				builder.args.putSerializable("negativeAction", PopupDialogFragment.PopupAction.DISMISS);
				builder.args.putInt("negativeId", R.string.account_deactivate_popup_cancel_button);
				builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.CALLBACK);
				builder.args.putInt("positiveId", R.string.account_deactivate_popup_confirm_button);
				builder.setCancelAction(PopupDialogFragment.DialogButton.NEGATIVE);
				builder.setPageNameId(R.string.tracker_account_admin_unsubscribe_popup);
				// The fragment is set as the popup's target and the tag is dialogUnsubscribe,
				// which onDialogResult matches to send the unsubscribe request.
				builder.setTarget(AccountAdminFragment.this);
				builder.build().show(requireFragmentManager(),"dialogUnsubscribe");
			} else {
				// Warn that this is not supported in demo mode if attempted to cancel in demo	
				Toast.makeText(view.getContext(), R.string.demo_app_option_blocked_toast,	
				               Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Click listener for reactivate button.
	 */
	public class ReactivateClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
			builder.setTitle(R.string.account_reactivate_popup_title);
			builder.setMessage(R.string.account_reactivate_popup_message);
			builder.args.putSerializable("negativeAction", PopupDialogFragment.PopupAction.DISMISS);
			builder.args.putInt("negativeId", R.string.account_reactivate_popup_cancel_button);
			builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.CALLBACK);
			builder.args.putInt("positiveId", R.string.account_reactivate_confirm_button);
			builder.setPageNameId(R.string.tracker_account_admin_reactivate_popup);
			builder.setTarget(AccountAdminFragment.this);
			// The tag dialogReactivate is matched in onDialogResult, which starts the reactivate
			// request.
			builder.build().show(requireFragmentManager(), "dialogReactivate");
		}
	}
}
