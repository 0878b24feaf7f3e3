/*
 * Lets the user pick one or more tones for shuffle playback and returns the choice to the calling
 * activity. selectedIds is the shared selection: it is restored from saved state or arguments in
 * onCreate, given to the ToneOptionsAdapter built in createAdapter, pruned when tones load,
 * changed by item clicks and saved in onSaveInstanceState. Each change ends in updateSubmitButton,
 * whose label reflects the count. The submit button is found on the activity in onViewCreated, so
 * updateSubmitButton needs onViewCreated to have run.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SelectShuffleTonesFragment extends ToneSelectFragment {
    public Button submitButton;
    /**
     * Replaced by the restored list in onCreate and by the adapter's list after each click.
     */
    public List<String> selectedIds = new ArrayList<>();
    public ToneOptionsAdapter toneAdapter;

    @Override
    public void onTonesLoaded(List<Models.Tone> list) {
        // Drops ids that are no longer among the loaded tones, so an outdated saved selection
        // cannot be submitted.
        Iterator<String> it = this.selectedIds.iterator();
        while (it.hasNext()) {
            if (ProfileUtils.findTone(list, it.next()) == null) {
                it.remove();
            }
        }
        updateSubmitButton();
    }

    @Override
    public MergeAdapter createAdapter(Context context) {
        MergeAdapter.Builder builder = MergeAdapter.builder();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each header is inflated against the list for its layout params but not attached; the
        // merge adapter shows it as a row.
        View heading = inflater.inflate(R.layout.list_common_page_heading_small, this.listView, false);
        ((TextView) heading.findViewById(R.id.page_heading)).setText(getText(R.string.settings_select_shuffle_tones_heading));
        builder.adapters.add(new HeaderAdapterItem(heading, false));
        View purchasedHeading = inflater.inflate(R.layout.listitem_type_heading, this.listView, false);
        ((TextView) purchasedHeading.findViewById(R.id.txt_search_heading)).setText(R.string.library_purchased_tracks_title);
        builder.adapters.add(new HeaderAdapterItem(purchasedHeading, false));
        ToneOptionsAdapter toneOptionsAdapter = new ToneOptionsAdapter(context, this.selectedIds);
        this.toneAdapter = toneOptionsAdapter;
        builder.adapters.add(toneOptionsAdapter);
        return builder.build();
    }

    public final void updateSubmitButton() {
        String label;
        // Example: with no selection the label is settings_shuffle_button; one id equal to the
        // default vcode gives the default-selected label; one other id or three ids give the
        // plural label with count 1 or 3.
        if (!this.selectedIds.isEmpty()) {
            int size = this.selectedIds.size();
            if (size == 1) {
                String selectedId = this.selectedIds.get(0);
                if (RemoteConfig.defaultVcode.getValue().equals(selectedId)) {
                    label = getString(R.string.settings_shuffle_default_selected_button);
                } else {
                    label = getResources().getQuantityString(R.plurals.settings_shuffle_selected_button, size, Integer.valueOf(size));
                }
            } else {
                label = getResources().getQuantityString(R.plurals.settings_shuffle_selected_button, size, Integer.valueOf(size));
            }
        } else {
            label = getString(R.string.settings_shuffle_button);
        }
        this.submitButton.setText(label);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.btn_submit) {
            super.onClick(view);
            return;
        }
        List<String> list = this.selectedIds;
        // With nothing selected the click does nothing and the activity stays open.
        if (list != null && !list.isEmpty()) {
            String join;
            // Several ids are sorted before joining, so the same selection always yields the same
            // string; ids b and a become a;b.
            if (this.selectedIds.size() > 1) {
                Collections.sort(this.selectedIds);
                join = TextUtils.join(";", this.selectedIds);
            } else {
                join = this.selectedIds.get(0);
            }
            Intent intent = new Intent();
            intent.putExtra("selectedTone", join);
            intent.setAction("com.altarel.mobile.android.rbtplus.TONE_SELECTED");
            Activity activity = requireActivity();
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Saved state takes priority over arguments; on a first creation the arguments must be
        // non-null.
        List<String> stringArrayList = bundle != null ? bundle.getStringArrayList("selectedRbtIds") : getArguments().getStringArrayList("selectedRbtIds");
        // An empty or missing list keeps the initial empty selection.
        if (stringArrayList != null && !stringArrayList.isEmpty()) {
            this.selectedIds = stringArrayList;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        Object itemAtPosition = adapterView.getItemAtPosition(i);
        // Clicks on the header rows do nothing; only tone items toggle the selection.
        if (itemAtPosition instanceof Models.Tone) {
            ToneOptionsAdapter adapter = this.toneAdapter;
            String id = ((Models.Tone) itemAtPosition).getId();
            // Clicking a tone that is already selected deselects it.
            if (adapter.selectedIds.contains(id)) {
                adapter.selectedIds.remove(id);
                adapter.notifyDataSetChanged();
            } else {
                // The default tone cannot be combined with other tones
                if (adapter.reservedId.equals(id)) {
                    // Choosing the reserved id clears every other choice, and choosing another
                    // tone drops the reserved id if present.
                    adapter.selectedIds.clear();
                } else if (adapter.isSelectedId(adapter.reservedId)) {
                    adapter.selectedIds.remove(adapter.reservedId);
                }
                // At maxCount the new id is not added: with maxCount 3 and three ids, a fourth
                // click changes nothing.
                if (adapter.selectedIds.size() != adapter.maxCount) {
                    adapter.selectedIds.add(id);
                }
                adapter.notifyDataSetChanged();
            }
            // The fragment adopts the adapter's list, so saving and submitting use what the
            // adapter shows.
            this.selectedIds = adapter.selectedIds;
            updateSubmitButton();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        List<String> list = this.selectedIds;
        // Nothing is saved for an empty selection, and onCreate then falls back to the arguments.
        if (list != null && !list.isEmpty()) {
            // A new ArrayList is built because putStringArrayList takes an ArrayList and
            // selectedIds is typed as a List.
            bundle.putStringArrayList("selectedRbtIds", new ArrayList<>(this.selectedIds));
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The submit button is looked up in the activity's views, not in this fragment's view.
        Button button = ActivityViews.getView(requireActivity(), R.id.btn_submit);
        this.submitButton = button;
        button.setOnClickListener(this);
        updateSubmitButton();
    }
}
