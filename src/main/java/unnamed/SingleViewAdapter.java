package unnamed;

import android.view.View;

/**
 * A list adapter of at most one row: the given view (none while it is null). Used to put headers,
 * footers and empty texts into merged lists; the same adapter as HeaderAdapterItem.
 */
public class SingleViewAdapter extends HeaderAdapterItem {
    public SingleViewAdapter(View view, boolean enabled) {
        super(view, enabled);
    }
}
