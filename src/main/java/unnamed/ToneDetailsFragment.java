/*
 * Shows one tone's details and lets the user buy it. refreshData gathers three pieces of data: the
 * user's profile (libraryTone), the tone itself and, when needsPurchaseOptions is set, the
 * purchase options. Each arrival funnels into loadPurchaseOptionsIfNeeded, which waits until both
 * profile and tone are present and then calls updateBuyUi. updateBuyUi shows either a price with a
 * buy button or the reason the tone cannot be bought. A buy click either sends the user to
 * subscribe or activate, or passes through confirmDefaultAndPurchase, the optional options and
 * set-as-default dialogs, and the static purchaseTone, which finds this fragment by tag and posts
 * the purchase for PurchaseCallback to report.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.DefaultSettingsActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.FaqContentActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.ForceActiveUserActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.SubscribeActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.vodafone.android.app.rbt.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToneDetailsFragment extends BaseFragment implements View.OnClickListener, TermsLinkifier.LinkClickListener {

    /**
     * Request code for the activation screen; onActivityResult reloads the page when that screen
     * returns, whatever its result code.
     */
    private static final int REQUEST_CODE_FORCE_ACTIVE = 1;

    /**
     * Argument keys. The tone may arrive fully serialized under ARG_TONE; otherwise only the ID
     * under ARG_TONE_ID is used to fetch it. The source and sourceInfo values go into both the
     * purchase request and the analytics parameters.
     */
    private static final String ARG_TONE = "tone", ARG_TONE_ID = "toneId", ARG_SOURCE = "source", ARG_SOURCE_INFO = "sourceInfo";

	/**
	 * Fragment tag under which the set-as-default dialog is shown.
	 */
	private static final String STATE_ALERT_FRAGMENT = "setAsDefaultAlertFragment";

    private static final String PURCHASE_OPTION_ALERT_FRAGMENT = "purchaseOptionAlertFragment";

    /**
     * Form parameter names of the purchase request built in purchaseTone(String, boolean).
     */
    private static final String PARAM_RBT_ID = "rbtId", PARAM_IS_CREDIT_PURCHASE = "isCreditPurchase", PARAM_SHOULD_SET_DEFAULT = "setAsDefault", PARAM_PACKAGE_ID = "packageId";

    /**
     * Views hidden together while the user is in the subscribe flow.
     */
    public static final int[] TERMS_VIEW_IDS = new int[] { R.id.txt_buy_terms_heading, R.id.text_terms };

    /**
     * The user's profile. It is null until loaded and is cleared by a full refresh, so
     * loadPurchaseOptionsIfNeeded and its server callback treat null as "not ready".
     */
    public CallerSettings.CallerSetting libraryTone;
    public Models.Tone tone;
    public PurchaseModels.PurchaseOptions purchaseOptions;
    /**
     * Fixed in onCreate. It is false while subscribing or when remote config turns purchase
     * options off, and then updateBuyUi prices the tone from the tone itself.
     */
    public boolean needsPurchaseOptions;
    /**
     * Recomputed on every updateBuyUi pass; onClick reads it to skip the options dialog, and
     * PurchaseCallback reads it to label the analytics package.
     */
    public boolean isCreditPurchase;
    public ToneDetailsView detailsHolder;
    public View rootView;

    /**
     * Modes of the set-as-default remote config value that confirmDefaultAndPurchase switches on.
     */
    public enum DefaultPromptAction {
        ASK, SET, KEEP
    }

    /**
     * Builds and posts the purchase for the current tone. A null or empty packageId means a single
     * purchase and is left out of the form. source is sent only when a source argument exists, and
     * sourceInfo only alongside it. One PurchaseCallback serves as both success and error
     * listener.
     */
    private void purchaseTone(String packageId, boolean setAsDefault) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_RBT_ID, tone.getRbtId());
        params.put(PARAM_IS_CREDIT_PURCHASE, String.valueOf(isCreditPurchase));
        params.put(PARAM_SHOULD_SET_DEFAULT, String.valueOf(setAsDefault));

        ContentType source = (ContentType) getArguments().getSerializable(ARG_SOURCE);
        if (source != null) {
            params.put("source", source.value);
            String sourceInfo = getArguments().getString(ARG_SOURCE_INFO);
            if (sourceInfo != null) {
                params.put("sourceInfo", sourceInfo);
            }
        }
        if (!TextUtils.isEmpty(packageId)) {
            params.put(PARAM_PACKAGE_ID, packageId);
        }

        PurchaseCallback callback = new PurchaseCallback(setAsDefault, packageId);
        StringBuilder url = new StringBuilder(2 * 88 / 3);
        url.append(ApiUrls.baseUrl).append("/authenticated/purchase");
        ProfileManager.sendRequest(url.toString(), CallbackWrapper.wrap(requestQueue, callback), callback, params);
        // On failure PurchaseCallback hides this progress again; the success path finishes the
        // activity instead.
        showProgress();
    }

    /**
     * Decides whether the purchase also sets the tone as default. Remote config SET or KEEP
     * answers without asking. Any other mode shows SetAsDefaultDialogFragment and returns here;
     * that dialog's buttons call purchaseTone later with the same packageId.
     */
    public static void confirmDefaultAndPurchase(FragmentManager manager, String packageId) {
        final boolean setAsDefault;
        switch (RemoteConfig.toneDetailPageSetAsDefaultMode.value()) {
            case SET:
                setAsDefault = true;
                break;
            case KEEP:
                setAsDefault = false;
                break;
            default:
                SetAsDefaultDialogFragment.show(packageId, manager);
                return;
        }

        purchaseTone(manager, packageId, setAsDefault);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container) {
        final View rootView = inflater.inflate(R.layout.fragment_show_tone, container, false);
        // The holder is bound to tone data later, in updateBuyUi.
        detailsHolder = new ToneDetailsView(rootView, null);

        // Clicks on the buy button land in onClick.
        rootView.findViewById(R.id.btn_buy).setOnClickListener(this);

        TextView termsView = (TextView)rootView.findViewById(R.id.text_terms);
        // While subscribing, the terms heading and text are hidden. Otherwise the terms text gets
        // links whose clicks arrive in onLinkClicked.
        if (RbtPlusApplication.instance.isSubscribing()) {
            // trying to subscribe - hide terms
            for (int termsId : TERMS_VIEW_IDS) {
                rootView.findViewById(termsId).setVisibility(View.GONE);
            }
        } else {
            Logger.linkify(termsView, false, RemoteConfig.toneDetailPageEnabledItems, this);
        }

        // Kept so updateBuyUi can find the buy widgets after the data arrives.
        this.rootView = rootView;

        return rootView;
    }

    @Override
    public void refreshData(boolean fullRefresh) {
        // A full refresh drops the profile and the purchase options so both are fetched again; the
        // tone is kept.
        if (fullRefresh) {
            libraryTone = null;
            purchaseOptions = null;
        }
        // Requests go out only for what is missing. If everything is already present, nothing is
        // loaded and the current UI stays.
        if (libraryTone == null || tone == null || (purchaseOptions == null && needsPurchaseOptions)) {
            showProgress();
            final Response.ErrorListener onError = new ErrorHandlers.FragmentErrorListener(this);

            // Both the normal profile load and the anonymous fallback deliver through this
            // listener.
            final Response.Listener<CallerSettings.CallerSetting> onToneLoaded = new Response.Listener<CallerSettings.CallerSetting>() {

                @Override
                public void onResponse(final CallerSettings.CallerSetting libraryTone) {
                    onProfileLoaded(onError, libraryTone);
                }

            };
            if (libraryTone == null) {
                ProfileUtils.loadProfile(onToneLoaded, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // Without a login token, and with anonymous browsing allowed, the playback
                        // state stands in for the profile. Any other error goes to the fragment's
                        // error listener.
                        if (RemoteConfig.homepageAllowAnonymousBrowsing.get() && error instanceof NoTokenException) {
                            PlaybackState.fetchState(onToneLoaded, onError);
                        } else {
                            onError.onErrorResponse(error);
                        }
                    }
                });
            }
            // Only fetched when onCreate found no serialized tone in the arguments.
            if (tone == null) {
                final AuthenticatedProtobufRequest<Models.Tone> getReq = new AuthenticatedProtobufRequest<Models.Tone>(0, ApiUrls.productUrl(getArguments().getString(ARG_TONE_ID)), Models.Tone.newBuilder(),
                        onError, new Response.Listener<Models.Tone>() {

                            @Override
                            public void onResponse(Models.Tone object) {
                                // loadPurchaseOptionsIfNeeded returns early if the profile has not
                                // arrived yet, so whichever response comes last carries the flow
                                // on.
                                tone = object;
                                loadPurchaseOptionsIfNeeded();
                            }
                        });
                RbtPlusApplication.instance.enqueueRequest(getReq);
            }
            // Covers the case where profile and tone are both already present and only the
            // purchase options are missing.
            loadPurchaseOptionsIfNeeded();
        }
    }

    /**
     * Stores the profile and continues loading. A locked profile, or one that needs no
     * subscription, is stored at once. Otherwise the playback state is fetched first; once it
     * answers, the profile passed in here is stored, not the fetched object.
     */
    public void onProfileLoaded(Response.ErrorListener onError, final CallerSettings.CallerSetting libraryTone) {
        if (libraryTone.locked || !ProfileUtils.needsSubscription(libraryTone)) {
            this.libraryTone = libraryTone;
            loadPurchaseOptionsIfNeeded();
            return;
        }
        PlaybackState.fetchState(new Response.Listener<CallerSettings.CallerSetting>() {

            @Override
            public void onResponse(CallerSettings.CallerSetting object) {
                ToneDetailsFragment.this.libraryTone = libraryTone;
                loadPurchaseOptionsIfNeeded();
            }

        }, onError);
    }

    /**
     * Runs after each piece of data arrives and does nothing until both libraryTone and tone are
     * set. It then tracks the page view and takes one of three paths. If options are present or
     * not needed, it updates the UI straight away. For a user who is not active, it builds options
     * locally from the tone price. For an active user, it requests them from the server.
     */
    public final void loadPurchaseOptionsIfNeeded() {
        if (libraryTone == null || tone == null) {
            return;
        }

        if (AnalyticsTracker.getInstance().isEnabled()) {
            AnalyticsTracker.getInstance().tonePageActive = false;
            // A load that finishes while the fragment is not resumed is not tracked as a page
            // view.
            if (isResumed()) {
                AnalyticsTracker.getInstance().trackPageView(getHostActivity(), getTrackingPageName(), getAnalyticsParams());
            }
        }
        if (purchaseOptions != null || !needsPurchaseOptions) {
            updateBuyUi();
        } else {
            final String rbtId = tone.getRbtId();
            if (!ProfileUtils.isActiveUser(libraryTone)) {
                // build the purchase options locally from the tone price
                PurchaseModels.PurchaseOptions.Builder optionsBuilder = PurchaseModels.PurchaseOptions.newBuilder();
                // A tone without an rbtId stops here with a NullPointerException.
                if (rbtId == null) {
                    throw new NullPointerException();
                }
                optionsBuilder.setRbtId(rbtId);
                // Without a tone price, no contentPrice is set on the locally built options.
                if (tone.hasPrice()) {
                    float price = tone.price;
                    optionsBuilder.setContentPrice(price);
                }
                purchaseOptions = optionsBuilder.build();
                updateBuyUi();
            } else {
                // get purchase options from the server
                final Response.Listener<PurchaseModels.PurchaseOptions> onLoaded = new Response.Listener<PurchaseModels.PurchaseOptions>() {

                    @Override
                    public void onResponse(PurchaseModels.PurchaseOptions opts) {
                        if (libraryTone == null) {
                            // the profile was cleared in the meantime, stop.
                            return;
                        }
                        // Options pass through ProfileUtils.filterPurchaseOptions before being
                        // kept.
                        purchaseOptions = ProfileUtils.filterPurchaseOptions(opts);
                        updateBuyUi();
                    }
                };
                AuthenticatedProtobufRequest<PurchaseModels.PurchaseOptions> getPurchaseOptions = new AuthenticatedProtobufRequest<PurchaseModels.PurchaseOptions>(
                        0,
                        ApiUrls.baseUrl +
                        "/authenticated/getPurchaseOptions?rbtId=" + ApiUrls.urlEncode(rbtId),
                        PurchaseModels.PurchaseOptions.newBuilder(),
                        this::onRequestError,
                        onLoaded);
                RbtPlusApplication.instance.enqueueRequest(getPurchaseOptions);
            }
        }
    }

    // the cases are ordinals of the result's error code
    public static int errorMessageRes(SetResponse.SetResult res, int defaultVal) {
        // Maps the error code's ordinal to a popup message. For example, ordinal 12 gives the
        // amount-exceeds-limit text, and any ordinal not listed, including 0, returns defaultVal.
        switch (res.errorCode.ordinal()) {
        case 1:
            return R.string.tone_details_buy_error_out_of_credit_popup_message;
        case 2:
            return R.string.tone_details_buy_error_barred_popup_message;
        case 13:
            return R.string.tone_details_buy_error_barred_for_mobile_purchase_popup_message;
        case 14:
            return R.string.tone_details_buy_error_account_suspended_popup_message;
        case 12:
            return R.string.tone_details_buy_error_amount_exceeds_limit_popup_message;
        case 15:
            return R.string.tone_details_buy_error_msisdn_not_active_popup_message;
        case 11:
            return R.string.tone_details_buy_error_not_allowed_with_initial_credits_popup_message;
        default:
            return defaultVal;
        }
    }

    /**
     * Reaches the live fragment through the FragmentManager, so it only works while this fragment
     * is added under the tag "ShowToneFragment". The dialogs use it because they hold no reference
     * to the fragment.
     */
    public static void purchaseTone(FragmentManager manager, String packageId, boolean setAsDefault) {
        ((ToneDetailsFragment) manager.findFragmentByTag("ShowToneFragment")).purchaseTone(packageId, setAsDefault);
    }

    /**
     * Asks whether the bought tone should also become the default tone. "No" buys without setting
     * it and "yes" buys and sets it, both with the package ID saved in the arguments.
     */
    public static final class SetAsDefaultDialogFragment extends PopupDialogFragment {
        public static void show(String selectedPackageId, FragmentManager manager) {
            PopupAction subclass = PopupAction.SUBCLASS;
            Bundle args = new Bundle();
            // Stored in the arguments so the package choice survives the dialog being recreated.
            args.putString("selectedPackageId", selectedPackageId);
            PopupBuilder builder = newBuilderWithArgs(args);
            builder.setPageNameId(R.string.tracker_tone_purchase_set_as_default_popup);
            builder.setTitle(R.string.tone_details_set_default_popup_title);
            builder.setMessage(R.string.tone_details_set_default_popup_message);
            builder.args.putSerializable("negativeAction", subclass);
            builder.args.putInt("negativeId", R.string.tone_details_set_default_popup_no_button);
            builder.args.putSerializable("positiveAction", subclass);
            builder.args.putInt("positiveId", R.string.tone_details_set_default_popup_yes_button);
            SetAsDefaultDialogFragment setAsDefaultFragment = new SetAsDefaultDialogFragment();
            builder.applyTo(setAsDefaultFragment);
            setAsDefaultFragment.show(manager, STATE_ALERT_FRAGMENT);
        }

        @Override
        public void onNegativeClick() {
            purchaseTone(requireFragmentManager(), getArguments().getString("selectedPackageId"), false);
        }

        @Override
        public void onPositiveClick() {
            purchaseTone(requireFragmentManager(), getArguments().getString("selectedPackageId"), true);
        }
    }

    /**
     * Lets the user choose between a single purchase and the offered packages before buying.
     */
    public static class PurchaseOptionsDialogFragment extends PopupDialogFragment {

        public static void show(PurchaseModels.PurchaseOptions offeredPackages, float contentPrice, FragmentManager manager) {
            Bundle args = new Bundle();
            // The options travel as serialized bytes in the arguments and are parsed again in
            // configureDialog.
            args.putByteArray("offeredPackages", offeredPackages.toByteArray());
            args.putFloat("contentPrice", contentPrice);

            PopupBuilder builder = newBuilderWithArgs(args);
            builder.setPageNameId(R.string.tracker_tone_purchase_options_popup);
            PopupAction dismiss = PopupAction.DISMISS;
            builder.args.putSerializable("negativeAction", dismiss);
            builder.args.putInt("negativeId", R.string.common_cancel_button);
            PopupAction subclass = PopupAction.SUBCLASS;
            builder.args.putSerializable("positiveAction", subclass);
            builder.args.putInt("positiveId", R.string.tone_details_buy_button);
            PurchaseOptionsDialogFragment alertFragment = new PurchaseOptionsDialogFragment();
            builder.applyTo(alertFragment);
            alertFragment.show(manager, PURCHASE_OPTION_ALERT_FRAGMENT);
        }

        @Override
        public void configureDialog(AlertDialog.Builder builder) {
            Activity activity = requireActivity();
            ToneDetailsAdapter adapter = new ToneDetailsAdapter(activity, R.layout.listitem_purchase_option);
            final PurchaseModels.PurchaseOptions offeredPackages;
            float contentPrice = getArguments().getFloat("contentPrice");
            // Row 0 is a made-up single-purchase package: empty ID and name, the content price,
            // period 0 and not renewable. Every offered package follows it.
            PurchaseModels.PurchasePackage.Builder packageBuilder = PurchaseModels.PurchasePackage.newBuilder();
            packageBuilder.setPackageId("");
            packageBuilder.setPackageName("");
            packageBuilder.setPrice(contentPrice);
            packageBuilder.setRenewable(false);
            packageBuilder.setPeriod(0);
            List<PurchaseModels.PurchasePackage> packages = new ArrayList<PurchaseModels.PurchasePackage>();
            packages.add(packageBuilder.build());
            try {
                if (false) {
                    throw (IOException) null;
                }
                byte[] bytes = getArguments().getByteArray("offeredPackages");
                offeredPackages = PurchaseModels.PurchaseOptions.parseFrom(bytes);
                if (offeredPackages.packages.size() > 0) {
                    packages.addAll(offeredPackages.packages);
                }
            } catch (IOException e) {
                // A byte array that cannot be parsed becomes an unchecked exception, ending the
                // dialog setup.
                throw new RuntimeException(e);
            }
            View optionsLayout = activity.getLayoutInflater().inflate(R.layout.dialog_purchase_options, null);
            // The inflated layout serves as the dialog's title area above the choice list.
            builder.setCustomTitle(optionsLayout);
            adapter.items = packages;
            adapter.notifyDataSetChanged();
            // Row 0 starts checked, so confirming without touching the list buys the single item.
            builder.setSingleChoiceItems(adapter, 0, null);
        }

        @Override
        public void onPositiveClick() {
            AlertDialog dialog = (AlertDialog) getDialog();
            ListView list = dialog.getListView();
            int selectedPosition = list.getCheckedItemPosition();
            PurchaseModels.PurchasePackage selected = (PurchaseModels.PurchasePackage) list.getAdapter().getItem(selectedPosition);
            String packageId;
            // The period decides what is sent. A row with period 0, such as the single-purchase
            // row 0, sends null so purchaseTone omits packageId; a package with, say, period 7
            // sends its own ID.
            if(selected.period > 0) {
                packageId = selected.getPackageId();
            } else {
                packageId = null;
            }
            confirmDefaultAndPurchase(requireFragmentManager(), packageId);
        }
    }

    /**
     * Renders the buy area from tone, libraryTone and purchaseOptions; callers must have set both
     * tone and libraryTone. The first matching reason wins: already owned (ignored while
     * subscribing), library full, awaiting activation, and only then pricing.
     */
    public final void updateBuyUi() {
        // onDataLoaded runs even if the fragment has been removed, because it comes before the
        // isAdded check.
        onDataLoaded();
        if (!isAdded()) {
            // the fragment has gone away, stop.
            return;
        }

        detailsHolder.bind(tone);

        final Button btnBuy = (Button) rootView.findViewById(R.id.btn_buy);
        final TextView txtNotAvailable = (TextView) rootView.findViewById(R.id.txt_buy_not_available);
        final TextView txtPrice = (TextView) rootView.findViewById(R.id.txt_buy_price);
        final TextView txtCreditHint = (TextView) rootView.findViewById(R.id.txt_buy_credit_hint);

        txtCreditHint.setVisibility(View.GONE);

        CharSequence buyPriceText = null;
        CharSequence disableReason = null;
        int credits;
        float price = -1;

        // Reset on each pass; only the credit branch below sets it again.
        isCreditPurchase = false;

        // A locked profile is treated as having no library copy.
        final Models.Tone libraryCopy = libraryTone.locked ? null : ProfileUtils.findTone(libraryTone.library.tones, tone.getRbtId());
        // A copy with no expiry counts as owned. A copy with an expiry counts only while the time
        // that addTo derives from that expiry and contentExpireNoticePeriod is still after now.
        final boolean alreadyInLibrary = libraryCopy != null &&
                (!libraryCopy.hasExpiry() || RemoteConfig.contentExpireNoticePeriod.get().addTo(libraryCopy.expiry, true) > System.currentTimeMillis()); // check for expired content
        if (alreadyInLibrary && !RbtPlusApplication.instance.isSubscribing()) {
            disableReason = getText(R.string.tone_details_buy_already_in_library);
        } else if (libraryTone.library.getToneCount() >= RemoteConfig.maxTonesInLibrary.get()) {
            disableReason = getString(R.string.tone_details_buy_library_full, RemoteConfig.maxTonesInLibrary.get());
        } else if (libraryTone.status == CallerSettings.CallerSetting.SettingStatus.AWAITING_ACTIVATION) {
            disableReason = getString(R.string.tone_details_buy_not_available_awaiting_activation);
        } else {
            // Without options, the tone's own price and the profile's credit count are used. A
            // tone with no price gets a price of -1 and 0 credits.
            if (purchaseOptions == null) {
                if (tone.hasPrice()) {
                    price = tone.price;
                    credits = libraryTone.creditCount;
                } else {
                    price = -1;
                    credits = 0;
                }
            } else {
                // contentPrice only counts when bit 2 of bitField is set; otherwise the price is
                // -1. Credits come from the options' creditCost.
                price = (purchaseOptions.bitField & 2) == 2 ? purchaseOptions.contentPrice : -1;
                credits = purchaseOptions.creditCost;
            }

            // Credits win whenever there are some and the tone is not free. Credits 2 with price
            // 1.5 buys with credits. Credits 0 with price 1.5 shows the money price. Price 0 falls
            // to the money branch and later gets the free label. Credits 0 with price -1 is not
            // for sale.
            if (credits > 0 && price != 0) {
                // use credits
                isCreditPurchase = true;
                buyPriceText = getText(R.string.tone_details_credit_price_text);
                txtCreditHint.setVisibility(View.VISIBLE);
                txtCreditHint.setText(getResources().getQuantityString(R.plurals.tone_details_credit_hint, credits, credits));
            } else if (price >= 0) {
                // use money
                buyPriceText = getString(R.string.common_tone_price_format, price);
            } else {
                // not for sale
                disableReason = getString(R.string.tone_details_buy_not_available);
            }
        }

        // A price text means the tone can be bought; otherwise the disable reason replaces both
        // the button and the price.
        if (buyPriceText != null) {
            if (RbtPlusApplication.instance.isSubscribing()) {
                btnBuy.setText(R.string.tutorial_select_rbt_button);
            } else {
                // While subscribing, the button shows the tutorial label. Otherwise price 0 gets
                // the free label, and any other price, including -1 in a credit purchase, gets the
                // buy label.
                btnBuy.setText((price != 0) ? R.string.tone_details_buy_button : R.string.tone_details_buy_free_button);
            }
            btnBuy.setVisibility(View.VISIBLE);
            txtPrice.setText(buyPriceText);
            txtPrice.setVisibility(View.VISIBLE);
            txtNotAvailable.setVisibility(View.GONE);
        } else {
            btnBuy.setVisibility(View.GONE);
            txtPrice.setVisibility(View.GONE);
            txtNotAvailable.setText(disableReason);
            txtNotAvailable.setVisibility(View.VISIBLE);
        }

        TextView txtFirstContent = (TextView) rootView.findViewById(R.id.txt_buy_content_first_heading);
        TextView textFirstContent = (TextView) rootView.findViewById(R.id.txt_buy_content_first_text);

        // shown only while the user still has to subscribe
        if (libraryTone.locked || ProfileUtils.needsSubscription(libraryTone)) {
            txtFirstContent.setVisibility(View.VISIBLE);
            textFirstContent.setVisibility(View.VISIBLE);
        } else {
            txtFirstContent.setVisibility(View.GONE);
            textFirstContent.setVisibility(View.GONE);
        }

        // Ends the progress started in onCreate or refreshData.
        hideProgress();
    }

    @Override
    public Map<String, Object> getAnalyticsParams() {
        // Tone keys are added only once the tone is known, and source keys only when a source
        // argument exists. An empty or missing sourceInfo is reported as "unavailable".
        Map<String, Object> m = new HashMap<String, Object>();
        if (tone != null) {
            m.put("vf.ProductID", tone.getRbtId());
            m.put("vf.ProductName", tone.getName());
        }

        ContentType source = (ContentType) getArguments().getSerializable(ARG_SOURCE);
        if (source != null) {
            String sourceInfo = getArguments().getString(ARG_SOURCE_INFO);
            m.put("vf.PurchaseSource", source.value);
            m.put("vf.PurchaseSourceInfo", TextUtils.isEmpty(sourceInfo) ? "unavailable" : sourceInfo);
        }
        return m;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The activation screen's return reloads the page; any other request code goes to the base
        // class.
        if (requestCode == REQUEST_CODE_FORCE_ACTIVE) {
            reload();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Branches are checked in order. The subscribe flow, a locked profile, or a profile
        // needing subscription queues the tone and opens the subscribe screen. A user who is not
        // active is sent to activation and reloads on return. Demo mode only shows a toast. With
        // no options, a credit purchase or no positive content price, the purchase goes straight
        // to the default question with no package. Otherwise the options dialog opens.
        if (v.getId() == R.id.btn_buy) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_tone_purchase_event);
            final FragmentActivity activity = requireActivity();
            if (RbtPlusApplication.instance.isSubscribing() || libraryTone.locked || ProfileUtils.needsSubscription(libraryTone)) {
                // The tone is queued in PlaybackState before the subscribe screen opens with
                // PlaybackState.currentState.
                PlaybackState.queueTrack(tone);
                PlaybackState.replaceRequest(tone.getRbtId(), null);
                Intent subscribeIntent = SubscribeActivity.createIntent(activity, PlaybackState.currentState, "");
                Logger.addExtras(subscribeIntent, true, activity, null, null);
                startActivity(subscribeIntent);
                // Only the content-first subscribe step counts as a funnel step.
                if (RbtPlusApplication.instance.subscribeStep == RbtPlusApplication.SubscribeStep.CONTENT_FIRST) {
                    AnalyticsTracker.getInstance().trackFunnelStep(R.string.tracker_onboarding_sign_up_funnel_name, tone.getRbtId(), tone.getName());
                }
            } else if (!ProfileUtils.isActiveUser(libraryTone)) {
                Intent forceActive = ForceActiveUserActivity.createIntent(activity);
                Logger.addExtras(forceActive, true, activity, null, null);
                startActivityForResult(forceActive, REQUEST_CODE_FORCE_ACTIVE);
            } else if (getResources().getBoolean(R.bool.demo_mode_active)) {
                Toast.makeText(activity, R.string.demo_app_option_blocked_toast, Toast.LENGTH_LONG).show();
            } else if (purchaseOptions == null || isCreditPurchase || purchaseOptions.contentPrice <= 0) {
                confirmDefaultAndPurchase(requireFragmentManager(), null);
            } else {
                PurchaseOptionsDialogFragment.show(purchaseOptions, purchaseOptions.contentPrice, requireFragmentManager());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A tone serialized into the arguments spares refreshData its product request.
        final byte[] toneBytes = getArguments().getByteArray(ARG_TONE);
        if (toneBytes != null) {
            tone = ProfileUtils.parseTone(toneBytes);
        }
        // Subscribing always disables purchase options, whatever remote config says.
        needsPurchaseOptions = !RbtPlusApplication.instance.isSubscribing() && RemoteConfig.toneDetailPageUsePurchaseOptions.get();
        // Cleared in onDestroy, and in loadPurchaseOptionsIfNeeded when analytics is enabled.
        AnalyticsTracker.getInstance().tonePageActive = true;
        showProgress();
    }

    @Override
    public void onDestroy() {
        AnalyticsTracker.getInstance().tonePageActive = false;
        super.onDestroy();
    }

    @Override
    public void onLinkClicked(View widget, String linkId) {
        // Link IDs other than these two are ignored.
        if ("TERMSANDCONDITIONS".equals(linkId)) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_tone_terms_event);
            FaqContentActivity.start(requireActivity(),
                    RemoteConfig.termsTextKey.get(),
                    getText(R.string.actionbar_terms_title));
        } else if ("WITHDRAW".equals(linkId)) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_tone_withdrawal_event);
            FaqContentActivity.start(requireActivity(),
                    RemoteConfig.withdrawalTextKey.get(),
                    getText(R.string.actionbar_withdrawal_title));
        }

    }

    @Override
    public String getTrackingPageName() {
        // The tone name stands in when there is no tone ID argument, which requires tone to be
        // set.
        String toneId = getArguments().getString(ARG_TONE_ID);
        if (toneId == null) {
            toneId = tone.getName();
        }
        // With analytics off, the plain page name is returned without the ID. Otherwise
        // shopPageName is put in front of the page name formatted with the ID.
        if (!AnalyticsTracker.getInstance().isEnabled()) {
            return getString(R.string.tracker_tone_details_page);
        }
        return getArguments().getString("shopPageName") + getString(R.string.tracker_tone_details_page, toneId);
    }

    /**
     * A failed purchase-options request: the progress goes away and the common error popup shows.
     */
    public void onRequestError(VolleyError error) {
        hideProgress();
        handleError(error);
    }

    /**
     * Receives the purchase result. Each request gets its own instance, which remembers whether
     * set-as-default was chosen and which package was bought.
     */
    public final class PurchaseCallback implements Response.ErrorListener, Response.Listener {

        public final boolean setAsDefault;

        public final String packageId;

        public PurchaseCallback(boolean setAsDefault, String packageId) {
            this.setAsDefault = setAsDefault;
            this.packageId = packageId;
        }

        @Override
        public void onResponse(Object object) {
            final SetResponse.SetResult r = (SetResponse.SetResult) object;
            // SUCCESS tracks, shows a toast and closes the screen; FAILED shows the mapped error;
            // any other status leaves the screen as it is.
            if (r.status == SetResponse.ResponseStatus.SUCCESS) {
                final Application appContext = RbtPlusApplication.instance;
                AnalyticsTracker.getInstance().trackPage(getHostActivity(), appContext.getString(R.string.tracker_tone_purchase_success_page));
                if (AnalyticsTracker.getInstance().isEnabled()) {
                    PurchaseModels.PurchaseOptions purchasesOptions1 = purchaseOptions;
                    float price = tone.price;
                    final Map<String, Object> params = getAnalyticsParams();
                    // Package label for analytics. Credits give "consume credit". A chosen package
                    // gives "purchase <period>", for example "purchase 30", or plain "purchase" if
                    // no offer matches. With no package, the tone price gives "purchase single" or
                    // "purchase free".
                    String packageName;
                    if (isCreditPurchase) {
                        packageName = "consume credit";
                    } else if (packageId != null) {
                        packageName = "purchase";
                        // purchaseOptions is set whenever packageId is non-null, because the
                        // options dialog that supplies package IDs opens only from existing
                        // options.
                        for (PurchaseModels.PurchasePackage offers : purchasesOptions1.packages) {
                            if (offers.getPackageId().equals(packageId)) {
                                packageName = "purchase " + offers.period;
                                break;
                            }
                        }
                    } else {
                        packageName = "purchase";
                        packageName += price > 0 ? " single" : " free";
                    }
                    params.put("vf.PackageName", packageName);
                    AnalyticsTracker.getInstance().trackEventWithParams(R.string.tracker_tone_purchase_success_event, params);
                }
                Toast t = Toast.makeText(appContext, setAsDefault ? R.string.tone_details_buy_and_set_default_success_toast : R.string.tone_details_buy_success_toast, Toast.LENGTH_LONG);
                t.show();
                final Activity activity = getHostActivity();
                if (activity != null) {
                    // The default settings screen opens only when remote config allows it and the
                    // tone was set as default. The host activity then closes in both cases, if it
                    // still exists.
                    if (RemoteConfig.toneDetailPageShowDefaultSettingsEnabled.get() && setAsDefault) {
                        startActivity(DefaultSettingsActivity.createIntent(activity));
                    }
                    activity.finish();
                }
            } else if (r.status == SetResponse.ResponseStatus.FAILED) {
                Runnable errBack = new Runnable() {
                    public void run() {
                        onPurchaseError(r);
                    }
                };
                // The failure popup is run through requestQueue.execute rather than directly in
                // this callback.
                requestQueue.execute(errBack);
            }
        }

        /**
         * Unmapped codes fall back to the generic message. The failure page is tracked with the
         * raw error code, then the popup is shown and the progress is hidden.
         */
        public void onPurchaseError(SetResponse.SetResult setResult) {
            int messageRes = errorMessageRes(setResult, R.string.tone_details_buy_error_generic_popup_message);
            AnalyticsTracker.getInstance().trackPage(getHostActivity(), getString(R.string.tracker_tone_purchase_failed_page, setResult.errorCode));

            PopupDialogFragment.showErrorDialogWithTitle(messageRes, R.string.tracker_tone_purchase_error_popup, requireFragmentManager());

            hideProgress();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A transport error carries no result code to map, so it always gets the generic
            // message.
            PopupDialogFragment.showErrorDialogWithTitle(R.string.tone_details_buy_error_generic_popup_message, R.string.tracker_tone_purchase_error_popup, requireFragmentManager());
            hideProgress();
        }
    }
}
