/*
 * Tone list adapter whose rows are bound by ToneRowHolder. The holder looks up the artwork, title
 * and subtitle views once, and wires or hides the row buttons depending on whether there is a
 * delegate. On each bind it stores the tone that a later button click reports.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageView;
import com.vodafone.android.app.rbt.R;

/**
 * List adapter of tones (shop, search, library and greeting lists), one row layout for all rows.
 * A row shows the tone's artwork, title and artist. Buttons inside the row (select, buy, share,
 * delete) report to the delegate with their view id and the row's tone; a tap on the row itself
 * goes to the list's item click listener, whose item is the tone.
 *
 * The rows are set as tones or items (see BaseListAdapter); notifyDataSetChanged shows them.
 */
public class ToneAdapter extends ListItemAdapter<Models.Tone> {
    /**
     * Ids of the row buttons that report to the delegate, when the row layout has them.
     */
    public static final int[] BUTTON_IDS = {
            R.id.lbl_common_listitem_tone_button,
            R.id.btn_common_listitem_buy,
            R.id.share_icon,
            R.id.delete_icon
    };

    /**
     * Receives the row button clicks, or null when the rows have no buttons.
     */
    public final ButtonClickDelegate delegate;

    public ToneAdapter(Context context, int layoutRes) {
        this(context, layoutRes, null);
    }

    public ToneAdapter(Context context, int layoutRes, ButtonClickDelegate delegate) {
        super(context, layoutRes);
        this.delegate = delegate;
    }

    /**
     * An adapter with the common tone row and no row buttons.
     */
    public static ToneAdapter create(Context context) {
        return new ToneAdapter(context, R.layout.listitem_common_tone);
    }

    @Override
    public boolean isEmpty() {
        // Emptiness depends only on getCount, so a list of zero tones lets the AdapterView show
        // its empty view.
        return getCount() == 0;
    }

    @Override
    public ItemViewHolder<Models.Tone> createViewHolder(View view) {
        // Every holder shares the adapter's delegate, which may be null.
        return new ToneRowHolder(view, delegate);
    }

    /**
     * Binds one tone row.
     */
    public static class ToneRowHolder implements ItemViewHolder<Models.Tone>, View.OnClickListener {
        public final BetterNetworkImageView artwork;
        public final TextView title;
        public final TextView subtitle;
        public final ButtonClickDelegate delegate;
        public Models.Tone tone;

        public ToneRowHolder(View view, ButtonClickDelegate delegate) {
            View artworkView = view.findViewById(R.id.artwork);
            // A view with this id that is not a BetterNetworkImageView is treated as absent, so
            // bind never has to cast it.
            this.artwork = artworkView instanceof BetterNetworkImageView ? (BetterNetworkImageView) artworkView : null;
            this.title = view.findViewById(R.id.title);
            this.subtitle = view.findViewById(R.id.subtitle);
            this.delegate = delegate;
            // Ids missing from the row layout are skipped. Buttons that are present get this
            // holder as their click listener only when there is a delegate, and are hidden
            // otherwise, so rows of the create() adapter show no buttons.
            for (int id : BUTTON_IDS) {
                View button = view.findViewById(id);
                if (button != null) {
                    if (delegate != null) {
                        button.setOnClickListener(this);
                    } else {
                        button.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public void bind(Models.Tone item, int position) {
            // The tone is stored first, so a button click on a recycled row reports the tone now
            // shown rather than an earlier one.
            this.tone = item;
            if (title != null) {
                title.setText(item == null ? null : item.getTitle());
            }
            if (subtitle != null) {
                String artist = item == null ? null : item.getArtist();
                // getArtistName is used only when getArtist is empty; the subtitle is hidden when
                // both are empty or the item is null.
                if (TextUtils.isEmpty(artist) && item != null) {
                    artist = item.getArtistName();
                }
                subtitle.setText(artist);
                subtitle.setVisibility(TextUtils.isEmpty(artist) ? View.GONE : View.VISIBLE);
            }
            if (artwork != null) {
                String imagePath = item == null ? null : item.getImagePath();
                // A missing or empty path is passed as a null URL instead of going through
                // ApiUrls.imageUrl.
                artwork.setImageUrl(TextUtils.isEmpty(imagePath) ? null : ApiUrls.imageUrl(imagePath),
                        RbtPlusApplication.instance.getImageLoader());
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onClick(View button) {
            // A click before the first bind, while tone is still null, is ignored; the view id
            // tells the delegate which button was pressed.
            if (delegate != null && tone != null) {
                delegate.onButtonClick(button.getId(), tone);
            }
        }
    }
}
