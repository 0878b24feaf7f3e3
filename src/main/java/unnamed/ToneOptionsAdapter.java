/*
 * Adapts a list of tones for picking up to maxCount of them, drawing each row in one of three
 * layouts. Rows whose rbtId is in selectedIds use the selected layout, rows that can no longer be
 * picked use the disabled layout and report themselves disabled, and the rest use the default
 * layout. The adapter keeps the caller's selectedIds list itself, so later changes to it show
 * after the list redraws.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.vodafone.android.app.rbt.R;

import java.util.List;

public class ToneOptionsAdapter extends BaseListAdapter<Models.Tone> {

    // constants for getViewTypeCount - not IDs
    private static final int TYPE_DEFAULT = 0, TYPE_SELECTED = 1, TYPE_DISABLED = 2;

    /**
     * Read once from remote config at construction.
     */
    public final int maxCount;

    /**
     * Remote-config ID that stays pickable even when the limit is reached.
     */
    public final String reservedId;

    public final List<String> selectedIds;

    public ToneOptionsAdapter(Context context, List<String> selectedIds) {
        super(context);
        this.selectedIds = selectedIds;
        this.maxCount = RemoteConfig.maxPlaylistSize.get();
        this.reservedId = RemoteConfig.defaultVcode.get();
    }

    @Override
    public int getLayoutRes(int viewType) {
        switch (viewType) {
            case TYPE_SELECTED: {
                return R.layout.listitem_common_tone_selected;
            }
            case TYPE_DISABLED: {
                return R.layout.listitem_common_tone_disabled;
            }
            default:
            case TYPE_DEFAULT: {
                return R.layout.listitem_common_tone;
            }
        }
    }

    @Override
    public ItemViewHolder<Models.Tone> createViewHolder(View convertView, int viewType) {
        return new ToneDetailsView(convertView, null);
    }

    /**
     * A row can be picked if it is the reserved ID, the limit is not reached, or it is already
     * selected. With maxCount 5 and 5 selected, only those 5 and the reserved ID stay enabled.
     */
    public final boolean isEnabledId(String id) {
        return reservedId.equals(id) || selectedIds.size() < maxCount || selectedIds.contains(id);
    }

    public final boolean isSelectedId(String id) {
        return selectedIds.contains(id);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        String id = getItem(position).getRbtId();
        return isEnabledId(id);
    }

    @Override
    public int getItemViewType(int position) {
        String id = getItem(position).getRbtId();
        // Selection is checked first, so a selected row never uses the disabled layout.
        if (isSelectedId(id)) {
            return TYPE_SELECTED;
        } else if (!isEnabledId(id)) {
            return TYPE_DISABLED;
        } else {
            return TYPE_DEFAULT;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three TYPE constants returned by getItemViewType.
        return 3;
    }
}
