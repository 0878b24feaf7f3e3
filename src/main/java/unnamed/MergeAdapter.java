/*
 * Shows a list of ListAdapters as one adapter whose positions run through each child in order.
 * Each position method walks the children, subtracting each child's count until the position falls
 * inside one, and throws IndexOutOfBoundsException past the end. View types are shifted by the
 * type counts of earlier children so they don't collide. The merged adapter observes every child
 * and forwards change and invalidation events to its own observers.
 */
package unnamed;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MergeAdapter extends DataSetObserver implements ListAdapter {
    public final DataSetObservable dataSetObservable = new DataSetObservable();
    public final List<ListAdapter> adapters;

    public MergeAdapter(List<ListAdapter> adapters) {
        // The list is kept by reference, so later changes to it change the merged adapter. Only
        // the children present now are registered for change events.
        this.adapters = adapters;
        for (ListAdapter adapter : adapters) {
            adapter.registerDataSetObserver(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public ListAdapter getAdapterAt(int i) {
        return adapters.get(i);
    }

    @Override
    public boolean areAllItemsEnabled() {
        for (ListAdapter adapter : adapters) {
            if (!adapter.areAllItemsEnabled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The message reports the merged count, not the count of any single child.
     */
    public final IndexOutOfBoundsException createIndexException(int index) {
        return new IndexOutOfBoundsException(
                "Invalid index " + index + ", size is " + getCount());
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter adapter : adapters) {
            count += adapter.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // For example, with children of 3 and 5 items, position 4 is not below 3, so it becomes 1
        // and maps to the second child's item 1.
        int remainingPosition = position;
        for (ListAdapter adapter : adapters) {
            int count = adapter.getCount();
            if (remainingPosition < count) {
                return adapter.getItem(remainingPosition);
            } else {
                remainingPosition -= count;
            }
        }
        throw createIndexException(position);
    }

    @Override
    public long getItemId(int position) {
        int remainingPosition = position;
        for (ListAdapter adapter : adapters) {
            int count = adapter.getCount();
            if (remainingPosition < count) {
                return adapter.getItemId(remainingPosition);
            } else {
                remainingPosition -= count;
            }
        }
        throw createIndexException(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Offset of the view types contributed by the preceding adapters
        int itemViewType = 0;
        int remainingPosition = position;
        for (ListAdapter adapter : adapters) {
            int count = adapter.getCount();
            if (remainingPosition < count) {
                int innerItemViewType = adapter.getItemViewType(remainingPosition);
                // For example, if the first child has 2 view types, the second child's type 1
                // becomes 3. Negative types such as ignore markers pass through unshifted.
                return innerItemViewType < 0 ? innerItemViewType : innerItemViewType + itemViewType;
            } else {
                remainingPosition -= count;
                itemViewType += adapter.getViewTypeCount();
            }
        }
        throw createIndexException(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int remainingPosition = position;
        for (ListAdapter adapter : adapters) {
            int count = adapter.getCount();
            if (remainingPosition < count) {
                return adapter.getView(remainingPosition, convertView, parent);
            } else {
                remainingPosition -= count;
            }
        }
        throw createIndexException(position);
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter a : adapters) {
            count += a.getViewTypeCount();
        }
        // ListView requires at least one view type, so an empty list of children still reports 1.
        return Math.max(1, count);
    }

    @Override
    public boolean hasStableIds() {
        for (ListAdapter a : adapters) {
            if (!a.hasStableIds()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        for (ListAdapter a : adapters) {
            if (!a.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        int remainingPosition = position;
        for (ListAdapter adapter : adapters) {
            int count = adapter.getCount();
            if (remainingPosition < count) {
                return adapter.isEnabled(remainingPosition);
            } else {
                remainingPosition -= count;
            }
        }
        throw createIndexException(position);
    }

    @Override
    public void onChanged() {
        // A change in any child is reported as a change of the whole merged adapter.
        dataSetObservable.notifyChanged();
    }

    @Override
    public void onInvalidated() {
        dataSetObservable.notifyInvalidated();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    public static final class Builder {
        /**
         * Callers add adapters to this list before calling build. The merged adapter then uses the
         * same list.
         */
        public final List<ListAdapter> adapters = new ArrayList<>();

        public MergeAdapter build() {
            return new MergeAdapter(this.adapters);
        }
    }
}
