/*
 * Quick onboarding list screen. Its request fetches promotions for a remotely configured promotion
 * name; ShopFetchCallback picks the first qualifying promotion linked to a shop and requests that
 * shop, and ShopDetailsCallback stores the promotion and shop as a Pair in data for setAdapterData
 * to show as a promo header, a tone list and a skip footer. If no promotion qualifies, the user is
 * sent home. Choosing a tone or skipping records the onboarding as shown before navigating.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.protobuf.ByteString;

import com.altarel.mobile.android.analytics.install.InstallTracker;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.HomeActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.OnboardingFlowAuthenticationActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.SplashActivity;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageView;
import com.vodafone.android.app.rbt.R;

import java.util.Iterator;

public class OnboardingFragment extends BaseListFragment implements AdapterView.OnItemClickListener, ButtonClickDelegate {
    /**
     * Always null, so loadFromBundle restores nothing from a saved bundle.
     */
    public Pair createEmptyState() {
        return null;
    }

    @Override
    public ListAdapter createAdapter(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Adapter order is fixed: header at 0, tones at 1, skip footer at 2; setAdapterData reads
        // positions 0 and 1 by index, so reordering breaks it.
        MergeAdapter.Builder adapterBuilder = MergeAdapter.builder();
        View header = inflater.inflate(R.layout.listfragment_with_banner_heading, (ListView) listView, false);
        adapterBuilder.adapters.add(new HeaderAdapterItem(header, false));
        adapterBuilder.adapters.add(new ToneAdapter(context, R.layout.listitem_common_tone_button, this));
        View footer = inflater.inflate(R.layout.btn_common_skip, (ListView) listView, false);
        adapterBuilder.adapters.add(new HeaderAdapterItem(footer, true));
        return adapterBuilder.build();
    }

    @Override
    public Request<?> createRequest(String url) {
        // One object serves as both the success and the error listener.
        ShopFetchCallback callback = new ShopFetchCallback();
        return new AuthenticatedProtobufRequest<>(Request.Method.GET, url, PromotionProtos.PromotionResponse.parser(), callback, callback);
    }

    @Override
    public String getUrl() {
        return ApiUrls.promotionUrl(RemoteConfig.onboardingQuickPromotionName.getValue());
    }

    @Override
    public void setAdapterData(Object result, ListAdapter adapter) {
        // result must be the Pair built in ShopDetailsCallback: the PromotionItem first, the
        // ShopDetails second.
        Pair quickOnboardingData = (Pair) result;
        MergeAdapter adapters = (MergeAdapter) adapter;
        PromotionProtos.PromotionItem promotionItem = (PromotionProtos.PromotionItem) quickOnboardingData.first;
        Models.ShopDetails shopDetails = (Models.ShopDetails) quickOnboardingData.second;
        HeaderAdapterItem headerAdapterItem = (HeaderAdapterItem) adapters.getAdapterAt(0);
        TextView bodyText = headerAdapterItem.view.findViewById(R.id.txt_promotion_body);
        TextView titleText = headerAdapterItem.view.findViewById(R.id.txt_promotion_heading);
        BetterNetworkImageView promoImage = headerAdapterItem.view.findViewById(R.id.promotion_image);
        titleText.setText(promotionItem.getTitle());
        // The body field holds either a String or the raw protobuf ByteString. Bytes are decoded
        // as UTF-8 for display, and the decoded String is written back only when the bytes are
        // valid UTF-8, so invalid bytes are decoded again on every call.
        Object rawBody = promotionItem.body;
        String parsedBody = null;
        if (rawBody instanceof String) {
            parsedBody = (String) rawBody;
        } else {
            ByteString listItem = (ByteString) rawBody;
            String itemBody = listItem.toStringUtf8();
            if (listItem.isValidUtf8()) {
                promotionItem.body = itemBody;
            }
            parsedBody = itemBody;
        }
        bodyText.setText(parsedBody);
        promoImage.setImageUrl(ApiUrls.imageUrl(promotionItem.getArtwork()), RbtPlusApplication.instance.getImageLoader());
        // Replacing the tone list and notifying the adapter refreshes the rows in place.
        ToneAdapter toneAdapter = (ToneAdapter) adapters.getAdapterAt(1);
        toneAdapter.tones = shopDetails.tones;
        toneAdapter.notifyDataSetChanged();
    }

    @Override
    public Object loadFromBundle(Bundle bundle) {
        return createEmptyState();
    }

    @Override
    public void onItemAction(int actionId, Object object) {
        Models.Tone tone = (Models.Tone) object;
        // Only the tone button action is handled; other action ids are ignored.
        if (actionId == R.id.lbl_common_listitem_tone_button) {
            markOnboardingShown();
            AnalyticsTracker.getInstance().trackFunnelStep(R.string.tracker_onboarding_quick_funnel_name, tone.getId(), tone.getTitle());
            Context context = requireContext();
            InstallTracker.recordEngagement(context, SplashActivity.SplashEvent.QUICK_ONBOARDING_TONE_SELECTED);
            // Starts the registration flow carrying the chosen tone's id.
            Intent launchIntent = OnboardingFlowAuthenticationActivity.newIntent(context, "com.altarel.mobile.android.rbtplus.REGISTER", tone.getId());
            Logger.addExtras(launchIntent, true, context, null, null);
            startActivity(launchIntent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        Object object = adapterView.getItemAtPosition(i);
        // The skip footer appears as a LinearLayout item; only a click on the one with the skip id
        // leaves onboarding.
        if (object instanceof LinearLayout) {
            if (((LinearLayout) object).getId() == R.id.btn_skip_item) {
                markOnboardingShown();
                Intent intent = HomeActivity.createIntent(requireContext());
                // NEW_TASK with CLEAR_TASK clears the existing task, so home becomes its only
                // activity and Back does not return to onboarding.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Returns a shop URL, not the raw id: null when the target resolves to no intent or to one
     * lacking a shopId extra.
     */
    public static String resolveShopId(OnboardingFragment shopSelectActivity, String target) {
        Intent promoIntent = Logger.resolveIntent(RbtPlusApplication.instance, target);
        if (promoIntent == null || !promoIntent.hasExtra("shopId")) {
            return null;
        }
        return ApiUrls.shopUrl(promoIntent.getStringExtra("shopId"));
    }

    @Override
    public final String getPageName() {
        return getString(R.string.tracker_onboarding_flow_page);
    }

    public final void markOnboardingShown() {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean("onboarding.flow.shown", true).apply();
    }

    /**
     * Goes home on a cleared task, as the skip path does; ShopFetchCallback queues it when no
     * promotion links to a shop.
     */
    public static void openHome(OnboardingFragment shopSelectActivity) {
        Intent intent = HomeActivity.createIntent(shopSelectActivity.requireContext());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shopSelectActivity.startActivity(intent);
    }

    /**
     * Handles the second request, the details of the shop the chosen promotion links to.
     */
    public final class ShopDetailsCallback implements Response.ErrorListener, Response.Listener {
        public final PromotionProtos.PromotionItem promotion;

        public ShopDetailsCallback(PromotionProtos.PromotionItem promotion) {
            this.promotion = promotion;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Both callbacks report errors the same way: show the error, then update the view with
            // false.
            OnboardingFragment fragment = OnboardingFragment.this;
            fragment.showError(error);
            fragment.updateView(false);
        }

        @Override
        public void onResponse(Object result) {
            Models.ShopDetails shopDetails = (Models.ShopDetails) result;
            OnboardingFragment fragment = OnboardingFragment.this;
            Pair pair = new Pair<>(promotion, shopDetails);
            // onLoadSucceeded runs first, then data receives the promotion and shop pair before
            // updateView(true) is called.
            fragment.onLoadSucceeded();
            fragment.data = pair;
            fragment.updateView(true);
        }
    }

    /**
     * Handles the promotion list request and chains either the shop request or the move home.
     */
    public final class ShopFetchCallback implements Response.ErrorListener, Response.Listener {
        public ShopFetchCallback() {}

        @Override
        public void onErrorResponse(VolleyError error) {
            OnboardingFragment fragment = OnboardingFragment.this;
            fragment.showError(error);
            fragment.updateView(false);
        }

        @Override
        public void onResponse(Object result) {
            Iterator<PromotionProtos.PromotionItem> iterator = ((PromotionProtos.PromotionResponse) result).items.iterator();
            PromotionProtos.PromotionItem promotion;
            String shopUrl;
            // use the first promotion that links to a shop, otherwise go straight home
            do {
                if (!iterator.hasNext()) {
                    OnboardingFragment fragment = OnboardingFragment.this;
                    // Navigation is posted to runner, which runs it only while this screen is
                    // resumed, rather than run inside the callback.
                    Runnable runnable = () -> OnboardingFragment.openHome(fragment);
                    fragment.runner.execute(runnable);
                    return;
                }
                // A promotion is skipped when its type is above 1 or its target yields no shop
                // URL; resolveShopId runs for every item, even ones the type check rejects. For
                // example, items of type 2 with a shop, type 0 without, and type 1 with a shop
                // pick the third.
                promotion = iterator.next();
                shopUrl = OnboardingFragment.resolveShopId(OnboardingFragment.this, promotion.getTarget());
            } while (promotion.type > 1 || shopUrl == null);
            ShopDetailsCallback callback = new ShopDetailsCallback(promotion);
            AuthenticatedProtobufRequest request = new AuthenticatedProtobufRequest<>(Request.Method.GET, shopUrl, Models.ShopDetails.parser(), callback, callback);
            // The shop request goes on the application's shared queue, with ShopDetailsCallback
            // remembering the chosen promotion.
            RbtPlusApplication.instance.enqueueRequest(request);
        }
    }
}
