/*
 * Binds SettingItem rows into the platform's two-line list item and hides the second line when the
 * summary is empty. It enables or disables all rows together, based on the profile status.
 * SettingItemListFragment replaces items and state and then calls notifyDataSetChanged, which
 * makes the list call getView again.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * Rows of a settings list: title and summary of each {@link SettingItem}. While the profile is
 * not active (state), the rows are shown but cannot be picked.
 */
public class SettingItemAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    /**
     * Starts as an empty immutable list, so getCount is 0 before any data is bound.
     */
    public List<SettingItem> items = Collections.emptyList();
    /** Status of the profile the items come from. */
    public CallerSettings.CallerSetting.SettingStatus state;

    public SettingItemAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SettingItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only as long as the rows keep their
        // order.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // The answer does not depend on position. Every row can be picked when no status is known,
        // or when the status is ACTIVE or AWAITING_DEACTIVATION; no row can be picked for any
        // other status.
        return state == null || state == CallerSettings.CallerSetting.SettingStatus.ACTIVE
                || state == CallerSettings.CallerSetting.SettingStatus.AWAITING_DEACTIVATION;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. The text, visibility and enabled state set below are
        // set again on every bind, so nothing is left over from the row's previous item.
        View view = convertView != null ? convertView : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        SettingItem item = getItem(position);
        TextView title = view.findViewById(android.R.id.text1);
        TextView summary = view.findViewById(android.R.id.text2);
        title.setText(item.title);
        String text = item.getSummary();
        summary.setText(text);
        // GONE rather than INVISIBLE, so a row without a summary shrinks to a single line.
        summary.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        // The row's enabled look follows isEnabled, so rows that cannot be picked also look
        // disabled.
        view.setEnabled(isEnabled(position));
        return view;
    }
}
