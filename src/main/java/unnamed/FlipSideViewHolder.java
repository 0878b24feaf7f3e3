/*
 * Binds the back face of a filter tile. The constructor finds the views once and makes the holder
 * the apply button's click listener. bind() records the current filter, and a click reports the
 * clicked view's id and that filter to the parent.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.vodafone.android.app.rbt.R;

/**
 * Back side of an {@link AudioFilter} tile: the filter's title and the apply button, whose click
 * goes to the parent with the tile's filter.
 */
public class FlipSideViewHolder implements ItemViewHolder<AudioFilter>, View.OnClickListener {
    public final TextView title;
    public final View applyButton;
    public final ButtonClickDelegate<AudioFilter> parent;
    /**
     * Replaced at each bind, so a reused holder reports the latest item. It stays null until the
     * first bind, and a click before then passes null.
     */
    public AudioFilter filter;

    public FlipSideViewHolder(View view, ButtonClickDelegate<AudioFilter> parent) {
        this.title = view.findViewById(R.id.title);
        this.applyButton = view.findViewById(R.id.btn_apply);
        this.parent = parent;
        applyButton.setOnClickListener(this);
    }

    @Override
    public void bind(AudioFilter item, int position) {
        filter = item;
        // A null item clears the title.
        title.setText(item != null ? item.title : null);
    }

    @Override
    public void onClick(View v) {
        if (parent != null) {
            // Only the apply button has this listener, so the id passed is always R.id.btn_apply.
            parent.onButtonClick(v.getId(), filter);
        }
    }
}
