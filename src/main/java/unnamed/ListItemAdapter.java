/*
 * Adapter base that gives every row the same layout and delegates holder creation to a
 * one-argument hook.
 */
package unnamed;

import android.content.Context;
import android.view.View;

/**
 * {@link BaseListAdapter} whose rows all use one layout, given at construction.
 */
public abstract class ListItemAdapter<T> extends BaseListAdapter<T> {

    public final int resourceId;

    public ListItemAdapter(Context context, int resourceId) {
        super(context);
        this.resourceId = resourceId;
    }

    /**
     * Creates the holder of a newly inflated row.
     */
    public abstract ItemViewHolder<T> createViewHolder(View view);

    @Override
    public int getLayoutRes(int viewType) {
        // viewType is ignored; every row gets the same layout.
        return resourceId;
    }

    @Override
    public ItemViewHolder<T> createViewHolder(View view, int viewType) {
        // Drops viewType, so subclasses implement only the single-argument createViewHolder.
        return createViewHolder(view);
    }
}
