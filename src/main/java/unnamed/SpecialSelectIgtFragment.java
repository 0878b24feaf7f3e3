/*
 * Loads the special greeting shop and lists its tones under a heading; choosing a tone runs a
 * two-step save. onIgtSelected fetches the current profile, and ProfileListener then calls
 * saveDefaultGreeting. That method posts the greeting, together with the unchanged default
 * ringback, to the default settings URL, and SaveListener closes the activity with the tone on
 * success. Both steps share the saving flag and the progress indicator, and every failure goes
 * through onSaveFailed, which clears both.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.vodafone.android.app.rbt.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Special "select greeting" flow for a subscriber (SpecialSelectIgtFlowActivity, deep link
 * settings/selectSpecialIgt): lists the greetings (IGTs) of the special IGT shop (remote config
 * specialFlow.igt.shopId) under the page title and description from remote config. Picking one
 * makes it the greeting of the default setting, keeping the default ringback tone, and closes the
 * screen with it as the result once the server confirmed it.
 */
public class SpecialSelectIgtFragment extends BaseListFragment<Models.ShopDetails, ToneAdapter>
        implements AdapterView.OnItemClickListener {

    /**
     * Set while a chosen greeting is being saved, so a second tap does not send it twice.
     */
    public boolean saving;

    @Override
    public String getUrl() {
        // The shop id comes from remote config, so which greetings are listed depends on the
        // configured shop.
        return ApiUrls.shopUrl(RemoteConfig.specialFlowIgtShopId.getString());
    }

    @Override
    public Request<?> createRequest(String url) {
        // loadCallback receives both the parsed ShopDetails and any error of this request.
        return new AuthenticatedProtobufRequest<>(Request.Method.GET, url, Models.ShopDetails.parser(), loadCallback, loadCallback);
    }

    @Override
    public ToneAdapter createAdapter(Context context) {
        return new ToneAdapter(context, R.layout.listitem_common_tone);
    }

    @Override
    public void setAdapterData(Models.ShopDetails details, ToneAdapter adapter) {
        // A null shop clears the rows instead of keeping the previous ones.
        adapter.tones = details == null ? null : details.tones;
        adapter.notifyDataSetChanged();
    }

    @Override
    public Models.ShopDetails restoreData(Bundle state) {
        // The shop is fetched again after recreation.
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The heading can only be added to a ListView; any other list view gets no heading.
        if (!(listView instanceof ListView)) {
            return;
        }
        View headerView = LayoutInflater.from(requireContext()).inflate(R.layout.listitem_special_flow_heading,
                listView, false);
        ((TextView) headerView.findViewById(R.id.text_list_heading)).setText(
                RemoteConfig.specialFlowIgtPageTitle.getString());
        String description = RemoteConfig.specialFlowIgtPageDescription.getString();
        TextView subHeading = headerView.findViewById(R.id.text_list_sub_heading);
        subHeading.setText(description);
        // An empty description hides the sub-heading instead of leaving a blank gap.
        subHeading.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        // The heading row carries no data, so item clicks on it are ignored.
        ((ListView) listView).addHeaderView(headerView, null, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include the heading row, whose item is not a Tone, so the type check filters
        // it out.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof Models.Tone) {
            Models.Tone igt = (Models.Tone) item;
            AnalyticsTracker.getInstance().trackItemClick("igt", igt.getId());
            onIgtSelected(igt);
        }
    }

    /**
     * Makes the greeting the default setting's greeting. The current profile is read first so the
     * default ringback tone stays as it is.
     */
    public void onIgtSelected(final Models.Tone igt) {
        // Ignores further taps while a save is running. The flag is cleared only in onSaveFailed
        // or after a successful save.
        if (saving) {
            return;
        }
        saving = true;
        showProgress();
        ProfileListener listener = new ProfileListener(igt);
        // Both the response and the error callback go through a CallbackWrapper built with runner.
        CallbackWrapper<CallerSettings.CallerSetting> wrapper = new CallbackWrapper<>(runner, listener, listener);
        // The profile is fetched first because saveDefaultGreeting needs the default detail's
        // current tone and id.
        ProfileManager.fetchProfile(wrapper, wrapper);
    }

    /**
     * The rbtId that keeps a setting's ringback tone as it is: its tone, its playlist ("a;b"),
     * SHUFFLE, or the configured standard tone.
     */
    public static String currentRbtId(CallerSettings.CallerSettingDetail detail) {
        // A null detail or a null tone detail falls through to the configured default.
        CallerSettings.ToneDetail toneDetail = detail == null ? null : detail.toneDetail;
        if (toneDetail != null) {
            switch (toneDetail.type) {
                case SHUFFLE:
                    return "SHUFFLE";
                case TONE:
                case PLAYLIST:
                    // The tone ids are joined with ";": ids ["a1", "b2"] give "a1;b2", and a TONE
                    // with one id gives just that id.
                    if (!toneDetail.toneIds.isEmpty()) {
                        return TextUtils.join(";", toneDetail.toneIds);
                    }
                    break;
                default:
                    break;
            }
        }
        // Other types, and TONE or PLAYLIST with no ids, also end here.
        return RemoteConfig.defaultVcode.getString();
    }

    public final void saveDefaultGreeting(CallerSettings.CallerSetting profile, Models.Tone igt) {
        Map<String, String> params = new HashMap<>();
        String rbtId = currentRbtId(profile == null ? null : profile.defaultDetail);
        // rbtId is sent only when it is not empty, so an empty configured default leaves the
        // parameter out.
        if (!TextUtils.isEmpty(rbtId)) {
            params.put("rbtId", rbtId);
        }
        params.put("igtId", igt.getId());
        // The setting id is sent only when the current default setting has one; otherwise the
        // request carries no id.
        if (profile != null && profile.defaultDetail != null && !TextUtils.isEmpty(profile.defaultDetail.id)) {
            params.put("id", profile.defaultDetail.id);
        }
        SaveListener listener = new SaveListener(igt);
        CallbackWrapper<SetResponse.SetResult> wrapper = new CallbackWrapper<>(runner, listener, listener);
        // The reply arrives as a SetResult through SaveListener.
        ProfileManager.requestProfileUpdate(ApiUrls.settingsUrl("default"), wrapper, wrapper, params);
    }

    /**
     * The one failure path for both steps: it clears saving so the user can try again, and hides
     * the progress indicator.
     */
    public final void onSaveFailed() {
        saving = false;
        hideProgress();
        // The dialog needs a fragment manager, so it is skipped once the fragment is detached; the
        // flag and progress are still reset.
        if (isAdded()) {
            PopupDialogFragment.showErrorDialog(requireFragmentManager());
        }
    }

    @Override
    public String getPageName() {
        return "specialSelectIgt";
    }

    /**
     * Receives the current profile, then saves the chosen greeting.
     */
    public final class ProfileListener implements Response.Listener<CallerSettings.CallerSetting>, Response.ErrorListener {
        /**
         * The chosen tone, kept until the profile arrives.
         */
        public final Models.Tone igt;

        public ProfileListener(Models.Tone igt) {
            this.igt = igt;
        }

        @Override
        public void onResponse(CallerSettings.CallerSetting profile) {
            saveDefaultGreeting(profile, igt);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logException(error);
            onSaveFailed();
        }
    }

    /**
     * Only a SUCCESS status counts; the screen then closes with a confirmation, returning the
     * greeting (action TONE_SELECTED, extra selectedTone).
     */
    public final class SaveListener implements Response.Listener<SetResponse.SetResult>, Response.ErrorListener {
        public final Models.Tone igt;

        public SaveListener(Models.Tone igt) {
            this.igt = igt;
        }

        @Override
        public void onResponse(SetResponse.SetResult result) {
            // A null reply, or any status other than SUCCESS, counts as a failure, whatever
            // errorCode says.
            if (result == null || result.status != SetResponse.ResponseStatus.SUCCESS) {
                onSaveFailed();
                return;
            }
            saving = false;
            hideProgress();
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_settings_igt_select_event);
            // Uses the application context, so the toast can still show after the activity
            // finishes.
            Toast.makeText(RbtPlusApplication.instance, R.string.settings_update_default_success_toast, Toast.LENGTH_LONG).show();
            Activity activity = getActivity();
            // The activity may already be gone when the reply arrives; then nothing is closed.
            if (activity != null) {
                // The tone is returned serialized under selectedTone, with the same TONE_SELECTED
                // action that SpecialFlowIgtFragment's skip button sends without an extra.
                activity.setResult(Activity.RESULT_OK, new Intent("com.altarel.mobile.android.rbtplus.TONE_SELECTED")
                        .putExtra("selectedTone", igt.toByteArray()));
                activity.finish();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Network and parse errors are logged and then handled like a failed status.
            Logger.logException(error);
            onSaveFailed();
        }
    }
}
