/*
 * Cursor adapter for search suggestions. Each row's text comes from its "searchTerm" column, and
 * clicking a row submits that term to the query listener, which has to be the adapter's context.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.appcompat.widget.SearchView;

/**
 * The search box's suggestion list: one row per suggested term with its icon (title or artist).
 * Picking a row searches its term, as a submitted query would (the context is the search box's
 * query listener, the drawer screen).
 */
public class SuggestionCursorAdapter extends CursorListAdapter {
    public SuggestionCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }

    /** The term of a suggestion row. */
    @Override
    public CharSequence convertToString(Cursor cursor) {
        // A null cursor, or one without a "searchTerm" column, falls back to the parent's
        // conversion, so the cursor is never asked for column -1.
        int column = cursor == null ? -1 : cursor.getColumnIndex("searchTerm");
        return column < 0 ? super.convertToString(cursor) : cursor.getString(column);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // The term is read while binding because the cursor moves on to other rows afterwards;
        // String.valueOf turns a null term into "null".
        String term = String.valueOf(convertToString(cursor));
        view.setOnClickListener(v -> ((SearchView.OnQueryTextListener) mContext).onQueryTextSubmit(term));
    }
}
