/*
 * Lets the user pick one of their library tones, or shuffle, and returns the choice to the calling
 * activity as its result. startLoad fetches the profile and passes its library to setData.
 * setAdapterData then filters the tones and puts them into the tone section of the MergeAdapter
 * that createAdapter built. A click on a tone or on the shuffle row sets RESULT_OK with an action
 * intent and finishes the activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.volley.Request;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.Models.ShopDetails;
import unnamed.Models.Tone;

public class ToneSelectFragment extends BaseListFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    @Override
    public void setAdapterData(Object data, ListAdapter adapter) {
        ShopDetails shopDetails = (ShopDetails) data;
        // Index 2 is the ToneAdapter, the third adapter added in createAdapter after the two
        // headings.
        BaseListAdapter toneAdapter = (BaseListAdapter) ((MergeAdapter) adapter).getAdapterAt(2);
        Iterator<Tone> it = shopDetails.tones.iterator();
        List<Tone> tones = new ArrayList<>();
        // Example: a time-limited tone whose expiry equals the current time is dropped, because
        // only a strictly later expiry is kept; tones without a time limit are always kept.
        long timeStamp = System.currentTimeMillis();
        // Time-limited tones that have already expired are left out.
        while (it.hasNext()) {
            Tone t = it.next();
            if (!t.isTimeLimited() || t.expiry > timeStamp) {
                tones.add(t);
            }
        }
        toneAdapter.tones = tones;
        toneAdapter.notifyDataSetChanged();
        // onTonesLoaded receives the filtered list after the adapter has been notified.
        onTonesLoaded(tones);
    }

    /**
     * The tones to choose from are the user's library, which comes with the profile.
     */
    @Override
    public void startLoad() {
        // The profile's library becomes the list data through setData, which reaches
        // setAdapterData via updateView; loadCallback is passed along as the request's callback.
        ProfileManager.fetchProfile(profile -> setData(profile.library), loadCallback);
    }

    @Override
    public Request<?> createRequest(String url) {
        // Loading goes through startLoad.
        return null;
    }

    public void onTonesLoaded(List<Tone> tones) {
    }

    @Override
    public MergeAdapter createAdapter(Context context) {
        MergeAdapter.Builder builder = MergeAdapter.builder();
        LayoutInflater inflater = LayoutInflater.from(context);
        View pageHeading = inflater.inflate(R.layout.list_common_page_heading_small, this.listView, false);
        ((TextView) pageHeading.findViewById(R.id.page_heading)).setText(getText(R.string.settings_select_tone_heading));
        HeaderAdapterItem pageHeadingAdapter = new HeaderAdapterItem(pageHeading, false);
        builder.adapters.add(pageHeadingAdapter);
        View purchasedHeading = inflater.inflate(R.layout.listitem_type_heading, this.listView, false);
        ((TextView) purchasedHeading.findViewById(R.id.txt_search_heading)).setText(R.string.library_purchased_tracks_title);
        HeaderAdapterItem purchasedHeadingAdapter = new HeaderAdapterItem(purchasedHeading, false);
        builder.adapters.add(purchasedHeadingAdapter);
        ToneAdapter toneAdapter = new ToneAdapter(context, R.layout.listitem_common_tone);
        builder.adapters.add(toneAdapter);
        // The shuffle row is added only when the shuffleConfig value is 0, and last, so the tone
        // section stays at index 2.
        if (RemoteConfig.shuffleConfig.getValue() == 0) {
            View shuffleLayout = inflater.inflate(R.layout.shuffle_button_layout, this.listView, false);
            HeaderAdapterItem shuffleButtonAdapter = new HeaderAdapterItem(shuffleLayout, true);
            builder.adapters.add(shuffleButtonAdapter);
        }
        return builder.build();
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent resIntent;
        Object selectedToneObj = parent.getItemAtPosition(position);
        if (selectedToneObj instanceof Tone) {
            Tone selectedTone = (Tone) selectedToneObj;
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_select_tone_event, selectedTone.getName());
            resIntent = new Intent();
            resIntent.putExtra("selectedTone", selectedTone.getToneId());
            resIntent.setAction("com.altarel.mobile.android.rbtplus.TONE_SELECTED");
        } else if (view.getId() != R.id.shuffle_button) {
            return;
        } else {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_shuffle_event);
            resIntent = new Intent();
            resIntent.setAction("com.altarel.mobile.android.rbtplus.SHUFFLE_SELECTED");
        }
        Activity activity = requireActivity();
        // A tone result carries its id under "selectedTone". A shuffle result
        // carries only the action.
        activity.setResult(Activity.RESULT_OK, resIntent);
        activity.finish();
    }

    /**
     * Clicks on buttons outside the list; the shuffle picker uses its submit button.
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    public String getTitle() {
        // The settingType argument is formatted into the tracker page string.
        return getString(R.string.tracker_tone_list_settings_page, getArguments().getString("settingType"));
    }
}
