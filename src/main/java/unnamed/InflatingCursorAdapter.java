/*
 * A cursor adapter that builds each row by inflating one layout resource, using the system
 * LayoutInflater from the given context.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class InflatingCursorAdapter extends CursorAdapter {
    public int dropDownLayoutRes;
    public int layoutRes;
    public LayoutInflater inflater;

    @Deprecated
    public InflatingCursorAdapter(Context context, int layoutRes, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        // The drop-down layout starts out the same as the row layout; only the row layout is read
        // in this class.
        this.dropDownLayoutRes = layoutRes;
        this.layoutRes = layoutRes;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public InflatingCursorAdapter(Context context, int layoutRes, Cursor c, int flags) {
        super(context, c, flags);
        this.dropDownLayoutRes = layoutRes;
        this.layoutRes = layoutRes;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // without adding it; the adapter's view does the adding.
        return inflater.inflate(layoutRes, viewGroup, false);
    }
}
