/*
 * Lists user-made and predefined tones in sections and offers a record button that opens the voice
 * recorder. startLoad starts two loads at once: a tone-list request whose result becomes
 * secondaryItem, and a profile load whose ugcList becomes primaryItem. Only when both have arrived
 * does dispatchSelectionIfReady pass them to setData as [primary, secondary]. setAdapterData then
 * fills the user-made section from the first and the predefined section from the second, finding
 * them by position in the merge adapter built by buildSections. A recording result with request
 * code 1 and RESULT_OK goes to the subclass through handleRecordingResult.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.VoiceRecorderActivity;
import com.android.volley.Request;
import com.android.volley.Response;
import com.vodafone.android.app.rbt.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class VoiceRecordListFragment extends SerializedListFragment<Models.ShopDetails, Models.ShopDetails.ToneListBuilder, MergeAdapter> implements View.OnClickListener {
    /**
     * Null until the profile load returns a valid setting; startLoad resets it on each load.
     */
    public Models.ShopDetails primaryItem;
    public Models.ShopDetails secondaryItem;
    /**
     * Null when the app is subscribing or the view is destroyed; each use checks for null first.
     */
    public FloatingActionButton recordButton;

    public abstract void handleRecordingResult(Intent intent);

    public VoiceRecordListFragment() {
        super(Models.ShopDetails.getDefaultInstance());
    }

    /**
     * Both response callbacks call this, so whichever response arrives second triggers setData, in
     * either arrival order.
     */
    public static void dispatchSelectionIfReady(VoiceRecordListFragment fragment) {
        Models.ShopDetails primaryItem = fragment.primaryItem;
        Models.ShopDetails secondaryItem = fragment.secondaryItem;
        if (primaryItem != null && secondaryItem != null) {
            fragment.setData(Arrays.asList(primaryItem, secondaryItem));
        }
    }

    @Override
    public void startLoad() {
        // Clearing both items first makes a reload wait for two fresh responses instead of pairing
        // a new one with a stale one.
        this.primaryItem = null;
        this.secondaryItem = null;
        if (recordButton != null) {
            recordButton.setVisibility(View.GONE);
        }

        // One LoadCallbacks.Callback instance is shared by the tone request and the profile load.
        LoadCallbacks.Callback callback = new LoadCallbacks.Callback(this);
        String url = getArguments().getString("URL");

        AuthenticatedProtobufRequest request = new AuthenticatedProtobufRequest<>(Request.Method.GET, url, Models.ShopDetails.getDefaultInstance(), callback,
                new SecondaryItemCallback());

        RbtPlusApplication.instance.enqueueRequest(request);
        ProfileUtils.loadProfile(new PrimaryItemCallback(), callback);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.listfragment_base_with_padding;
    }

    @Override
    public CharSequence getEmptyText() {
        return this.getText(R.string.lbl_common_no_tones_available);
    }

    @Override
    public Request<?> createRequest(String url) {
        // Returns null; data loads through startLoad instead.
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only a non-subscribing user gets a record button, hidden until the profile arrives.
        // Otherwise the activity's floating action button is hidden and recordButton stays null.
        if (!RbtPlusApplication.instance.isSubscribing()) {
            DrawerActivity activity = (DrawerActivity) requireActivity();
            recordButton = activity.setupFloatingActionButton(R.drawable.ic_fab_record_pm, this);

            recordButton.setVisibility(View.GONE);
        } else {
            View fab = requireActivity().findViewById(R.id.floating_action_button);
            if (fab != null) {
                fab.setVisibility(View.GONE);
            }

            this.recordButton = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared so a late profile response does not touch a button whose view is gone.
        this.recordButton = null;
        super.onDestroyView();
    }

    public final void addHeading(MergeAdapter.Builder builder, LayoutInflater inflater, int headingStringId) {
        // The first heading uses a layout without top margin; later headings get one to space the
        // sections.
        boolean hasPreviousItems = builder.adapters.size() != 0;

        int layoutId = hasPreviousItems
                ? R.layout.listitem_common_heading_short_topmargin
                : R.layout.listitem_common_heading_short;

        View rootView = inflater.inflate(layoutId, this.listView, false);

        TextView headingView = rootView.findViewById(R.id.text_list_heading);
        headingView.setText(headingStringId);

        HeaderAdapterItem item = new HeaderAdapterItem(rootView, false);
        builder.adapters.add(item);
    }

    /**
     * Child adapter order is the optional no-IGT heading and list, then the user-made heading and
     * list, then the predefined heading and list, which gives 4 or 6 children. setAdapterData
     * depends on these positions.
     */
    public MergeAdapter buildSections(Context context,
                                      boolean shouldAddNoIgtSection,
                                      int ugcType,
                                      ButtonClickDelegate<Models.Tone> ugcCallback,
                                      int igtType,
                                      ButtonClickDelegate<Models.Tone> igtCallback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        MergeAdapter.Builder builder = MergeAdapter.builder();

        if (shouldAddNoIgtSection) {
            this.addHeading(builder, inflater, R.string.igt_library_no_igt_title);
            ToneAdapter noIgtAdapter = new ToneAdapter(context, igtType, null);
            builder.adapters.add(noIgtAdapter);
        }

        this.addHeading(builder, inflater, R.string.igt_library_ugc_title);
        ToneAdapter ugcAdapter = new ToneAdapter(context, ugcType, ugcCallback);
        builder.adapters.add(ugcAdapter);

        this.addHeading(builder, inflater, R.string.igt_library_predefined_title);
        ToneAdapter predefinedAdapter = new ToneAdapter(context, igtType, null);
        builder.adapters.add(predefinedAdapter);

        return builder.build();
    }

    public final void startVoiceRecording() {
        Activity activity = this.requireActivity();
        CharSequence title = activity.getIntent().getCharSequenceExtra("title");
        if (title == null) {
            title = this.getText(R.string.actionbar_create_ugc_title);
        }

        Intent targetIntent = VoiceRecorderActivity.createIntent(activity, RecordingType.NORMAL, title);
        // Request code 1 is what onActivityResult matches to route the result to
        // handleRecordingResult.
        this.startActivityForResult(targetIntent, 1);
    }

    @Override
    public void setAdapterData(List<Models.ShopDetails> data, MergeAdapter adapter) {
        // Without the no-IGT section the children are heading 0, user-made 1, heading 2,
        // predefined 3, so offsets 1 and 3. With it, the two tone lists sit at 3 and 5.
        int offset = 1;
        // More than 4 children means buildSections added the no-IGT section.
        if (adapter.adapters.size() > 4) {
            ToneAdapter noIgtAdapter = (ToneAdapter) adapter.getAdapterAt(offset);

            // An empty no-IGT list gets one placeholder tone carrying the no-IGT title, with its
            // other text fields set to empty strings.
            if (noIgtAdapter.isEmpty()) {
                Models.Tone.Builder builder = Models.Tone.newBuilder();

                builder.setTitle(getString(R.string.igt_library_no_igt_item));
                builder.setSubtitle("");
                builder.setImageUrl("");
                builder.setDescription("");
                builder.setAuthor("");

                noIgtAdapter.tones = Collections.singletonList(builder.build());
                noIgtAdapter.notifyDataSetChanged();
            }

            // Skip the "no IGT" section and the heading after it.
            offset = 3;
        }

        ToneAdapter ugcAdapter = (ToneAdapter) adapter.getAdapterAt(offset);
        // data must hold at least two entries, in the [primary, secondary] order that
        // dispatchSelectionIfReady gives setData.
        ugcAdapter.tones = data.get(0).tones;
        ugcAdapter.notifyDataSetChanged();

        offset += 2;

        ToneAdapter predefinedAdapter = (ToneAdapter) adapter.getAdapterAt(offset);
        predefinedAdapter.tones = data.get(1).tones;
        predefinedAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results from the recorder reach the subclass; any other result code is
        // ignored.
        if (requestCode == 1) {
            // Other results are dropped.
            if (resultCode == Activity.RESULT_OK) {
                this.handleRecordingResult(data);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.floating_action_button) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_record_event);
            this.startVoiceRecording();
        }

    }

    public final class PrimaryItemCallback implements Response.Listener {

        @Override
        public void onResponse(Object result) {
            CallerSettings.CallerSetting response = (CallerSettings.CallerSetting) result;
            // An invalid result leaves primaryItem null and the button hidden, so this load never
            // fills the list.
            if (!VoiceRecordListFragment.this.isInvalidResult(response)) {
                VoiceRecordListFragment.this.primaryItem = response.ugcList;
                if (VoiceRecordListFragment.this.recordButton != null) {
                    VoiceRecordListFragment.this.recordButton.setVisibility(View.VISIBLE);
                }

                VoiceRecordListFragment.dispatchSelectionIfReady(VoiceRecordListFragment.this);
            }

        }
    }

    public final class SecondaryItemCallback implements Response.Listener {
        @Override
        public void onResponse(Object result) {
            // This response is stored without any validity check, unlike the profile response.
            VoiceRecordListFragment.this.secondaryItem = (Models.ShopDetails) result;
            VoiceRecordListFragment.dispatchSelectionIfReady(VoiceRecordListFragment.this);
        }
    }
}
