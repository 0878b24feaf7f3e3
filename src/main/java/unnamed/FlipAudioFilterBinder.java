/*
 * Supplies the flipped side of an audio filter tile. It names the layout and builds an
 * AudioFilterViewHolder wired to the click delegate. On click it logs an analytics event with the
 * filter's title, and on bind it shows the filter's image on the tile's front. itemData must be a
 * FlipItemData in both onItemClicked and bindItem, or the casts fail.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageView;
import com.altarel.mobile.android.rbtplus.ui.widget.FlipItem;
import com.altarel.mobile.android.rbtplus.ui.widget.FlipItem.FlipItemHostImpl;
import com.vodafone.android.app.rbt.R;

public class FlipAudioFilterBinder implements FlipItem.ViewDelegate {

    @Override
    public int getLayoutResId() {
        return R.layout.flipped_side_audio_filter;
    }

    @Override
    public ItemViewHolder createViewHolder(View view, ButtonClickDelegate flipAudioFilterItem) {
        ItemViewHolder holder = new AudioFilterViewHolder(view, flipAudioFilterItem);
        return holder;
    }

    @Override
    public void onItemClicked(Context context, Object itemData) {
        AnalyticsTracker.getInstance().trackEvent(R.string.tracker_apply_filter_tile_flipped_event, context.getString(((FlipItemData) itemData).titleResId));
    }

    @Override
    public void bindItem(FlipItem.FlipItemHost itemHost, Object itemData) {
        int resId = ((FlipItemData) itemData).imageResId;
        BetterNetworkImageView networkImage = ((FlipItemHostImpl) itemHost).flipItem.frontImage;
        // The image comes from a local resource, not the network. Both fields are set before
        // loadImageIfNecessary(false) runs, so that call sees the new resource id and the
        // default-image flag.
        networkImage.defaultImageResId = resId;
        networkImage.useDefaultImage = true;
        networkImage.loadImageIfNecessary(false);
    }

}
