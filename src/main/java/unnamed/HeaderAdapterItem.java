/*
 * Adapter whose only row is one fixed view, or no row at all when that view is null. Every query
 * runs syncView first, which reconciles the public field view with shown, so a direct assignment
 * to view appears on the next query without a separate refresh call.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * List adapter of at most one row: a fixed view such as a heading, a banner or a button row,
 * placed between the other adapters of a MergeAdapter. A null view shows no row. The row's item
 * is the view itself, so click handlers can tell it by its id.
 *
 * The view is set through the field view or through setView; a view assigned to the field is
 * shown after the next notifyDataSetChanged (or the next query).
 */
public class HeaderAdapterItem extends BaseAdapter {
    /**
     * The row view, or null for no row.
     */
    public View view;
    /**
     * Whether the row can be clicked (an action row) or not (a heading).
     */
    public final boolean enabled;
    /**
     * The view the adapter currently shows.
     */
    public View shown;

    /**
     * Both fields start equal, so the first syncView finds nothing pending.
     */
    public HeaderAdapterItem(View view, boolean enabled) {
        this.view = view;
        this.shown = view;
        this.enabled = enabled;
    }

    /**
     * Picks up a view assigned to the field view since the last call.
     */
    public final View syncView() {
        View chosen = shown;
        // The field view wins whenever it differs, so a direct assignment always replaces shown.
        if (view != shown) {
            chosen = view;
        }
        shown = chosen;
        // Afterwards both fields hold the same view until someone assigns view again.
        view = chosen;
        return chosen;
    }

    /**
     * Replaces the row view and notifies the list only when it really changes.
     */
    public void setView(View newView) {
        // Syncing first folds a pending field assignment into shown, so passing that same view
        // again does not notify twice.
        syncView();
        if (shown != newView) {
            view = newView;
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        syncView();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero rows while the view is null, one row otherwise.
        return syncView() == null ? 0 : 1;
    }

    @Override
    public Object getItem(int position) {
        return syncView();
    }

    @Override
    public long getItemId(int position) {
        View v = syncView();
        // View.getId gives View.NO_ID (-1) for a view without an id, so that is the item id too.
        return v == null ? 0 : v.getId();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return enabled;
    }

    @Override
    public boolean isEnabled(int position) {
        return enabled;
    }

    /**
     * The row view is unique, so the list must never recycle it for another row.
     */
    @Override
    public int getItemViewType(int position) {
        // ITEM_VIEW_TYPE_IGNORE keeps the list from putting this view into its recycler.
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored; the same view object is always returned.
        return syncView();
    }
}
