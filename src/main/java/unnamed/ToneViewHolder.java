/*
 * Fills one artist row from a tone: the artist name, plus the tone's cover when the layout has an
 * artwork view.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageView;
import com.vodafone.android.app.rbt.R;

/**
 * Row of the artist section of the search results (listitem_common_artist): the artist's name and
 * the cover of the tone that stands for the artist.
 */
public class ToneViewHolder implements ItemViewHolder<Models.Tone> {

    public final TextView nameView;
    public final BetterNetworkImageView artworkView;

    public ToneViewHolder(View view) {
        nameView = view.findViewById(R.id.title);
        artworkView = view.findViewById(R.id.artwork);
    }

    @Override
    public void bind(Models.Tone tone, int position) {
        // The tone is dereferenced at once; unlike the tile holder, there is no empty case.
        nameView.setText(tone.getArtistName());
        // Layouts without an artwork view get the name only.
        if (artworkView != null) {
            artworkView.setImageUrl(ApiUrls.imageUrl(tone.getImagePath()), RbtPlusApplication.instance.getImageLoader());
        }
    }
}
