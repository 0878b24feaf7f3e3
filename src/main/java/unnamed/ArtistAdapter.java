/*
 * A ToneAdapter that uses the given row layout and binds each tone row through a ToneViewHolder.
 */
package unnamed;

import android.content.Context;
import android.view.View;

public class ArtistAdapter extends ToneAdapter {
    public ArtistAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
    }

    @Override
    public ItemViewHolder<Models.Tone> createViewHolder(View contentView) {
        return new ToneViewHolder(contentView);
    }
}
