package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter of at most one row: the given view (none while it is null). Used to put headers,
 * footers and empty texts into merged lists.
 */
public class SingleViewAdapter extends BaseAdapter {
    public View view;
    public final boolean enabled;

    public SingleViewAdapter(View view, boolean enabled) {
        this.view = view;
        this.enabled = enabled;
    }

    /** Replaces the view (null hides the row). */
    public void setView(View view) {
        if (this.view != view) {
            this.view = view;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return view == null ? 0 : 1;
    }

    @Override
    public Object getItem(int position) {
        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return enabled;
    }

    @Override
    public boolean isEnabled(int position) {
        return enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return view;
    }
}
