/*
 * Drives a sign-in screen with two routes: a one-tap mobile login in the comfort section and a
 * phone-number-plus-SMS-PIN login in the pin section. onCreateView binds the views, picks labels
 * and terms from the intent action, and chooses the section from remote config and whether
 * AuthManager can build a request. In the pin route, the send button requests a PIN, optionally
 * starting the SMS Retriever, and a successful reply switches to PIN entry, where the register
 * button asks AuthManager for a token with the number and PIN. When the pin section shows and
 * Google Play services is available, a saved credential can prefill the phone number. Token
 * requests from loadTone and refreshAuthState report through AuthCallbackAdapter, whose success
 * leads via requestCredentials to finishWithResult.
 */
package unnamed;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.FaqContentActivity;
import com.vodafone.android.app.rbt.R;

import java.util.HashMap;

public class AuthenticationFragment extends BaseFragment
    implements View.OnClickListener, View.OnKeyListener, TermsLinkifier.LinkClickListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    SmsRetrieverReceiver.SmsCodeListener
{


    /**
     * Checked once, in the constructor; when false no credential client is built and the phone
     * prefill from saved credentials never happens.
     */
    public final boolean playServicesAvailable;
    /**
     * True only when the arguments carry a toneId and the activity was started with the register
     * action; then the tone is loaded and shown, and finishing opens the activation dialog instead
     * of closing the activity.
     */
    public boolean isOnboardingFlow;
    /**
     * Bound to the looper of the thread that constructed the fragment; runOnUiThread posts to it
     * and onDestroy clears its queue.
     */
    public final Handler handler;
    public GoogleApiClient apiClient;
    /**
     * Set once a resolution intent has started and cleared in onActivityResult; while set,
     * resolveStatus ignores new statuses, so one resolution screen is open at a time.
     */
    public boolean isResolving;
    /**
     * Keeps the saved-credential request to at most one per fragment instance, even if the client
     * connects again.
     */
    public boolean hasAutoLoggedIn;
    public boolean isRegisterFlow;
    /**
     * Non-null only while registered with the application context; unregisterSmsReceiver nulls it
     * so it is unregistered once.
     */
    public SmsRetrieverReceiver smsReceiver;
    public String toneId;
    public Models.Tone tone;
    /**
     * Normalised number from the last accepted send-PIN click; it is the number used when the PIN
     * is verified.
     */
    public String msisdn;
    public boolean isSkippingPin;
    public ToneDetailsView toneDetailsView;
    public ScrollView scrollView;
    public ViewGroup comfortSection;
    public ViewGroup pinSection;
    public TextView comfortTermsText;
    public TextView pinTermsText;
    public TextView resendSmsText;
    public Button pinButton;
    public Button resendPinButton;
    public Button registerButton;
    public EditText pinInput;
    /**
     * Profile setting read after login on cellular; otherwise it keeps its previous value and is
     * passed to trackPage as is.
     */
    public CallerSettings.CallerSetting credentialsResult;
    public EditText phoneInput;
    /**
     * Because the instance is retained, this outlives view re-creation, and onCreateView restores
     * the PIN step from it.
     */
    public boolean isPinStepShown = false;
    public CheckBox stayLoggedInCheckBox;
    public ViewGroup stayLoggedInCard;

    public AuthenticationFragment() {
        // Retaining the instance keeps fields such as tone, apiClient and isPinStepShown across
        // activity re-creation.
        setRetainInstance(true);
        handler = new Handler();
        RbtPlusApplication app = RbtPlusApplication.instance;
        // Any availability code other than SUCCESS counts as unavailable.
        playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) == ConnectionResult.SUCCESS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_authentication, container, false);

        scrollView = view.findViewById(R.id.authentication_scroll_layout);
        comfortSection = scrollView.findViewById(R.id.authentication_page_section_comfort);
        pinSection = scrollView.findViewById(R.id.authentication_page_section_pin);

        Bundle fragmentArguments = this.getArguments();

        // Without a toneId argument the fragment never enters onboarding, whatever the intent
        // action.
        if(fragmentArguments != null && fragmentArguments.containsKey("toneId")) {
            toneId = this.getArguments().getString("toneId");
            isOnboardingFlow = "com.altarel.mobile.android.rbtplus.REGISTER".equals(requireActivity().getIntent().getAction());
        }

        // Unlike isOnboardingFlow, this depends on the intent action alone.
        isRegisterFlow = "com.altarel.mobile.android.rbtplus.REGISTER".equals(requireActivity().getIntent().getAction());

        View toneDetailsView = scrollView.findViewById(R.id.authentication_selected_tone_details);

        // Tone details appear only in onboarding; otherwise toneDetailsView stays null, and
        // loadTone binds to it only in onboarding.
        if(isOnboardingFlow) {
            toneDetailsView.setVisibility(View.VISIBLE);
            this.toneDetailsView = new ToneDetailsView(toneDetailsView, null);
        } else {
            toneDetailsView.setVisibility(View.GONE);
        }

        TermsLinkifier.linkify(comfortSection.findViewById(R.id.authentication_page_comfort_more_info), null, 0, R.string.authentication_comfort_more_info, 0, this);

        Button comfortMobileButton = comfortSection.findViewById(R.id.authentication_page_comfort_button_mobile);
        comfortMobileButton.setOnClickListener(this);
        comfortTermsText = comfortSection.findViewById(R.id.text_terms_comfort);

        comfortSection.findViewById(R.id.authentication_page_comfort_button_sms).setOnClickListener(this);

        phoneInput = pinSection.findViewById(R.id.phone_number);
        pinInput = pinSection.findViewById(R.id.pin_code);

        pinButton = pinSection.findViewById(R.id.button_action_pin);
        resendPinButton = pinSection.findViewById(R.id.button_action_resend_pin);
        registerButton = pinSection.findViewById(R.id.button_action_register);
        stayLoggedInCheckBox = pinSection.findViewById(R.id.stay_logged_in_checkbox);
        stayLoggedInCard = pinSection.findViewById(R.id.stay_logged_in_card);
        pinTermsText = pinSection.findViewById(R.id.text_terms);
        resendSmsText = pinSection.findViewById(R.id.text_resend_sms);

        // The login action gets login labels; any other action, including none, gets register
        // labels and linkified terms.
        boolean isLoginFlow = "com.altarel.mobile.android.rbtplus.LOGIN".equals(requireActivity().getIntent().getAction());

        if (isLoginFlow) {
            comfortMobileButton.setText(R.string.authentication_comfort_button_mobile);
            registerButton.setText(R.string.authentication_login_button);
        } else {
            comfortMobileButton.setText(R.string.authentication_comfort_register_button_mobile);
            registerButton.setText(R.string.authentication_register_button);
            Logger.linkify(comfortTermsText, isOnboardingFlow, RemoteConfig.authenticationPageEnabledItems, this);
            Logger.linkify(pinTermsText, isOnboardingFlow, RemoteConfig.authenticationPageEnabledItems, this);
        }

        // Hidden when the config always stores refresh tokens; resetPinSection reshows it only
        // under the opposite condition.
        stayLoggedInCard.setVisibility(RemoteConfig.authenticationAlwaysStoreRefreshToken.getValue() ? View.GONE : View.VISIBLE);

        pinButton.setOnClickListener(this);
        resendPinButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        phoneInput.setOnKeyListener(this);
        pinInput.setOnKeyListener(this);

        String phoneNumberText = null;

        // Any exception while reading the line number is logged and the phone field keeps its
        // text; a null or empty number is skipped below.
        try {
            if(Logger.hasPhoneStatePermission(requireContext())) {
                TelephonyManager telephonyManager = (TelephonyManager) requireContext().getSystemService(Context.TELEPHONY_SERVICE);
                phoneNumberText = telephonyManager.getLine1Number();
            }
        }
        catch(Exception e) {
            Logger.logException(e);
        }

        if (!TextUtils.isEmpty(phoneNumberText)) {
            phoneInput.setText(phoneNumberText);
            phoneInput.setSelection(phoneInput.getText().length());
        }

        // After view re-creation the PIN step is restored; otherwise resetPinSection puts the
        // section into the number step.
        if (isPinStepShown) {
            showPinEntry();
        } else {
            resetPinSection();
        }

        // Tracking stays off unless the comfort section is chosen below.
        AnalyticsTracker.getInstance().tracking = false;

        isSkippingPin = RemoteConfig.authenticationSkipComfortLogin.getValue();

        // Remote config can force the pin route; otherwise the comfort section shows only when
        // network use is allowed and buildRequest returns non-null, else the pin section shows.
        if(isSkippingPin) {
            showPinSection();
        } else {
            AuthManager auth = AuthManager.instance;
            boolean isAppLimited = !auth.isNetworkAllowed();

            // Short-circuits, so buildRequest is not called when network use is not allowed.
            boolean hasMobileData = !isAppLimited && auth.buildRequest() != null;

            if (hasMobileData) {
                pinSection.setVisibility(View.GONE);
                comfortSection.setVisibility(View.VISIBLE);

                AnalyticsTracker.getInstance().tracking = true;

                // With the register action, the terms under the comfort buttons are shown and
                // scrolled into view.
                if ("com.altarel.mobile.android.rbtplus.REGISTER".equals(requireActivity().getIntent().getAction())) {
                    comfortTermsText.setVisibility(View.VISIBLE);
                    UiUtils.scrollToView(scrollView, comfortTermsText);
                }

                if (isOnboardingFlow) {
                    TextView termsText = scrollView.findViewById(R.id.txt_buy_terms_heading);
                    termsText.setVisibility(View.VISIBLE);
                }
            } else {
                showPinSection();
            }
        }

        return view;
    }

    @Override
    public void loadTone(boolean isConnected) {

        if (isOnboardingFlow && tone == null) {

            showLoading();

            // Load errors go to onRequestError; on success the tone is cached and bound before the
            // token request starts.
            AuthenticatedProtobufRequest<Models.Tone> toneRequest = new AuthenticatedProtobufRequest<>(Request.Method.GET, ApiUrls.productUrl(toneId), Models.Tone.parser(), this::onRequestError, (Models.Tone result) -> {
                tone = result;
                toneDetailsView.bind(result);
    
                refreshAuthState();
            });

            RbtPlusApplication.instance.enqueueRequest(toneRequest);
        } else {
            AuthManager.instance.requestToken(new AuthCallbackAdapter(this), null);
        }
    }

    public final void dismissProgress() {
        ProgressDialogFragment.dismissProgressDialog(requireFragmentManager());
    }

    /**
     * Building the credential client here lets onConnected ask for saved credentials once this
     * section is visible.
     */
    public final void showPinSection() {
        comfortSection.setVisibility(View.GONE);
        pinSection.setVisibility(View.VISIBLE);

        if(playServicesAvailable) {
            getCredentialClient();
        }
    }

    /**
     * Puts the pin section back into the number step: the send button stays, the card shows unless
     * refresh tokens are always stored, and PIN field, register button, terms and resend controls
     * are hidden.
     */
    public final void resetPinSection() {

        pinButton.setVisibility(View.VISIBLE);
        if(!RemoteConfig.authenticationAlwaysStoreRefreshToken.getValue()) {
            stayLoggedInCard.setVisibility(View.VISIBLE);
        }
        pinInput.setVisibility(View.GONE);
        registerButton.setVisibility(View.GONE);
        pinTermsText.setVisibility(View.GONE);
        resendSmsText.setVisibility(View.GONE);

        pinButton.setVisibility(View.VISIBLE);
        resendPinButton.setVisibility(View.GONE);

        isPinStepShown = false;
    }

    /**
     * Onboarding fetches the playback state and then shows the activation dialog for toneId, with
     * fetch errors routed to onRequestError; other flows return RESULT_OK with an empty intent and
     * close the activity.
     */
    public final void finishWithResult() {

        AnalyticsTracker.getInstance().trackPage(credentialsResult, isRegisterFlow);

        if(isOnboardingFlow) {

            PlaybackState.fetchState(state -> {
                dismissProgress();
                SubscribeWithToneFragment.showActivationDialog(getFragmentManager(), toneId);
            }, this::onRequestError);
        } else {
            Activity activity = requireActivity();
            activity.setResult(Activity.RESULT_OK, new Intent());
            activity.finish();
        }
    }

    /**
     * Register action: quick funnel in onboarding, else sign-up or shop depending on
     * isSubscribing; any other action uses the simple login funnel.
     */
    public final int getTrackerFunnelName() {
        if ("com.altarel.mobile.android.rbtplus.REGISTER".equals(requireActivity().getIntent().getAction())) {
            if (isOnboardingFlow) {
                return R.string.tracker_onboarding_quick_funnel_name;
            }

            return RbtPlusApplication.instance.isSubscribing() ?
                R.string.tracker_onboarding_sign_up_funnel_name :
                R.string.tracker_onboarding_shop_funnel_name;
        } else {
            return R.string.tracker_login_simple_funnel_name;
        }
    }

    /**
     * Builds the client lazily, once per fragment instance, and caches it in apiClient; needs the
     * fragment attached, as requireActivity throws otherwise. enableAutoManage with id 0 ties
     * connecting to the activity lifecycle and reports failures to onConnectionFailed.
     */
    public final GoogleApiClient getCredentialClient() {
        if(apiClient == null) {
            FragmentActivity activity = requireActivity();
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
            UiUtils.checkNotNull(this, "Listener must not be null");
            builder.addConnectionCallbacks(this);
            UiUtils.checkArgument(true, "clientId must be non-negative");
            builder.enableAutoManage(activity, 0, this);
            builder.addApi(Auth.CREDENTIALS_API);
            builder.setAccountName("https://accounts.google.com");
            apiClient = builder.build();
        }
        return apiClient;
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Suspension and failure are ignored; the phone field simply keeps what was typed or
     * prefilled.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Ask once for a stored phone number while the pin section is shown.

        if((pinSection.getVisibility() == View.VISIBLE) && !hasAutoLoggedIn) {

            // Set before the request, so a later connect does not ask again even if the request
            // below is skipped because the client is not connected.
            hasAutoLoggedIn = true;

            if(playServicesAvailable && this.getCredentialClient().isConnected()) {
                CredentialRequest request = new CredentialRequest.Builder().setPasswordLoginSupported(true).build();
                GoogleApiClient client = this.getCredentialClient();

                UiUtils.checkNotNull(client, "client must not be null");
                UiUtils.checkNotNull(request, "request must not be null");

                Auth.CredentialsApi.request(client, request).setResultCallback(this::onCredentialResult);
            }
        }
    }

    /**
     * When the status is a success, the phone field is filled from the credential. Status code 6
     * (RESOLUTION_REQUIRED) is resolved with request code 3, which onActivityResult handles. Any
     * other code is dropped.
     */
    public void onCredentialResult(CredentialRequestResult credentialResult) {

        Status status = credentialResult.getStatus();
        if (status.isSuccess()) {
            Credential credential = credentialResult.getCredential();
            fillPhoneFromCredential(credential);
            return;
        }
        int statusCode = status.getStatusCode();
        if (statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
            resolveStatus(status, 3);
        }
    }

    /**
     * Success continues with requestCredentials; otherwise the status is resolved with request
     * code 1, whose result, or a failed start, also ends in requestCredentials.
     */
    public void onCredentialResponse(Status status) {

        if (status.isSuccess()) {
            requestCredentials();
        } else {
            resolveStatus(status, 1);
        }
    }

    public final void refreshAuthState() {
        AuthManager.instance.requestToken(new AuthCallbackAdapter(this), null);
    }

    /**
     * On cellular, the caller profile is read first and login finishes whether that read succeeds
     * or fails; otherwise it finishes at once. Each path runs finishWithResult through
     * backgroundExecutor.
     */
    public final void requestCredentials() {
        if (AnalyticsTracker.getInstance().isOnCellular()) {
            ProfileManager.fetchProfile(this::onCredentialsRead, this::onCredentialsFailed);
        } else {
            Runnable runnable = this::finishWithResult;
            backgroundExecutor.execute(runnable);
        }
    }

    public void onCredentialsRead(CallerSettings.CallerSetting credential) {
        credentialsResult = credential;
        Runnable runnable = this::finishWithResult;
        backgroundExecutor.execute(runnable);
    }

    /**
     * A failed profile read does not block the login; credentialsResult just keeps its previous
     * value.
     */
    public void onCredentialsFailed(VolleyError error) {
        Runnable runnable = this::finishWithResult;
        backgroundExecutor.execute(runnable);
    }

    /**
     * Starts the status's resolution under the given request code, unless one is already running.
     * With no resolution, or one that cannot be sent, code 1 continues with requestCredentials
     * while code 3 leaves the phone field as is, e.g. code 3 with a null resolution does nothing.
     */
    public final void resolveStatus(Status status, int requestCode) {

        if(isResolving) {
            return;
        }

        if (status.getResolution() != null) {
            try {
                startIntentSenderForResult(status.getResolution().getIntentSender(), requestCode, null, 0, 0, 0, null);
                // Set only after a successful start, so a failed start does not block later
                // resolutions.
                isResolving = true;
            } catch (IntentSender.SendIntentException e) {
                if (requestCode == 1) {
                    requestCredentials();
                }
            }
        } else if (requestCode == 1) {
            requestCredentials();
        }
    }

    /**
     * Nulling the field makes repeated calls, from onDestroy, a retriever failure or a received
     * code, do nothing.
     */
    public final void unregisterSmsReceiver() {
        if(smsReceiver != null) {
            RbtPlusApplication.instance.unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    /**
     * Handles a credential returned directly; onActivityResult does the same for one picked after
     * resolution.
     */
    public final void fillPhoneFromCredential(Credential cred) {
        phoneInput.setText(cred.getId());
        phoneInput.setSelection(cred.getId().length());
    }

    /**
     * Switches the pin section to the PIN step: card and send button hidden, PIN field, register
     * button and resend controls shown, terms only for the register action. An empty PIN field
     * takes focus; a filled one, e.g. from the SMS retriever, scrolls to the register button
     * instead.
     */
    public final void showPinEntry() {
        stayLoggedInCard.setVisibility(View.GONE);
        pinInput.setVisibility(View.VISIBLE);

        if("com.altarel.mobile.android.rbtplus.REGISTER".equals(requireActivity().getIntent().getAction())) {
            pinTermsText.setVisibility(View.VISIBLE);
        }

        registerButton.setVisibility(View.VISIBLE);
        resendSmsText.setVisibility(View.VISIBLE);

        pinButton.setVisibility(View.VISIBLE);
        pinButton.setVisibility(View.GONE);
        resendPinButton.setVisibility(View.VISIBLE);

        if (pinInput.getText().length() == 0) {
            pinInput.requestFocus();
            UiUtils.scrollToView(scrollView, pinInput);
        } else {
            UiUtils.scrollToView(scrollView, registerButton);
        }

        if(isOnboardingFlow) {
            TextView termsText = scrollView.findViewById(R.id.txt_buy_terms_heading);
            termsText.setVisibility(View.VISIBLE);
        }

        isPinStepShown = true;
    }

    public final void showProgress(int messageResourceId) {
        // The title is always the authentication title; only the message varies.
        ProgressDialogFragment.showProgress(R.string.authentication_progress_popup_title, messageResourceId, requireFragmentManager());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Code 1 continues whatever the resultCode, so cancelling the resolution still goes on
            // to requestCredentials.
            case 1:
                requestCredentials();
                break;
            case 3:
                // Credential picked after resolving the credential request.
                if (resultCode == Activity.RESULT_OK) {
                    Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                    phoneInput.setText(credential.getId());
                    phoneInput.setSelection(credential.getId().length());
                }
                break;
        }
        // Cleared for every request code, which lets resolveStatus start a new resolution.
        isResolving = false;
    }


    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.button_action_pin:
            case R.id.button_action_resend_pin:
                // Send and resend share this path: normalise the number, validate it, request a
                // PIN.
                msisdn = ContactTiles.normalizeMsisdn(phoneInput.getText().toString());

                // Under 10 characters after normalising is rejected before any request, e.g. a
                // 9-digit number shows the invalid-number popup.
                if (TextUtils.isEmpty(msisdn) || msisdn.length() < 10) {
                    PopupDialogFragment.showErrorDialogWithTitle(R.string.authentication_invalid_phone_number_popup_message, R.string.tracker_authentication_invalid_msisdn_popup, requireFragmentManager());
                    return;
                }

                showProgress(R.string.authentication_progress_sending_pin_code);

                AnalyticsTracker.getInstance().trackEvent(R.string.tracker_authentication_pin_requested);
                AnalyticsTracker.getInstance().trackPageEvent(getTrackerFunnelName(), isRegisterFlow);

                // The receiver is registered once; a resend while it is still registered reuses
                // it.
                if(RemoteConfig.pinSmsReceiverEnabled.getValue() && smsReceiver == null) {
                    smsReceiver = new SmsRetrieverReceiver(this);

                    IntentFilter filter = new IntentFilter();
                    filter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
                    RbtPlusApplication.instance.registerReceiver(smsReceiver, filter);

                    RbtPlusApplication app = RbtPlusApplication.instance;

                    // Start the SMS retriever; the receiver is dropped again if that fails.
                    SmsRetrieverClient smsClient = SmsRetriever.getClient(app);
                    Task<Void> task = smsClient.startSmsRetriever();
                    // Success needs no action, as the registered receiver already waits for the
                    // SMS.
                    OnSuccessListener<Void> onSuccess = v -> {};
                    task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, onSuccess);
                    OnFailureListener onFailure = e -> unregisterSmsReceiver();
                    task.addOnFailureListener(TaskExecutors.MAIN_THREAD, onFailure);
                }

                AuthenticationFragment.CredentialCallback pinResponseCallback = new AuthenticationFragment.CredentialCallback(null);

                // CallbackWrapper gets backgroundExecutor and the same CredentialCallback as both
                // response and error listener.
                CallbackWrapper callbackWrapper = new CallbackWrapper<>(this.backgroundExecutor, pinResponseCallback, pinResponseCallback);
                boolean forAndroidSmsReceiver = RemoteConfig.pinSmsReceiverEnabled.getValue();

                HashMap<String, String> params = new HashMap<>();
                params.put("msisdn", msisdn);
                // The same flag that gates the receiver is sent as the string true or false.
                params.put("forAndroidSmsReceiver", Boolean.toString(forAndroidSmsReceiver));

                ProfileUpdateRequest pinRequest = new ProfileUpdateRequest<>(ApiUrls.baseUrl + "/oauth/sendPin", SetResponse.SetResult.parser(), callbackWrapper, callbackWrapper, params);
                RbtPlusApplication.instance.enqueueRequest(pinRequest);
                break;
            case R.id.button_action_register:
                // Trimmed, then the length must equal the configured digit count: with 4 digits,
                // 123 shows the invalid-PIN message and an empty field the empty-PIN message.
                String pin = pinInput.getText().toString().trim();

                if (TextUtils.isEmpty(pin) || pin.length() != RemoteConfig.pinNumDigits.getValue()) {
                    int messageResId = TextUtils.isEmpty(pin) ? R.string.authentication_invalid_pin_code_empty_popup_message : R.string.authentication_invalid_pin_code_popup_message;
                    PopupDialogFragment.showErrorDialogWithTitle(messageResId, R.string.tracker_authentication_invalid_pin_popup, requireFragmentManager());
                    return;
                }

                showProgress(R.string.authentication_progress_verifying_pin_code);
                // Read at confirm time, so the checkbox state then is what goes into
                // PasswordMethod.
                boolean rememberMe = stayLoggedInCheckBox.isChecked();

                AnalyticsTracker.getInstance().trackEvent(R.string.tracker_authentication_login);
                AnalyticsTracker.getInstance().trackLogin(isRegisterFlow);
                // Uses msisdn from the last send-PIN click, not the phone field's current text;
                // onKey forces a new PIN request when the number is edited.
                AuthManager.instance.requestToken(new PinCallback(this), new AuthManager.PasswordMethod(msisdn, pin, rememberMe));
                break;
            case R.id.authentication_page_comfort_button_sms:
                // Also starts the credential lookup when Google Play services is available.
                showPinSection();
                AnalyticsTracker.getInstance().trackPageView(getTrackerFunnelName(), isRegisterFlow, false);
                break;
            case R.id.authentication_page_comfort_button_mobile:
                showProgress(R.string.authentication_progress_mobile_authentication);
                AnalyticsTracker.getInstance().trackPageView(getTrackerFunnelName(), isRegisterFlow, true);
                // The outcome goes to AuthenticationCallback, not to AuthCallbackAdapter.
                AuthManager.instance.requestToken(new AuthenticationCallback(this), new AuthManager.ThreeGMethod(false));
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Removes pending posts so no queued UI action runs after destruction, then unregisters
        // the receiver from the application context, which outlives the fragment.
        handler.removeCallbacksAndMessages(null);

        unregisterSmsReceiver();

        super.onDestroy();
    }


    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Any key in the phone field during the PIN step returns to the number step; returning
        // false leaves the key unconsumed, so it still reaches the field.
        if (view == phoneInput && isPinStepShown) {
            resetPinSection();
        }
        return false;
    }

    @Override
    public void onLinkClick(View widget, String link) {
        // The two known link tags open their text pages; otherwise only the comfort info text
        // opens the info popup, and any other link does nothing.
        if("TERMSANDCONDITIONS".equals(link)) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_tone_terms_event);
            FaqContentActivity.start(requireActivity(), RemoteConfig.termsTextKey.getValue(), getText(R.string.actionbar_terms_title));
        } else if ("WITHDRAW".equals(link)) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_tone_withdrawal_event);
            FaqContentActivity.start(requireActivity(), RemoteConfig.withdrawalTextKey.getValue(), getText(R.string.actionbar_withdrawal_title));
        } else if(widget.getId() == R.id.authentication_page_comfort_more_info) {
            PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
            builder.setTitle(R.string.authentication_comfort_more_info_popup_title);
            builder.setMessage(R.string.authentication_comfort_more_info_popup_text);
            builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.DISMISS);
            builder.args.putInt("positiveId", R.string.authentication_comfort_more_info_popup_button);
            builder.setPageNameId(R.string.tracker_authentication_page_comfort_more_info_popup);
            builder.build().show(requireFragmentManager(), "comfortLoginMoreInfoDialog");
        }
    }

    @Override
    public String getTrackerPage() {
        // On cellular the page name depends on which section is visible; off cellular, on whether
        // this is onboarding.
        if (AnalyticsTracker.getInstance().isOnCellular()) {
            boolean isComfortLoginSelected = comfortSection.getVisibility() == View.VISIBLE;
            return getString(isComfortLoginSelected ?
                R.string.tracker_authentication_cellular_page :
                R.string.tracker_authentication_page);
        } else {
            return getString(isOnboardingFlow ?
                R.string.tracker_authentication_page_onboarding_flow :
                R.string.tracker_authentication_page);
        }
    }

    /**
     * Shows the comfort (one-tap mobile) section again, e.g. after mobile login failed.
     */
    public static void showComfortSection(AuthenticationFragment fragment) {
        fragment.pinSection.setVisibility(View.GONE);
        fragment.comfortSection.setVisibility(View.VISIBLE);
    }

    /**
     * Runs the action on the UI thread: at once when called there, else posted to it.
     */
    public final void runOnUiThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            handler.post(action);
        }
    }

    /**
     * The automatic login (stored token or mobile network) did not work: the login form is shown
     * so the user logs in by hand. It may be called off the UI thread.
     */
    public final void showError() {
        runOnUiThread(() -> {
            if (isAdded()) {
                showContent();
            }
        });
    }

    /**
     * Error listener of the loads of this screen (the onboarding tone, the subscribe-flow state):
     * the error view with a retry is shown.
     */
    public void onRequestError(VolleyError error) {
        Logger.logException(error);
        runOnUiThread(() -> {
            if (isAdded()) {
                dismissProgress();
                showError((Throwable) error);
            }
        });
    }

    /**
     * The SMS retriever found the PIN: it is filled in and the PIN step is shown, so the user
     * only has to confirm. The receiver has done its job and is dropped.
     */
    @Override
    public void onSmsCodeReceived(String code) {
        runOnUiThread(() -> {
            unregisterSmsReceiver();
            // Checked inside the action, since by the time it runs the fragment may be detached or
            // its views not yet created.
            if (!isAdded() || pinInput == null) {
                return;
            }
            pinInput.setText(code);
            pinInput.setSelection(code.length());
            showPinEntry();
        });
    }

    /**
     * Handles the reply to the send-PIN request. A network error shows the common error dialog; a
     * SUCCESS status moves to the PIN step with a toast, and any other status maps its error code
     * to a message and a tracker page.
     */
    public final class CredentialCallback implements Response.ErrorListener, Response.Listener<Object> {
        public CredentialCallback(AuthCallbackAdapter adapter) {
        }

        @Override
        public void onErrorResponse(VolleyError error) {

            AuthenticationFragment authenticationFragment = AuthenticationFragment.this;
            authenticationFragment.dismissProgress();
            PopupDialogFragment.showErrorDialog(authenticationFragment.requireFragmentManager());
        }

        @Override
        public void onResponse(Object response) {
            // The cast matches the SetResult parser the request is built with.
            SetResponse.SetResult activationResponse = (SetResponse.SetResult) response;

            if(activationResponse.status == SetResponse.ResponseStatus.SUCCESS) {

                AuthenticationFragment authenticationFragment = AuthenticationFragment.this;
                authenticationFragment.dismissProgress();
                authenticationFragment.showPinEntry();
                Toast.makeText(authenticationFragment.requireContext(), R.string.authentication_send_pin_code_success_toast, Toast.LENGTH_SHORT).show();
            } else {
                SetResponse.ActivationErrorCode errorCode = activationResponse.errorCode;
                int pageNameId;
                int messageId;

                if(errorCode != null) {
                    // A null code or an unlisted one falls back to the common error.
                    switch(errorCode) {
                        // The three limit codes share one tracker page but show different
                        // messages.
                        case TOO_MANY_SMS:
                            pageNameId = R.string.tracker_authentication_brute_force_popup;
                            messageId = R.string.authentication_too_many_sms_popup_message;
                            break;
                        case TOO_MANY_ATTEMPTS:
                            pageNameId = R.string.tracker_authentication_brute_force_popup;
                            messageId = R.string.authentication_too_many_attempts_popup_message;
                            break;
                        case TOO_MUCH_LOAD:
                            pageNameId = R.string.tracker_authentication_brute_force_popup;
                            messageId = R.string.authentication_too_much_load_popup_message;
                            break;
                        case INVALID_MSISDN:
                            pageNameId = R.string.tracker_authentication_invalid_msisdn_popup;
                            messageId = R.string.authentication_invalid_phone_number_popup_message;
                            break;
                        default:
                            pageNameId = R.string.tracker_common_error_popup;
                            messageId = R.string.common_error_popup_message;
                            break;
                    }
                } else {
                    pageNameId = R.string.tracker_common_error_popup;
                    messageId = R.string.common_error_popup_message;
                }

                AuthenticationFragment fragment = AuthenticationFragment.this;
                fragment.dismissProgress();
                PopupDialogFragment.showErrorDialogWithTitle(messageId, pageNameId, fragment.requireFragmentManager());
            }
        }
    }
}
