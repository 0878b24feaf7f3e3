/*
 * Binds the back face of one flip tile and forwards apply clicks, passing the clicked button's id
 * and the last bound item to the delegate.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.vodafone.android.app.rbt.R;

/**
 * Back side of a voice-effect tile: the effect's name and the apply button, whose click goes to
 * the delegate with the tile's {@link FlipItemData}.
 */
public class AudioFilterViewHolder implements ItemViewHolder<FlipItemData>, View.OnClickListener {
    public final TextView title;
    public final View applyButton;
    public final ButtonClickDelegate<FlipItemData> delegate;
    public FlipItemData item;

    public AudioFilterViewHolder(View view, ButtonClickDelegate<FlipItemData> delegate) {
        this.title = view.findViewById(R.id.title);
        this.applyButton = view.findViewById(R.id.btn_apply);
        this.delegate = delegate;
        // The holder itself is the listener, so onClick reads item when the click happens, not
        // when the listener was set.
        applyButton.setOnClickListener(this);
    }

    @Override
    public void bind(FlipItemData item, int position) {
        this.item = item;
        if (item != null) {
            title.setText(item.titleResId);
        } else {
            // A null item clears the title, and a later click then passes null to the delegate.
            title.setText(null);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a delegate, clicks are ignored.
        if (delegate != null) {
            delegate.onButtonClick(v.getId(), item);
        }
    }
}
