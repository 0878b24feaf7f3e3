/*
 * Shows the background-noise tones of a remote shop as flip tiles and hands the chosen one back to
 * the calling screen. The first view is bound to an empty list while loadNoises fetches the shop.
 * NoiseShopCallback passes the response to showNoises, which stores the converted list in noises
 * and rebinds the tiles if a view exists. The noises list and the loading flag outlive the view,
 * so a recreated view is bound straight from the stored list and no second fetch starts. An apply
 * click goes from NoiseViewHolder to onButtonClick, which sets the activity result and finishes
 * the activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageView;
import com.altarel.mobile.android.rbtplus.ui.widget.FlipItem;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The "background sounds" tab of the filter screen: the tones of the noise shop
 * ({@code backgroundNoise.shopId}) as flip tiles, each with its picture in front and its name and
 * an apply button behind. Applying one ends the screen with the noise as the "backgroundNoise"
 * extra; the create screen then mixes it under the recording.
 */
public class BackgroundNoiseFragment extends BaseFragment implements ButtonClickDelegate<BackgroundNoise> {
    /**
     * Rebuilt by every bindTiles call and set to null in onDestroyView, so a non-null value means
     * the tiles of a live view are bound.
     */
    public FlipItemGroup<BackgroundNoise> adapter;
    /**
     * Cleared in onDestroyView, so each new view lifetime inflates and binds its own layout.
     */
    public View rootView = null;
    /** The loaded noises, or null while the shop is loading. */
    public List<BackgroundNoise> noises;
    /** True while the noise shop is being fetched. */
    public boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_apply_audio_filter, container, false);
            // Binds whatever is known now: the stored noises if the shop already arrived, else an
            // empty list. The fetch starts only when nothing is stored and none is running, so
            // recreating the view during a load sends no second request.
            bindTiles(noises != null ? noises : Collections.<BackgroundNoise>emptyList());
            if (noises == null && !loading) {
                loadNoises();
            }
        }
        return rootView;
    }

    /**
     * Fetches the noise shop; the tiles are filled when it arrives.
     */
    public final void loadNoises() {
        // Set before the request goes out, so an onCreateView that runs before the answer does not
        // start another one; both callback paths clear it again.
        loading = true;
        final String shopId = RemoteConfig.backgroundNoiseShopId.get();
        final NoiseShopCallback callback = new NoiseShopCallback();
        // The listener is wrapped with this fragment's lifecycle runner, so the response and the
        // error are handled through it rather than directly on Volley's delivery.
        final CallbackWrapper<Models.ShopDetails> wrapper = new CallbackWrapper<>(executor, callback, callback);
        final AuthenticatedProtobufRequest<Models.ShopDetails> request = new AuthenticatedProtobufRequest<>(
                Request.Method.GET, ApiUrls.shopUrl(shopId), Models.ShopDetails.parser(), wrapper, wrapper);
        RbtPlusApplication.instance.enqueueRequest(request);
    }

    /**
     * Shows the noises of the shop.
     */
    public final void showNoises(Models.ShopDetails shop) {
        // Each Tone becomes one BackgroundNoise, in shop order; an empty shop yields an empty
        // list.
        final List<BackgroundNoise> loaded = new ArrayList<>(shop.getItemsCount());
        for (Models.Tone tone : shop.getItems()) {
            loaded.add(BackgroundNoise.fromTone(tone));
        }
        noises = loaded;
        // Without a view the adapter is null, and the list is only stored; the next onCreateView
        // binds it.
        if (adapter != null) {
            bindTiles(loaded);
        }
    }

    /**
     * Binds the noises to the tiles. The layout holds the voice-effect tab's tiles; a larger shop
     * gets more tiles like the first one, so every noise is shown.
     */
    public final void bindTiles(List<BackgroundNoise> values) {
        final ViewGroup tilesContainer = rootView.findViewById(R.id.tiles_container);
        // The first tile's layout params are the template for added tiles, so the container must
        // already hold at least one child. Each added tile gets its own copy of them.
        final GridLayout.LayoutParams params = (GridLayout.LayoutParams) tilesContainer.getChildAt(0).getLayoutParams();
        // Tiles are added until there is one per noise and are never removed. If the container
        // held four tiles and the shop had six noises, two are added; with three noises none are.
        while (tilesContainer.getChildCount() < values.size()) {
            tilesContainer.addView(new FlipItem<BackgroundNoise>(tilesContainer.getContext(), null), new GridLayout.LayoutParams(params));
        }
        // A new group replaces the previous one on every bind, with this fragment as the button
        // delegate so apply clicks come back to onButtonClick.
        adapter = new FlipItemGroup<>(tilesContainer, false, true, new NoiseBinder(), this);
        adapter.setItems(values);
    }

    @Override
    public void onButtonClick(int id, BackgroundNoise noise) {
        // Only the apply button of a bound tile counts; a click before a noise is bound carries
        // null and is ignored.
        if (id == R.id.btn_apply && noise != null) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_apply_filter_selected_event, noise.name);
            final Intent intent = new Intent();
            // The chosen noise travels under the key backgroundNoise; RESULT_OK and finish hand it
            // to the activity that started this screen.
            intent.putExtra("backgroundNoise", noise);
            final Activity activity = requireActivity();
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // The bound items and the group go with the view, but the noises list is kept for the
            // next view.
            adapter.items.clear();
            adapter = null;
        }
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public Map<String, Object> getTrackerParams() {
        return Collections.singletonMap("vf.FilterType", "noise");
    }

    @Override
    public String getPageName() {
        return getString(R.string.tracker_apply_audio_filter_page);
    }

    /** Receives the noise shop. */
    public final class NoiseShopCallback implements Response.Listener<Models.ShopDetails>, Response.ErrorListener {
        @Override
        public void onResponse(Models.ShopDetails shop) {
            // loading is cleared before the tiles are shown, on success as on failure.
            loading = false;
            showNoises(shop);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            loading = false;
            // After a failure the list stays null and loading is false, so the next onCreateView
            // starts a new fetch.
            Logger.logException(error);
            PopupDialogFragment.showErrorDialog(requireFragmentManager());
        }
    }

    /**
     * Binds a noise to a tile: its picture in front, its name and the apply button behind.
     */
    public static final class NoiseBinder implements FlipItem.ViewDelegate<BackgroundNoise> {
        @Override
        public int getLayoutResId() {
            // The layout of the tile's back side, which holds the title and apply button that
            // NoiseViewHolder looks up.
            return R.layout.flipped_side_audio_filter;
        }

        @Override
        public ItemViewHolder<BackgroundNoise> createViewHolder(View layoutView, ButtonClickDelegate<BackgroundNoise> delegate) {
            return new NoiseViewHolder(layoutView, delegate);
        }

        @Override
        public void onItemClicked(Context context, BackgroundNoise noise) {
            // A tap only tracks the flip, with the noise name.
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_apply_filter_tile_flipped_event, noise.name);
        }

        @Override
        public void bindItem(FlipItem.FlipItemHost itemHost, BackgroundNoise noise) {
            // Assumes the host is a FlipItemHostImpl. The picture goes on the tile's front image
            // and is loaded from the noise's image template through the app's shared image loader.
            final BetterNetworkImageView image = ((FlipItem.FlipItemHostImpl) itemHost).flipItem.frontImage;
            image.setImageUrl(ApiUrls.imageTemplateUrl(noise.imageTemplate), RbtPlusApplication.instance.getImageLoader());
        }
    }

    /**
     * Back side of a noise tile.
     */
    public static final class NoiseViewHolder implements ItemViewHolder<BackgroundNoise>, View.OnClickListener {
        public final TextView title;
        public final View applyButton;
        public final ButtonClickDelegate<BackgroundNoise> delegate;
        public BackgroundNoise noise;

        public NoiseViewHolder(View view, ButtonClickDelegate<BackgroundNoise> delegate) {
            this.title = view.findViewById(R.id.title);
            this.applyButton = view.findViewById(R.id.btn_apply);
            this.delegate = delegate;
            // One listener per holder; onClick reports the clicked view's id so the delegate can
            // tell which button fired.
            applyButton.setOnClickListener(this);
        }

        @Override
        public void bind(BackgroundNoise item, int position) {
            // Kept so a later click reports the noise shown now; a null item blanks the title and
            // makes apply clicks carry null.
            noise = item;
            title.setText(item != null ? item.name : null);
        }

        @Override
        public void onClick(View v) {
            if (delegate != null) {
                delegate.onButtonClick(v.getId(), noise);
            }
        }
    }
}
