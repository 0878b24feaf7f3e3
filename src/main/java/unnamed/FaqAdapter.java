/*
 * Gives the list adapter the platform's single-text row layout and a holder that writes each
 * item's title into it.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Rows of the FAQ list: one question title per row (FaqMessages.FaqItem.title). The row's item is
 * the FaqItem itself, whose content names the page the FAQ screen opens.
 */
public class FaqAdapter extends BaseListAdapter<FaqMessages.FaqItem> {

    public FaqAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutRes(int viewType) {
        return android.R.layout.simple_list_item_1;
    }

    @Override
    public ItemViewHolder<FaqMessages.FaqItem> createViewHolder(View view, int viewType) {
        // The text view is looked up once, when the holder is made. The lambda captures it, so
        // binding a row only sets its text, and the position is not used.
        final TextView titleView = view.findViewById(android.R.id.text1);
        return (item, position) -> titleView.setText(item.title);
    }
}
