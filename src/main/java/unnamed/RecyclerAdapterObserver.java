/*
 * Forwards list-update callbacks to a RecyclerView adapter's observers, mapping each change,
 * insert, move and remove to the matching range notification.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerAdapterObserver implements AdapterDataUpdateListener {
    public final RecyclerView.Adapter adapter;

    public RecyclerAdapterObserver(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onChanged(int i, int i2, Object obj) {
        // The first two arguments pass straight through as start position and item count, and obj
        // is the change payload.
        this.adapter.mObservable.notifyItemRangeChanged(i, i2, obj);
    }

    @Override
    public void onInserted(int i, int i2) {
        this.adapter.mObservable.notifyItemRangeInserted(i, i2);
    }

    @Override
    public void onMoved(int i, int i2) {
        // Here the arguments are the old and new positions of one item, not a range.
        this.adapter.mObservable.notifyItemMoved(i, i2);
    }

    @Override
    public void onRemoved(int i, int i2) {
        this.adapter.mObservable.notifyItemRangeRemoved(i, i2);
    }
}
