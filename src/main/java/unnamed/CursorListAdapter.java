/*
 * An abstract base over SimpleCursorAdapter that only forwards its constructor arguments: the row
 * layout, the first cursor, the column names in from bound in order to the view ids in to, and the
 * adapter flags.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * A list adapter over a cursor that binds cursor columns to views by name (texts, and image
 * resource ids to ImageViews). A new cursor is given with changeCursor.
 */
public abstract class CursorListAdapter extends SimpleCursorAdapter {
    public CursorListAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }
}
