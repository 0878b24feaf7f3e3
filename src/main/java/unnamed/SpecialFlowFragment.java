/*
 * Lists the special RBT shop's tones under a heading whose title and description come from remote
 * config. Loading first fetches playback state, then sends an authenticated GET for ShopDetails,
 * and the reply goes to the list's load callback. bindItem puts the shop's tones into the
 * ToneAdapter. Tapping a tone queues it in PlaybackState, clears any replacement request for its
 * id, and opens the subscribe screen for the current playback state.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.SubscribeActivity;
import com.vodafone.android.app.rbt.R;

public class SpecialFlowFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    public SpecialFlowFragment() {
        // The default ShopDetails instance gives the base class the message type to parse, which
        // createRequest casts back.
        super(Models.ShopDetails.getDefaultInstance());
    }

    /**
     * GET of the special RBT shop; the reply (ShopDetails) goes to the list's load callback.
     */
    @Override
    public Request<?> createRequest(String url) {
        return new AuthenticatedProtobufRequest<>(Request.Method.GET, url, (Models.ShopDetails) messageType, loadCallback, loadCallback);
    }

    @Override
    public ListAdapter createAdapter(Context context) {
        return new ToneAdapter(context, R.layout.listitem_common_tone_transparent);
    }

    @Override
    public void startLoad() {
        // The shop request is sent only after the playback state has been fetched. The callback
        // does not use the fetched state. A failed fetch is shown like a failed shop load (error
        // view with retry).
        PlaybackState.fetchState(state -> loadAndPublish(this), loadCallback);
    }

    /**
     * Builds the request from the fragment's own URL and puts it on the application-wide request
     * queue.
     */
    public static void loadAndPublish(SpecialFlowFragment specialFlowFragment) {
        Request<?> request = specialFlowFragment.createRequest(
                specialFlowFragment.getUrl());
        RbtPlusApplication.instance.enqueueRequest(request);
    }

    @Override
    public void bindItem(Object item, ListAdapter adapterObj) {
        Models.ShopDetails details = (Models.ShopDetails) item;
        ToneAdapter uiAdapter = (ToneAdapter) adapterObj;
        // The adapter takes the shop's tone list as it is, and notifyDataSetChanged redraws the
        // rows.
        uiAdapter.items = details.tones;
        uiAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getItemAtPosition(position);
        // getItemAtPosition already accounts for the header row, so the header and any other
        // non-Tone item are ignored here.
        if (obj instanceof Models.Tone) {
            Models.Tone tone = (Models.Tone) obj;

            PlaybackState.queueTrack(tone);
            PlaybackState.replaceRequest(tone.getId(), null);

            BaseActivity activity = getHostActivity();
            Intent intent = SubscribeActivity.createIntent(activity, PlaybackState.currentState, "");
            Logger.addExtras(intent, true, activity, null, null);
            startActivity(intent);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LayoutInflater layoutInflater = getLayoutInflater();
        // noinspection ConstantConditions
        View headerView = layoutInflater.inflate(R.layout.listitem_special_flow_heading,
                listView, false);
        ((TextView) headerView.findViewById(R.id.text_list_heading)).setText(
                RemoteConfig.specialFlowRbtPageTitle.getValue());
        ((TextView) headerView.findViewById(R.id.text_list_sub_heading)).setText(
                RemoteConfig.specialFlowRbtPageDescription.getValue());
        ((ListView) listView).addHeaderView(headerView, null, false);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.listfragment_base_special_flow;
    }

    @Override
    public final String getPageName() {
        return getString(R.string.tracker_select_rbt_intro_flow_page);
    }
}
