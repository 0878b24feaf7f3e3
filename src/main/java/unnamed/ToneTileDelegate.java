/*
 * Adapts shop tones to flip tiles. The grid inflates the back-side layout and builds one
 * ToneSideHolder per tile. bindItem puts the cover on the front, and the holder's bind fills the
 * texts on the back. The flipping flag is inverted into the holder's wholeSideClickable, so the
 * delegate and its holders agree on who takes taps.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.widget.FlipItem;
import com.vodafone.android.app.rbt.R;

/**
 * Binds shop tones to the flip tiles of the tile grid: the tone cover goes on the front, and the
 * back side (flipped_side_tone) shows title, artist and the buy button.
 *
 * With flipping on, a tap turns the tile over and the buy button selects the tone. With flipping
 * off (static tiles) the back side is always shown and a tap anywhere on it selects the tone.
 * Both selections reach the click delegate through onButtonClick, with the id of the clicked view.
 */
public class ToneTileDelegate implements FlipItem.ViewDelegate<Models.Tone> {

    /**
     * Read by every holder created later, so changing the mode needs a new delegate.
     */
    public final boolean flipping;

    public ToneTileDelegate(boolean flipping) {
        this.flipping = flipping;
    }

    @Override
    public ItemViewHolder<Models.Tone> createViewHolder(View layoutView, ButtonClickDelegate<Models.Tone> buttonClickedDelegate) {
        return new ToneSideHolder(layoutView, buttonClickedDelegate, !flipping);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.flipped_side_tone;
    }

    @Override
    public void onItemClicked(Context context, Models.Tone item) {
        if (item != null) {
            // Taps on an empty tile (null item) are not tracked.
            AnalyticsTracker.getInstance().trackItemClick("tone", item.getId());
        }
    }

    /**
     * Sets only the front. The host is cast to FlipItemHostImpl to reach the tile, so any other
     * host type throws ClassCastException. A null tone yields a null URL rather than a
     * dereference.
     */
    @Override
    public void bindItem(FlipItem.FlipItemHost itemHost, Models.Tone item) {
        // The cover is loaded into the front of the tile.
        FlipItem<?> tile = ((FlipItem.FlipItemHostImpl) itemHost).flipItem;
        tile.frontImage.setImageUrl(item == null ? null : ApiUrls.imageUrl(item.getImagePath()),
                RbtPlusApplication.instance.getImageLoader());
    }

    /**
     * Back side of one tone tile.
     */
    public static final class ToneSideHolder implements ItemViewHolder<Models.Tone>, View.OnClickListener {
        public final TextView titleView;
        public final TextView artistView;
        public final ButtonClickDelegate<Models.Tone> delegate;
        /**
         * Last bound tone, null after an empty bind, which makes onClick ignore taps.
         */
        public Models.Tone tone;

        public ToneSideHolder(View view, ButtonClickDelegate<Models.Tone> delegate, boolean wholeSideClickable) {
            this.delegate = delegate;
            titleView = view.findViewById(R.id.title);
            artistView = view.findViewById(R.id.subtitle);
            // The buy button is wired in both modes.
            view.findViewById(R.id.btn_common_listitem_buy).setOnClickListener(this);
            if (wholeSideClickable) {
                // Only a static tile takes taps on the side itself; a flipping tile needs them to
                // turn over.
                view.findViewById(R.id.flipped_side_tone_static).setOnClickListener(this);
            }
        }

        /**
         * Null clears both texts so a reused side shows no stale title.
         */
        @Override
        public void bind(Models.Tone item, int position) {
            tone = item;
            if (item == null) {
                titleView.setText(null);
                artistView.setText(null);
                return;
            }
            titleView.setText(item.getTitle());
            artistView.setText(item.getArtist());
        }

        @Override
        public void onClick(View v) {
            // The view id lets the delegate tell the buy button from the whole static side.
            if (delegate != null && tone != null) {
                delegate.onButtonClick(v.getId(), tone);
            }
        }
    }
}
