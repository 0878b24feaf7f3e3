/*
 * Runs filtering through the callbacks. performFiltering asks them for a cursor for the constraint
 * and wraps it with its row count, and publishResults hands a new cursor back through
 * changeCursor. The callbacks must be a SuggestionAdapter, because publishResults casts them to
 * read the cursor they hold now.
 */
package unnamed;

import android.database.Cursor;
import android.widget.Filter;

public class CursorFilter extends Filter {
    public FilterCallbacks callbacks;

    public CursorFilter(FilterCallbacks newClient) {
        callbacks = newClient;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return callbacks.convertToString((Cursor) resultValue);
    }

    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = callbacks.runQuery(constraint);
        FilterResults results = new FilterResults();

        // A null cursor from runQuery becomes an empty result with count 0 and no values.
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        Object values = results.values;
        Cursor oldCursor = ((SuggestionAdapter) callbacks).cursor;

        // A null result, or the cursor the adapter already holds, is ignored, so the adapter is
        // never asked to swap a cursor for itself.
        if (values != null && values != oldCursor) {
            callbacks.changeCursor((Cursor) values);
        }
    }

    public interface FilterCallbacks {
        CharSequence convertToString(Cursor cursor);

        Cursor runQuery(CharSequence charsequence);

        void changeCursor(Cursor cursor);
    }
}
