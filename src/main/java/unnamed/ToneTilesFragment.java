/*
 * Shows a shop's tones as flippable tiles, using a tutorial layout with a search box when the app
 * is in the tutorial subscribe step. loadShop fetches the shop details for the shopId argument
 * unless a shop is cached, and onResponse fills the tiles and shows the more link when the shop
 * has more tones than were delivered. The shop and the flip flag survive recreation through saved
 * state. Choosing a tile either returns the tone to the calling activity in the tutorial or opens
 * the tone's details.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.ShopSwipeTabActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.ShowToneActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.TutorialSearchActivity;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.protobuf.InvalidProtocolBufferException;
import com.vodafone.android.app.rbt.R;

import java.util.HashMap;
import java.util.Map;

public final class ToneTilesFragment extends BaseContentFragment
        implements Response.Listener<Models.ShopDetails>,
        ButtonClickDelegate,
        View.OnClickListener {

    /**
     * Null while no view exists; onResponse checks it, so a response that arrives after
     * onDestroyView only caches the shop.
     */
    public ScrollView scrollView;
    public Models.ShopDetails shop;
    public FlipItemGroup<Models.Tone> tilesAdapter;
    public boolean flipAfterLoad = true;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        if (RbtPlusApplication.instance.subscribeStep == RbtPlusApplication.SubscribeStep.TUTORIAL) {
            scrollView = (ScrollView) inflater.inflate(R.layout.fragment_tone_tiles_tutorial, container, false);
            TextView txt = scrollView.findViewById(R.id.tiles_setting_heading);
            // Arguments must be set; the heading names the caller when a non-empty callerName is
            // given and falls back to the default heading otherwise.
            Bundle extras = getArguments();
            String callerName = extras.getString("callerName");
            if (callerName != null && !callerName.isEmpty()) {
                txt.setText(getResources().getString(R.string.tutorial_select_rbt_heading_caller, callerName));
            } else {
                txt.setText(getResources().getString(R.string.tutorial_select_rbt_heading_default));
            }
            EditText edit = scrollView.findViewById(R.id.tutorial_search_keyword);
            edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String keyword = v.getText().toString();
                        // Keywords shorter than two characters show an error dialog and still
                        // consume the action: "a" is rejected, "ab" starts the search.
                        if (keyword.length() < 2) {
                            PopupDialogFragment.showErrorDialogWithAction(R.string.search_keyword_too_short_popup_title, R.string.search_keyword_too_short_popup_message, PopupDialogFragment.PopupAction.DISMISS, R.string.tracker_search_term_too_short_popup, requireFragmentManager());
                            return true;
                        }
                        // Request code 1 is the one onActivityResult forwards to the host
                        // activity.
                        TutorialSearchActivity.startForResult(ToneTilesFragment.this, 1, keyword);
                        return true;
                    }
                    // Other editor actions are not consumed and fall to the default handling.
                    return false;
                }
            });
        } else {
            scrollView = (ScrollView) inflater.inflate(R.layout.fragment_tone_tiles, container, false);
        }
        ViewGroup tilesContainer = scrollView.findViewById(R.id.tiles_container);
        boolean flipping = RemoteConfig.shopGridViewFlippingEnabled.getValue();
        // Stays true only when tile flipping is configured, and is cleared once the adapter is
        // built, so only the first view built by this instance flips after loading. A saved false
        // carries across recreation.
        if (flipAfterLoad) {
            flipAfterLoad = flipping;
        }
        tilesAdapter = new FlipItemGroup<>(tilesContainer, flipAfterLoad, flipping, new ToneTileDelegate(flipping), this);
        flipAfterLoad = false;
        View showMeMoreLink = scrollView.findViewById(R.id.show_me_more_link);
        showMeMoreLink.setOnClickListener(this);
        // The more link stays hidden until onResponse compares the shop's total with the tiles
        // shown.
        showMeMoreLink.setVisibility(View.GONE);
        return scrollView;
    }

    /**
     * reloading drops the cached shop to force a request; otherwise a cached shop, such as one
     * restored in onCreate, is shown again without a network call. Errors go to showError,
     * successes to onResponse.
     */
    @Override
    public void loadShop(boolean reloading) {
        if (reloading) {
            shop = null;
        }
        if (shop == null) {
            showLoading();
            Bundle bundle = getArguments();
            AuthenticatedProtobufRequest requestShop = new AuthenticatedProtobufRequest<>(Request.Method.GET, ApiUrls.shopUrl(bundle.getString("shopId")), Models.ShopDetails.parser(), this::showError, this);
            RbtPlusApplication.instance.enqueueRequest(requestShop);
        } else {
            onResponse(shop);
        }
    }

    public void onResponse(Models.ShopDetails shop) {
        this.shop = shop;
        if (scrollView != null) {
            tilesAdapter.setItems(shop.tones);
            // For example, a totalCount of 40 with 12 tiles shown makes the link visible; with 12
            // of 12 it stays hidden.
            scrollView.findViewById(R.id.show_me_more_link).setVisibility(shop.totalCount > tilesAdapter.items.size() ? View.VISIBLE : View.GONE);
            showContent();
        }
    }

    @Override
    public void onItemAction(int id, Object item) {
        Models.Tone tone = (Models.Tone) item;
        // Both the buy button and the static side of a flipped tile count as choosing the tone.
        if (id == R.id.btn_common_listitem_buy || id == R.id.flipped_side_tone_static) {
            // In the tutorial the chosen tone's id goes back to the caller as an OK result with
            // the TONE_SELECTED action, and the activity finishes.
            if (RbtPlusApplication.instance.subscribeStep == RbtPlusApplication.SubscribeStep.TUTORIAL) {
                PlaybackState.onToneSelected(tone);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("selectedTone", tone.getId());
                resultIntent.setAction("com.altarel.mobile.android.rbtplus.TONE_SELECTED");
                Activity activity = requireActivity();
                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
            } else {
                AnalyticsTracker.getInstance().trackEventWithValue(R.string.tracker_shop_details_event, tone.getTitle());
                Activity activity = requireActivity();
                Intent toneDetailsIntent = ShowToneActivity.createIntent(activity, tone, getPageName());
                Bundle bundle = getArguments();
                String launchShopId = activity.getIntent().getStringExtra("shopId");
                String tileShopId = bundle.getString("shopId");
                // The flag is true when the activity was started without a shopId or for this same
                // shop, and the tiles' shop id travels with ContentType.SHOP.
                Logger.addExtras(toneDetailsIntent, launchShopId == null || launchShopId.equals(tileShopId), activity, ContentType.SHOP, tileShopId);
                activity.startActivity(toneDetailsIntent);
            }
        }
    }

    @Override
    public Map<String, Object> getTrackingParams() {
        Map<String, Object> params = new HashMap<>();
        Bundle bundle = getArguments();
        params.put("vf.CategoryID", bundle.getString("shopId"));
        params.put("vf.CategoryName", bundle.getString("shopTitle"));
        return params;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Code 1 comes from the tutorial search: an OK result is passed through unchanged as this
        // activity's result and the activity finishes; other result codes are dropped.
        if (requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, result);
        } else if (resultCode == Activity.RESULT_OK) {
            Activity activity = requireActivity();
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Assumes the host activity is a ShopSwipeTabActivity; the cast fails otherwise.
        if (view.getId() == R.id.show_me_more_link) {
            ((ShopSwipeTabActivity) requireActivity()).toggleViewMode();
        }
    }

    @Override
    public String getPageName() {
        return getArguments().getString("pageName");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The shop is restored from the protobuf bytes saved under tone.list; unreadable bytes
            // raise a RuntimeException. A missing flip flag defaults to true.
            byte[] shopBytes = savedInstanceState.getByteArray("tone.list");
            if (shopBytes != null) {
                try {
                    shop = Models.ShopDetails.parseFrom(shopBytes);
                } catch (InvalidProtocolBufferException e) {
                    throw new RuntimeException(e);
                }
            }
            flipAfterLoad = savedInstanceState.getBoolean("flip.after.load", true);
        }
    }

    @Override
    public void onDestroyView() {
        scrollView = null;
        // Requires createView to have run, since tilesAdapter is dereferenced before being
        // dropped.
        tilesAdapter.items.clear();
        tilesAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (shop != null) {
            // The shop is kept only once loaded, as protobuf bytes matching the parse in onCreate.
            outState.putByteArray("tone.list", shop.toByteArray());
        }
        outState.putBoolean("flip.after.load", flipAfterLoad);
    }
}
