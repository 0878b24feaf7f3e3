/*
 * List fragment that lets the user pick a greeting and returns the choice to the screen that
 * opened it as an activity result, then closes. Rows come from the MergeAdapter that createAdapter
 * builds. onItemClick acts only on Tone rows, and a recording made here returns through
 * handleRecordingResult.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.vodafone.android.app.rbt.R;

/**
 * Greeting picker of the settings screens (IgtSettingsActivity). Lists a "no greeting" entry, the
 * user's own recorded greetings and the predefined greetings of the shop in the "URL" argument.
 *
 * Tapping an entry returns it to the settings screen as a TONE_SELECTED result with the greeting's
 * bytes under "selectedIgt" (no bytes for "no greeting"). Recording a new greeting with the
 * floating button returns the recorder's UGC_CREATED result unchanged.
 */
public class IgtSettingsFragment extends VoiceRecordListFragment implements AdapterView.OnItemClickListener {

    @Override
    public MergeAdapter createAdapter(Context context) {
        return buildSections(context, true, R.layout.listitem_common_tone_no_artist, null, getGreetingLayoutId(), null);
    }

    /**
     * Row layout of the predefined greetings and of the "no greeting" entry.
     */
    public int getGreetingLayoutId() {
        // The same layout as the user's own greeting rows in createAdapter; subclasses can
        // override it.
        return R.layout.listitem_common_tone_no_artist;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The merged adapter also holds non-tone rows, so the item's type, not its position,
        // decides what was tapped.
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof Models.Tone)) {
            // headings
            return;
        }
        Models.Tone greeting = (Models.Tone) item;
        // Both outcomes carry this one action; only the presence of selectedIgt tells a chosen
        // greeting from no greeting.
        Intent result = new Intent("com.altarel.mobile.android.rbtplus.TONE_SELECTED");
        // The "no greeting" entry is built locally and has no id; it is returned without bytes,
        // which the settings screen saves as no greeting.
        if (!TextUtils.isEmpty(greeting.getId())) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_select_tone_event, greeting.getName());
            // toByteArray writes only fields whose presence bits are set, so fields assigned
            // directly without a builder are not sent.
            result.putExtra("selectedIgt", greeting.toByteArray());
        }
        Activity activity = requireActivity();
        // The result is set before finish, so the opening screen receives it with RESULT_OK.
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    /**
     * A greeting recorded from here is chosen at once: the recorder's result (action UGC_CREATED,
     * the greeting under "ugc") goes back to the settings screen.
     */
    @Override
    public void handleRecordingResult(Intent data) {
        Activity activity = requireActivity();
        // The recorder's intent is passed on unchanged, so its action and extras reach the
        // settings screen as they are.
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    @Override
    public String getPageName() {
        // The tracker page name is a format string filled with the settingType argument.
        return getString(R.string.tracker_igt_settings_page, getArguments().getString("settingType"));
    }
}
