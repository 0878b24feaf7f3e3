/*
 * Supplies the flipped back side of an audio filter tile: its layout, its view holder, an
 * analytics event when the tile is clicked, and the action that applies the filter. Each callback
 * casts the given item to AudioFilter, so it must only be bound to AudioFilter items.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.altarel.mobile.android.rbtplus.ui.widget.FlipItem;
import com.vodafone.android.app.rbt.R;

public class AudioFilterFlipCallback implements FlipItem.FlipSideBinder {

    @Override
    public int getLayoutResId() {
        return R.layout.flipped_side_audio_filter;
    }

    @Override
    public ItemViewHolder createViewHolder(View itemView, ButtonClickDelegate parent) {
        return new FlipSideViewHolder(itemView, parent);
    }

    @Override
    public void onItemClicked(Context context, Object item) {
        AudioFilter filter = (AudioFilter) item;
        // The filter's title, not its name, is the value sent with the tracking event.
        AnalyticsTracker.getInstance().trackEventWithValue(R.string.tracker_apply_filter_tile_flipped_event, filter.title);
    }

    @Override
    public void applyFilter(FlipItem.FlipItemHost itemHost, Object item) {
        String filterName = ((AudioFilter) item).name;
        ((FlipItem.FlipItemHostImpl) itemHost).applyAudioFilter(filterName);
    }
}
