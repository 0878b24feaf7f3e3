/*
 * Adapts a list of items for an AdapterView. getView inflates a row for each view type only once,
 * keeps its holder in the view's tag and rebinds that holder when the view is reused. The rows
 * come from whichever of items or tones a screen assigned. syncRows reconciles them into shown on
 * every count, item and refresh call.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a list of items, with one row layout per view type. A row view is inflated
 * once, gets an {@link ItemViewHolder} as its tag, and is rebound for each item it shows.
 *
 * The screens hand the rows over under two names, items and tones; whichever was assigned last is
 * shown after the next notifyDataSetChanged (or the next count query).
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    public final Context context;
    public final LayoutInflater inflater;

    /**
     * The rows. A null list shows nothing.
     */
    public List<T> items;

    /**
     * The same rows, under the name the tone lists use.
     */
    public List<T> tones;

    /**
     * The list the adapter currently shows.
     */
    public List<T> shown;

    public BaseListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Returns the row layout for a view type (see getItemViewType).
     */
    public abstract int getLayoutRes(int viewType);

    /**
     * Creates the holder for a newly inflated row view of the given type.
     */
    public abstract ItemViewHolder<T> createViewHolder(View view, int viewType);

    /**
     * Picks up a list assigned to items or tones since the last call, and makes both name it.
     */
    public List<T> syncRows() {
        // The lists are compared by reference. If tones was reassigned, it wins even when items
        // was reassigned too; otherwise a new items list is taken. Example: all three name list A
        // and a screen sets items = B; then tones == shown and items != shown, so all three become
        // B.
        List<T> chosen = shown;
        if (tones != shown) {
            chosen = tones;
        } else if (items != shown) {
            chosen = items;
        }
        shown = chosen;
        tones = chosen;
        items = chosen;
        return chosen;
    }

    public final List<T> getItems() {
        return syncRows();
    }

    @Override
    public void notifyDataSetChanged() {
        syncRows();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        List<T> rows = syncRows();
        return rows == null ? 0 : rows.size();
    }

    @Override
    public T getItem(int position) {
        return syncRows().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when rows move.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ItemViewHolder<T> holder;
        // A recycled view that carries no holder tag is inflated anew instead of being reused.
        if (view == null || !(view.getTag() instanceof ItemViewHolder)) {
            int viewType = getItemViewType(position);
            view = inflater.inflate(getLayoutRes(viewType), parent, false);
            holder = createViewHolder(view, viewType);
            view.setTag(holder);
        } else {
            holder = (ItemViewHolder<T>) view.getTag();
        }
        // Binding runs for fresh and recycled views alike, so the holder must overwrite everything
        // it shows.
        holder.bind(getItem(position), position);
        return view;
    }
}
