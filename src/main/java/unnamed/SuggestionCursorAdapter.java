package unnamed;

import android.content.Context;
import android.database.Cursor;

/**
 * The search box's suggestion list: one row per suggested term with its icon (title or artist).
 * Clicking a row puts the term into the search box.
 */
public class SuggestionCursorAdapter extends CursorListAdapter {
    public SuggestionCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }

    /** The term of a suggestion row, which the search box takes over on a click. */
    @Override
    public CharSequence convertToString(Cursor cursor) {
        int column = cursor == null ? -1 : cursor.getColumnIndex("searchTerm");
        return column < 0 ? super.convertToString(cursor) : cursor.getString(column);
    }
}
