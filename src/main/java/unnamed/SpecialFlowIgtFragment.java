/*
 * Reuses IgtSettingsFragment's greeting picker with a transparent row layout and a special-flow
 * screen layout. It adds a heading from remote config above the list and wires the activity's skip
 * button to end the flow.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vodafone.android.app.rbt.R;

/**
 * Greeting picker of the special "select greeting" flow: the same picker as
 * {@link IgtSettingsFragment}, over the special greeting shop, drawn transparently on the flow's
 * background image with the flow's title and description as a heading.
 */
public class SpecialFlowIgtFragment extends IgtSettingsFragment {

    @Override
    public int getGreetingLayoutId() {
        // Greeting rows are drawn without an opaque background, so the flow's image shows through.
        return R.layout.listitem_common_tone_transparent;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.listfragment_base_special_flow;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // listView is passed only to supply layout parameters. The heading is added with null data
        // and isSelectable false, so it cannot be picked.
        View headerView = LayoutInflater.from(view.getContext()).inflate(R.layout.listitem_special_flow_heading,
                listView, false);
        ((TextView) headerView.findViewById(R.id.text_list_heading)).setText(
                RemoteConfig.specialFlowIgtPageTitle.getValue());
        ((TextView) headerView.findViewById(R.id.text_list_sub_heading)).setText(
                RemoteConfig.specialFlowIgtPageDescription.getValue());
        ((ListView) listView).addHeaderView(headerView, null, false);

        // The flow's skip button goes on without a greeting, as the "no greeting" entry does.
        View skip = requireActivity().findViewById(R.id.btn_skip);
        // The skip button lives in the activity layout; a host without it gets no listener.
        if (skip != null) {
            skip.setOnClickListener(v -> {
                Activity activity = requireActivity();
                // Same action as a completed selection but without a selectedTone extra, so the
                // flow ends with no greeting returned.
                activity.setResult(Activity.RESULT_OK, new Intent("com.altarel.mobile.android.rbtplus.TONE_SELECTED"));
                activity.finish();
            });
        }
    }

    @Override
    public String getPageName() {
        // Name under which this page is tracked.
        return getString(R.string.tracker_special_flow_igt_page);
    }
}
