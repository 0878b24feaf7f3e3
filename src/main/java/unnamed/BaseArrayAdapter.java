/*
 * Adapter base that keeps its rows in callers and creates row holders through the subclass's
 * createHolder.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * {@link ListItemAdapter} for caller rows: the screens hand the rows over as callers, and the
 * subclass creates its holders in createHolder.
 */
public abstract class BaseArrayAdapter<T> extends ListItemAdapter<T> {

    /**
     * The rows, under the name the caller lists use.
     */
    public List<T> callers;

    public BaseArrayAdapter(Context context, int resourceId) {
        super(context, resourceId);
    }

    public abstract ItemViewHolder<T> createHolder(View view);

    @Override
    public ItemViewHolder<T> createViewHolder(View view) {
        return createHolder(view);
    }

    @Override
    public List<T> syncRows() {
        // When callers is not the same list object as shown, callers becomes items and shown
        // becomes tones before the superclass sync.
        if (callers != shown) {
            items = callers;
            tones = shown;
        }
        List<T> rows = super.syncRows();
        // The synced rows are written back, so callers always holds the result of the last sync.
        callers = rows;
        return rows;
    }
}
