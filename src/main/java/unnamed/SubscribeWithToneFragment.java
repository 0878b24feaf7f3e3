/*
 * Shows one tone, fetched by the "toneId" argument, on a subscription screen with an activation
 * button and linked terms text. The authenticated protobuf request stores the tone and binds it to
 * the details view. The activation button first fetches the playback state, then adds an
 * ActivationFragment if none exists yet. Links in the terms text open content pages for the terms
 * or withdrawal text. Whether tone is null decides which error display onProfileError uses.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.FaqContentActivity;
import com.vodafone.android.app.rbt.R;

import unnamed.TermsLinkifier.LinkClickListener;
import unnamed.Models.Tone;

public final class SubscribeWithToneFragment extends BaseFragment implements View.OnClickListener, LinkClickListener {
    /**
     * Null until the request succeeds. loadData and onProfileError both treat null as "not loaded
     * yet".
     */
    public Tone tone;

    public ToneDetailsView toneDetailsView;
    public TextView termsText;

    @Override
    public String getTrackerPage() {
        return this.getString(R.string.tracker_subscription_page);
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_subscribe_with_tone, container, false);
        ScrollView scrollView = rootView.findViewById(R.id.authentication_scroll_layout);

        View v = scrollView.findViewById(R.id.authentication_selected_tone_details);
        toneDetailsView = new ToneDetailsView(v, null);
        scrollView.findViewById(R.id.button_action_activation).setOnClickListener(this);

        termsText = scrollView.findViewById(R.id.text_terms);
        // Link clicks from this text arrive in onLinkClick.
        Logger.linkify(termsText, true, RemoteConfig.authenticationPageEnabledItems, this);

        UiUtils.bindScroll(scrollView, termsText);

        return rootView;
    }

    @Override
    public void loadData(final boolean force) {
        // Once a tone is held, later loads do nothing, even forced ones.
        if (tone == null) {
            initState();
            AuthenticatedProtobufRequest<Tone> request = new AuthenticatedProtobufRequest<Tone>(
                    Request.Method.GET, ApiUrls.productUrl(getArguments().getString("toneId")),
                    Tone.parser(), this::onProfileError,
                    (Tone tone) -> {
                                // Stored before binding, so any error after this point goes to
                                // handleError rather than the error view.
                                SubscribeWithToneFragment.this.tone = tone;
                                toneDetailsView.bind(tone);
                                onDataLoaded();
                            });
            RbtPlusApplication.instance.enqueueRequest(request);
        }
    }

    /**
     * A load failed: without the tone the screen shows the error view with a retry; a failed
     * step after that (the playback state for activation) shows the error popup.
     */
    public void onProfileError(final VolleyError error) {
        if (tone == null) {
            showError(error);
        } else {
            handleError(error);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.button_action_activation:
            // The playback state is fetched first because showActivationDialog passes
            // PlaybackState.currentState to the new fragment. A failure here reaches
            // onProfileError with tone set, so it shows the popup.
            PlaybackState.fetchState(state -> showActivationDialog(getFragmentManager(), tone.getId()), this::onProfileError);
            break;
        }
    }

    /**
     * The pending tone is recorded each time, but the fragment is added, with no container, only
     * when none with the tag exists yet. Repeated taps therefore never stack two dialogs.
     */
    public static void showActivationDialog(final FragmentManager fm, final String toneId) {
        PlaybackState.setPendingTone(toneId, null);
        if (fm.findFragmentByTag("ActivationFragment") == null) {
            ActivationFragment activation = ActivationFragment.newInstance(
                    PlaybackState.currentState, AnalyticsTracker.getInstance().getPageId());
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(activation, "ActivationFragment");
            transaction.commit();
        }
    }

    @Override
    public void onLinkClick(final View v, final String clickKey) {
        // The constant is compared first, so a null key cannot throw. Keys other than these two
        // are ignored.
        if ("TERMSANDCONDITIONS".equals(clickKey)) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_tone_terms_event);
            FaqContentActivity.start(requireActivity(), RemoteConfig.termsTextKey.getValue(),
                    this.getText(R.string.actionbar_terms_title));
        } else if ("WITHDRAW".equals(clickKey)) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_tone_withdrawal_event);
            FaqContentActivity.start(requireActivity(), RemoteConfig.withdrawalTextKey.getValue(),
                    this.getText(R.string.actionbar_withdrawal_title));
        }
    }
}
