/*
 * Holder for a single tone block: it finds its three views once and optionally makes the root
 * clickable. Each bind fills whichever views exist, using fallback values for the title, artist
 * and image. The two-argument bind lets it serve as an ItemViewHolder in list adapters, ignoring
 * the position.
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageView;
import com.vodafone.android.app.rbt.R;

/**
 * Shows one tone in the tone block of the login, subscription and tone pages and in tone rows:
 * its artwork (R.id.artwork, loaded through the image transcoder), its title (R.id.title) and its
 * artist (R.id.subtitle, hidden when the tone has none). Views the layout lacks are skipped. With
 * a click listener the whole block reacts to taps.
 */
public class ToneDetailsView implements ItemViewHolder<Models.Tone> {
    public final View rootView;
    public final BetterNetworkImageView artworkView;
    public final TextView titleView;
    public final TextView subtitleView;
    /** The tone shown last, or null. */
    public Models.Tone tone;

    public ToneDetailsView(View rootView, View.OnClickListener clickListener) {
        this.rootView = rootView;
        this.artworkView = rootView.findViewById(R.id.artwork);
        this.titleView = rootView.findViewById(R.id.title);
        this.subtitleView = rootView.findViewById(R.id.subtitle);
        if (clickListener != null) {
            rootView.setOnClickListener(clickListener);
        }
    }

    public void bind(Models.Tone tone) {
        this.tone = tone;
        // A null tone is remembered, but the views keep showing the previous tone's texts and
        // image.
        if (tone == null) {
            return;
        }
        if (titleView != null) {
            // The title falls back to getName, the artist to getArtistName and the image path to
            // coverUrl, each only when the first value is empty.
            titleView.setText(!TextUtils.isEmpty(tone.getTitle()) ? tone.getTitle() : tone.getName());
        }
        if (subtitleView != null) {
            final String artist = !TextUtils.isEmpty(tone.getArtist()) ? tone.getArtist() : tone.getArtistName();
            subtitleView.setText(artist);
            subtitleView.setVisibility(TextUtils.isEmpty(artist) ? View.GONE : View.VISIBLE);
        }
        if (artworkView != null) {
            final String imagePath = !TextUtils.isEmpty(tone.getImagePath()) ? tone.getImagePath() : tone.coverUrl;
            // When both image values are empty, null is passed as the URL.
            artworkView.setImageUrl(TextUtils.isEmpty(imagePath) ? null : ApiUrls.imageUrl(imagePath),
                    RbtPlusApplication.instance.getImageLoader());
        }
    }

    @Override
    public void bind(Models.Tone item, int position) {
        bind(item);
    }
}
