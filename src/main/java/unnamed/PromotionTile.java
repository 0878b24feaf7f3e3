/*
 * Shows one promotion in a tile. A response listener filters the promotion items, picks one, and
 * fills the tile's title, artwork and target id. The tile's promotionId marks which request is
 * current, and a listener built for an older id drops its response. Once promotionRingtoneId is
 * set, clicks go to the tile listener, the intent is built from that id, and tracking uses
 * promotionId plus the item's position.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageView;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class PromotionTile extends CallerTileHolder {

    /**
     * Shared by every tile, so each tile draws its own offset from one generator.
     */
    public static final Random RANDOM = new Random();

    public final int randomOffset;
    public String promotionId;
    public boolean loading;
    public String promotionRingtoneId;
    public int promotionIndex;

    public PromotionTile(View itemView, CallerTileHolder.TileType adapter, CallerTileHolder.OnTileClickListener listener) {
        super(itemView, adapter, listener);
        // A non-negative value fixed for the tile, so repeated responses with an unchanged item
        // list keep picking the same item.
        this.randomOffset = RANDOM.nextInt(Integer.MAX_VALUE);
    }

    @Override
    public Intent createIntent(Context context) {
        // A null result from resolveIntent is returned unchanged, so callers must handle a missing
        // intent.
        Intent intent = Logger.resolveIntent(context, promotionRingtoneId);
        if (intent != null) {
            Logger.addExtras(intent, true, context, ContentType.PROMOTION_TILE, promotionId);
        }
        return intent;
    }

    @Override
    public void trackClick(AnalyticsTracker tracker) {
        String trackingId = promotionId;
        // Index 0 marks a single-item response and gives plain "p"; the second item of several
        // gives "p.2".
        if (promotionIndex > 0) {
            trackingId = promotionId + "." + promotionIndex;
        }
        tracker.trackItemClick(type.trackingName, trackingId);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until a response has set the target id.
        if (listener != null && promotionRingtoneId != null) {
            listener.onTileClick(type, this, null);
        }
    }

    public final class PromotionListener implements Response.ErrorListener, Response.Listener {

        public final String requestedId;
        public final boolean pickFirst;
        public final boolean filterResolvable;

        public PromotionListener(String requestedId, boolean pickFirst, boolean filterResolvable) {
            this.requestedId = requestedId;
            this.pickFirst = pickFirst;
            this.filterResolvable = filterResolvable;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logException(error);

            // Only a failure for the current id clears loading, so a stale request leaves the
            // newer request's flag alone.
            if (requestedId.equals(PromotionTile.this.promotionId)) {
                loading = false;
            }
        }

        @Override
        public void onResponse(Object result) {
            PromotionProtos.PromotionResponse response = (PromotionProtos.PromotionResponse) result;

            // promotionId may have changed while the request was in flight; such late responses
            // are dropped.
            if (!requestedId.equals(PromotionTile.this.promotionId)) {
                Log.w("RbtPlus", "Promotion arrived too late. Id has changed from " +
                    requestedId + " to " + promotionId);
                return;
            }

            // Filtering works on a copy, so the response's own item list stays untouched.
            List<PromotionProtos.PromotionItem> items = new ArrayList<>(response.items);
            for (Iterator<PromotionProtos.PromotionItem> iterator = items.iterator(); iterator.hasNext(); ) {
                PromotionProtos.PromotionItem shopItem = iterator.next();
                // Any positive restriction level removes the item.
                if (shopItem.restrictionLevel > 0) {
                    iterator.remove();
                }
            }

            if (filterResolvable) {
                Context context = itemView.getContext();
                for (Iterator<PromotionProtos.PromotionItem> iterator = items.iterator(); iterator.hasNext(); ) {
                    PromotionProtos.PromotionItem shopItem = iterator.next();
                    Intent intent = Logger.resolveIntent(context, shopItem.getTarget());
                    if (intent == null) {
                        iterator.remove();
                    } else if ((intent.getComponent() == null || !context.getPackageName().equals(intent.getComponent().getPackageName())) &&
                        intent.resolveActivity(context.getPackageManager()) == null) {
                        iterator.remove();
                    }
                }
            }

            loading = false;
            if (!items.isEmpty()) {

                // When pickFirst is true the first item is taken; otherwise randomOffset picks
                // one. For example, offset 7 with 3 items gives 7 % 3 = 1.
                PromotionProtos.PromotionItem shopItem = items.get(pickFirst ? 0 : randomOffset % items.size());

                // promotionIndex is the 1-based position of the chosen item in the full,
                // unfiltered response, found by identity; for example, the second of three items
                // gives 2. A single-item response uses 0, so trackClick omits the suffix.
                if (response.getItemCount() > 1) {
                    for (int i = 0; i < response.getItemCount(); i++) {
                        if (response.getItem(i) == shopItem) {
                            promotionIndex = i + 1;
                            break;
                        }
                    }
                } else {
                    promotionIndex = 0;
                }

                promotionRingtoneId = shopItem.getTarget();

                View view = itemView.findViewById(R.id.title_container);
                // Bit 0 of bitField tells whether the item carries a title; without it the title
                // container is hidden.
                boolean hasTitle = (shopItem.bitField & 1) == 1;

                if (hasTitle) {
                    ((TextView) view.findViewById(R.id.title)).setText(shopItem.getTitle());
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }

                BetterNetworkImageView imageView = itemView.findViewById(R.id.artwork);
                imageView.setImageUrl(ApiUrls.imageTemplateUrl(shopItem.getArtwork()), RbtPlusApplication.instance.getImageLoader());
            }
        }
    }
}
