/*
 * List screen that loads a ShopDetails protobuf from its URL argument through BaseListFragment and
 * puts its tones into a ToneAdapter. The loaded data survives recreation as serialized bytes. Taps
 * either return the tone id to the caller during the tutorial step or open the tone details with
 * logging extras. The page name comes from the arguments or is built from the artist name.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Request;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.ShowToneActivity;
import com.google.protobuf.InvalidProtocolBufferException;
import com.vodafone.android.app.rbt.R;

/**
 * Plain list of the tones behind one content URL: a shop in list mode (ShopSwipeTabActivity) or
 * the tones of one artist (ArtistToneListActivity).
 *
 * Arguments: "URL" (required, answers a ShopDetails), and optionally "itemLayoutId" (row layout,
 * default listitem_common_tone), "emptyTextId" (shown when the list is empty), "shopId",
 * "shopTitle" and "pageName" (shop tab) or "artistName" (artist list).
 *
 * Tapping a tone opens its details. In the tutorial step the tapped tone is instead handed back to
 * the calling activity as a TONE_SELECTED result, as the tile grid does.
 */
public class ToneListFragment extends BaseListFragment<Models.ShopDetails, ToneAdapter>
        implements AdapterView.OnItemClickListener {

    public static final String STATE_TONES = "tone.list";

    @Override
    public Request<?> createRequest(String url) {
        // loadCallback serves as both the success and the error listener of the request.
        return new AuthenticatedProtobufRequest<Models.ShopDetails>(Request.Method.GET, url, Models.ShopDetails.parser(),
                loadCallback, loadCallback);
    }

    @Override
    public ToneAdapter createAdapter(Context context) {
        int itemLayoutId = getArguments().getInt("itemLayoutId", R.layout.listitem_common_tone);
        // The adapter gets no delegate, so any row buttons in the chosen layout are hidden.
        return new ToneAdapter(context, itemLayoutId);
    }

    @Override
    public void setAdapterData(Models.ShopDetails shopDetails, ToneAdapter adapter) {
        // The tones list is handed to the adapter as it is; notifyDataSetChanged makes the list
        // redraw with it.
        adapter.tones = shopDetails.tones;
        adapter.notifyDataSetChanged();
    }

    @Override
    public Models.ShopDetails restoreData(Bundle state) {
        byte[] bytes = state.getByteArray(STATE_TONES);
        // A state without saved bytes gives null, as when nothing had loaded before the save.
        if (bytes == null) {
            return null;
        }
        try {
            return Models.ShopDetails.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            // The bytes were written by onSaveInstanceState, so they always parse.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (data != null) {
            // The whole ShopDetails message is stored, not just its tones, and only once something
            // has loaded.
            outState.putByteArray(STATE_TONES, data.toByteArray());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Positions whose item is not a Tone are ignored.
        if (!(item instanceof Models.Tone)) {
            return;
        }
        Models.Tone tone = (Models.Tone) item;
        Activity activity = requireActivity();
        // In the tutorial the activity finishes with RESULT_OK and the tone id under
        // "selectedTone", and no tracking event is sent.
        if (RbtPlusApplication.instance.subscribeStep == RbtPlusApplication.SubscribeStep.TUTORIAL) {
            // As in the tile grid: the pick goes back to the caller, which finishes the flow.
            Intent result = new Intent("com.altarel.mobile.android.rbtplus.TONE_SELECTED");
            result.putExtra("selectedTone", tone.getId());
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
            return;
        }
        AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_select_tone_event, tone.getName());
        Intent intent = ShowToneActivity.createIntent(activity, tone, getPageName());
        String artistName = getArguments().getString("artistName");
        // An artist list logs the tap as search content with the artist name; a shop list logs it
        // as shop content with its shopId.
        if (artistName != null) {
            Logger.addExtras(intent, true, activity, ContentType.SEARCH, artistName);
        } else {
            Logger.addExtras(intent, true, activity, ContentType.SHOP, getArguments().getString("shopId"));
        }
        activity.startActivity(intent);
    }

    @Override
    public String getPageName() {
        String pageName = getArguments().getString("pageName");
        if (pageName != null) {
            return pageName;
        }
        // Without a pageName argument, the name is formatted from the artistName argument.
        return getString(R.string.tracker_artist_tone_list_page, getArguments().getString("artistName"));
    }
}
