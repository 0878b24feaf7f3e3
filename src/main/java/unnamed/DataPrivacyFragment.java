/*
 * Shows the data privacy statement with clickable links and, only when the analytics tracker
 * offers an opt-out, a switch that mirrors and changes the user's analytics opt-out. The switch is
 * checked while tracking is enabled; flipping it updates the tracker, stores the choice in the
 * default shared preferences, and refreshes the switch and status text.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import com.vodafone.android.app.rbt.R;

public class DataPrivacyFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
    public AnalyticsTracker analytics;

    public SwitchCompat analyticsSwitch;

    public TextView statusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_data_privacy_statement, container, false);

        TextView bodyText = v.findViewById(R.id.text_privacy_body);
        // LinkMovementMethod makes the links in the statement text clickable.
        bodyText.setMovementMethod(LinkMovementMethod.getInstance());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        CardView optOutLayout = view.findViewById(R.id.card_analytics_optout);
        analytics = AnalyticsTracker.getInstance();

        if (analytics.isOptOutAvailable()) {
            // show opt out ui
            optOutLayout.setVisibility(View.VISIBLE);
            analyticsSwitch = view.findViewById(R.id.switch_analytics_optout);
            analyticsSwitch.setOnCheckedChangeListener(this);
            statusText = view.findViewById(R.id.text_analytics_optout_status);
            // The switch and status text are only looked up in this branch, so updateToggleState
            // must not run when the opt-out card is hidden.
            updateToggleState();
        } else {
            optOutLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public String getPageName() {
        return getString(R.string.tracker_data_privacy_statement);
    }

    public final void updateToggleState() {
        boolean optedOut = analytics.isUserOptedOut();

        // Checked means tracking is on, so the switch shows the inverse of the opted-out flag.
        analyticsSwitch.setChecked(!optedOut);
        statusText.setText(optedOut ? R.string.data_privacy_optout_card_disabled : R.string.data_privacy_optout_card_enabled);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // this is called when the UI is restored, so ensure the state actually changed
        Context context = requireContext();

        // Acts only when the switch disagrees with the tracker: for example, opted out (true) with
        // the switch turned on (true) means opt back in. After updateToggleState sets the switch
        // to the inverse, the two differ and a repeated call does nothing.
        if (isChecked == analytics.isUserOptedOut()) {
            if (!isChecked) {
                // log the opt out before we actually let the system opt out ;)
                analytics.trackEvent(R.string.tracker_data_privacy_user_opts_out);
            }

            // hand over and flip
            analytics.setUserOptedOut(!isChecked);
            // save the current state in prefs too
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("analytics.userOptedOut", !isChecked).apply();

            if (isChecked) {
                // let this one fall through now that the system is re-enabled
                analytics.trackEvent(R.string.tracker_data_privacy_user_opts_in);
            }

            // update UI
            updateToggleState();
        }
    }
}
