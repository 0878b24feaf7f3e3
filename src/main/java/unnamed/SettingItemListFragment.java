/*
 * Base for screens that list the entries of one caller setting. createAdapter builds a merged
 * adapter: a SettingItemAdapter first, then a footer. When data arrives, setAdapterData turns it
 * into rows through the subclass's buildItems, sets the status and the rows, and switches the
 * footer between the empty text and nothing. The floating add button is fetched from the activity
 * in onViewCreated, hidden during loading and shown once rows are bound. Clicks on rows and on the
 * button are tracked and then passed to onItemSelected and onAddClicked.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.volley.Request;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.vodafone.android.app.rbt.R;

import java.util.List;

/**
 * List of setting items with a floating add button. The list merges an item adapter with a footer
 * that shows the empty text.
 */
public abstract class SettingItemListFragment extends BaseListFragment implements AdapterView.OnItemClickListener, View.OnClickListener, DataLoader.DataListener {
    /**
     * Icon resource for the floating button, passed to the activity when the view is created.
     */
    public final int fabIconId;
    /**
     * String resource shown in the footer when buildItems returns no rows.
     */
    public final int emptyTextResId;

    public SettingItemListFragment(int fabIconId, int emptyTextResId) {
        this.fabIconId = fabIconId;
        this.emptyTextResId = emptyTextResId;
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.listfragment_base_with_padding;
    }

    @Override
    public final Request<?> createRequest(String key) {
        return null;
    }

    public final CallerSettings.CallerSetting getDefaultItem() {
        return null;
    }

    @Override
    public ListAdapter createAdapter(Context context) {
        // Order matters: setAdapterData reads index 0 as the SettingItemAdapter and index 1 as the
        // HeaderAdapterItem footer.
        MergeAdapter.Builder builder = MergeAdapter.builder();
        SettingItemAdapter itemAdapter = new SettingItemAdapter(context);
        builder.adapters.add(itemAdapter);
        // Starts without a view; setAdapterData gives it the empty-text view later.
        HeaderAdapterItem footer = new HeaderAdapterItem(null, false);
        builder.adapters.add(footer);
        return builder.build();
    }

    @Override
    public final boolean shouldAddHeader() {
        return true;
    }

    @Override
    public final void startLoad() {
        // The add button stays hidden while loading; setAdapterData shows it again once data is
        // bound.
        if (fab != null) {
            fab.setVisibility(View.GONE);
        }
        DataLoader.load(this, loadCallback);
    }

    @Override
    public Object loadFromBundle(Bundle savedInstanceState) {
        return getDefaultItem();
    }

    @Override
    public void setAdapterData(Object dataObj, ListAdapter adapter) {
        // Both casts rely on the loaded object being a CallerSetting and on the adapter having
        // been built by createAdapter.
        CallerSettings.CallerSetting data = (CallerSettings.CallerSetting) dataObj;
        MergeAdapter mergeAdapter = (MergeAdapter) adapter;
        // The rows are built before anything on the adapter changes.
        List<SettingItem> items = buildItems(data);
        SettingItemAdapter itemAdapter = (SettingItemAdapter) mergeAdapter.getAdapterAt(0);
        // State is set before the items and the notify, so rows bind against the matching profile
        // state.
        itemAdapter.state = data.getState();
        itemAdapter.items = items;
        itemAdapter.notifyDataSetChanged();
        // The button is null while no view exists, for example between onDestroyView and the next
        // onViewCreated.
        if (fab != null) {
            fab.setVisibility(View.VISIBLE);
        }

        // Second adapter shows the "no settings" text while the list is empty
        HeaderAdapterItem footer = (HeaderAdapterItem) mergeAdapter.getAdapterAt(1);
        // With no items the footer shows emptyTextResId; with items the footer view is cleared, so
        // the text never sits below real rows.
        if (items.isEmpty()) {
            // A fresh view is inflated on every empty bind. listView is passed only to supply
            // layout parameters, since attach is false.
            TextView view = (TextView) LayoutInflater.from(this.requireContext())
                    .inflate(R.layout.settings_common_no_settings, this.listView, false);
            view.setText(this.emptyTextResId);
            // Notifying the footer makes the merged list redraw the footer row with the new text.
            if (footer.view != view) {
                footer.view = view;
                footer.notifyDataSetChanged();
            }
        } else {
            footer.setView(null);
        }
    }

    /**
     * Turns a CallerSetting into the rows to show. An empty list makes the footer show
     * emptyTextResId.
     */
    public abstract List<SettingItem> buildItems(CallerSettings.CallerSetting item);

    @Override
    public void onDataUpdated(Object dataObj) {
        CallerSettings.CallerSetting data = (CallerSettings.CallerSetting) dataObj;
        // Unchanged data is ignored, so repeated updates do not reset state or redraw.
        if (!isSameData(data)) {
            // The old state is reset before the new data replaces the old, and updateView(true)
            // then redraws from the new data.
            resetState();
            this.data = data;
            updateView(true);
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        // Positions here belong to the merged adapter, so they include the header and footer rows.
        Object obj = adapterView.getItemAtPosition(pos);

        // Header and footer rows are not SettingItems, so clicks on them are neither tracked nor
        // forwarded.
        if (obj instanceof SettingItem) {
            SettingItem item = (SettingItem) obj;
            // The event is tracked before the subclass callback, so a selection is counted even
            // when onItemSelected navigates away.
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_select_event);
            onItemSelected(item);
        }
    }

    public abstract void onItemSelected(SettingItem item);

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        // The id check ignores clicks from any other view this listener may be attached to.
        if (id == R.id.floating_action_button) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_add_event);
            onAddClicked();
        }
    }

    public abstract void onAddClicked();

    /**
     * Set in onViewCreated and cleared in onDestroyView; every use of it checks for null first.
     */
    public FloatingActionButton fab;

    /** The profile listener that {@link DataLoader} registered for this list. */
    public ProfileManager.ProfileListener profileListener;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapterDataArrivalTime = 0L;
    }

    @Override
    public final void onDestroyView() {
        // The button belongs to the destroyed view. Clearing it makes the null checks in startLoad
        // and setAdapterData skip it until the next onViewCreated.
        fab = null;
        super.onDestroyView();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DrawerActivity activity = (DrawerActivity) this.requireActivity();
        // setupFloatingActionButton receives the icon and this fragment, whose onClick handles the
        // add action.
        fab = activity.setupFloatingActionButton(fabIconId, this);
        // Hidden until the first data arrives.
        fab.setVisibility(View.GONE);
    }
}
