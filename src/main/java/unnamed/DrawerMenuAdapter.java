/*
 * A ListView adapter over Entry rows, each either a heading or an item with a title, an icon and
 * an intent or task. getView builds plain TextViews in code, sized in density-independent pixels,
 * and headings count as a separate view type and as disabled, so they can't be clicked.
 * Entry.select turns a chosen row into an action. entries starts empty, and the list is changed by
 * assigning a new one.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Collections;
import java.util.List;

/**
 * The entries of the navigation drawer: headings and items. An item opens its screen (intent) or
 * runs its task (login/logout, feedback) when selected; the drawer closes first.
 */
public class DrawerMenuAdapter extends BaseAdapter {
    /**
     * The types double as view-type ids, so they must stay within 0..getViewTypeCount()-1.
     */
    public static final int TYPE_HEADING = 0;
    public static final int TYPE_ITEM = 1;

    public final DrawerActivity activity;
    /**
     * The empty default is immutable, so adding to it throws; assign a new list instead.
     */
    public List<Entry> entries = Collections.emptyList();

    public DrawerMenuAdapter(DrawerActivity activity) {
        this.activity = activity;
    }

    /** An item that opens a screen. */
    public static Entry entry(int titleId, int iconId, Intent intent) {
        // An item made here has no task and no tracking name.
        return new Entry(TYPE_ITEM, titleId, iconId, intent, null, null);
    }

    /** A heading (not selectable). */
    public static Entry heading(int titleId) {
        return new Entry(TYPE_HEADING, titleId, 0, null, null, null);
    }

    /** One drawer row. */
    public static class Entry {
        public final int type;
        public final int titleId;
        public final int iconId;
        public final Intent intent;
        public final Runnable task;
        public final String trackingName;

        public Entry(int type, int titleId, int iconId, Intent intent, Runnable task, String trackingName) {
            this.type = type;
            this.titleId = titleId;
            this.iconId = iconId;
            this.intent = intent;
            this.task = task;
            this.trackingName = trackingName;
        }

        /**
         * Closes the drawer and runs the entry: its task, or its screen unless that screen is the
         * one already shown.
         */
        public void select(DrawerActivity activity, DrawerLayout drawerLayout) {
            if (type == TYPE_HEADING) {
                return;
            }
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            // Tracked under the entry's title text, not under trackingName.
            AnalyticsTracker.getInstance().trackEvent(null, activity.getString(titleId));
            if (task != null) {
                task.run();
            } else if (intent != null) {
                // Compares the intent's target class with the current activity, so choosing the
                // screen already shown only closes the drawer; an intent without a component
                // always starts.
                if (intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(activity.getClass().getName())) {
                    return;
                }
                // A copy is started, so the stored intent stays unchanged for later selections.
                activity.startActivity(new Intent(intent));
            }
        }
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Entry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type == TYPE_HEADING ? TYPE_HEADING : TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).type != TYPE_HEADING;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Entry entry = getItem(position);
        // A recycled view is reused only when it is a TextView; everything below is set again each
        // time because that view may have shown the other row type.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        float density = parent.getResources().getDisplayMetrics().density;
        // 16dp in pixels: at density 2.0 this is 32 px, so a heading gets 32 px top padding and an
        // item 16 px, both with 16 px at the bottom.
        int padding = Math.round(16 * density);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(padding, entry.type == TYPE_HEADING ? padding : padding / 2, padding, padding / 2);
        // Minimum height 40dp for headings and 48dp for items, e.g. 80 px and 96 px at density
        // 2.0.
        view.setMinHeight(Math.round((entry.type == TYPE_HEADING ? 40 : 48) * density));
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        view.setText(entry.titleId);
        if (entry.type == TYPE_HEADING) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            view.setTypeface(Typeface.DEFAULT_BOLD);
            // Clears any icon that a recycled item view still shows.
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            view.setTypeface(Typeface.DEFAULT);
            view.setCompoundDrawablesWithIntrinsicBounds(entry.iconId, 0, 0, 0);
            view.setCompoundDrawablePadding(padding);
        }
        return view;
    }
}
