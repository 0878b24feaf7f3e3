/*
 * Lets the user pick a voice effect from a fixed set of tiles and returns the chosen tile to the
 * calling activity as its result. A static list pairs each VoiceEffect with a title string and an
 * icon. onCreateView inflates the layout once and binds that list into a FlipItemGroup whose click
 * delegate is this fragment. When the apply button fires, onButtonClick logs the tile title, puts
 * the tile in the result intent and finishes the activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AudioFilterFragment extends BaseFragment implements ButtonClickDelegate {

    /**
     * Tiles are bound in this order, with NONE last; the list is static, so every instance of the
     * fragment shares it.
     */
    public static final List<FlipItemData> FILTERS;
    static {
        FILTERS = new ArrayList<>();
        FILTERS.add(new FlipItemData(VoiceEffect.ECHO, R.string.audio_filter_hall_mountain, R.drawable.icon_filter_echo));
        FILTERS.add(new FlipItemData(VoiceEffect.HELIUM, R.string.audio_filter_helium, R.drawable.icon_filter_helium));
        FILTERS.add(new FlipItemData(VoiceEffect.CATHEDRAL, R.string.audio_filter_hall_theatre, R.drawable.icon_filter_cathedral));
        FILTERS.add(new FlipItemData(VoiceEffect.LOW_BATTERY, R.string.audio_filter_low_battery, R.drawable.icon_filter_low_battery));
        FILTERS.add(new FlipItemData(VoiceEffect.MONSTER, R.string.audio_filter_vader, R.drawable.icon_filter_monster));
        FILTERS.add(new FlipItemData(VoiceEffect.REVERSE, R.string.audio_filter_reverse, R.drawable.icon_filter_rewind));
        FILTERS.add(new FlipItemData(VoiceEffect.SLUR, R.string.audio_filter_robot, R.drawable.icon_filter_robot));
        FILTERS.add(new FlipItemData(VoiceEffect.NONE, R.string.audio_filter_none, R.drawable.icon_filter_none));
    }

    public FlipItemGroup<FlipItemData> adapter;
    public View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView, so a repeated onCreateView returns the same view
        // and does not rebuild the adapter.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_apply_audio_filter, container, false);

            final ViewGroup tilesContainer = rootView.findViewById(R.id.tiles_container);
            // FlipAudioFilterBinder fills each tile, and clicks on tile buttons come back through
            // this fragment's onButtonClick.
            adapter = new FlipItemGroup<>(tilesContainer, false, true, new FlipAudioFilterBinder(), this);
            adapter.setItems(FILTERS);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Because rootView is kept and onCreateView skips setItems when it is set, a view
        // recreated after this call gets no items back.
        adapter.items.clear();
        super.onDestroyView();
    }

    @Override
    public void onButtonClick(int id, Object data) {
        // The cast assumes every delegated click carries a FlipItemData; ids other than btn_apply
        // do nothing after it.
        final FlipItemData tile = (FlipItemData) data;
        if (id == R.id.btn_apply) {
            // Logs the localized tile title, not the effect value.
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_apply_filter_selected_event, getString(tile.titleResId));
            final Intent intent = new Intent();
            // The tile itself is the result extra under "Audio_Filter", so FlipItemData must be a
            // type an Intent can hold.
            intent.putExtra("Audio_Filter", tile);
            final Activity activity = requireActivity();
            // The result is set before finish so that the caller receives RESULT_OK with the tile.
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public Map<String, Object> getTrackerParams() {
        return Collections.singletonMap("vf.FilterType", "filter");
    }

    @Override
    public String getPageName() {
        return getString(R.string.tracker_apply_audio_filter_page);
    }
}
