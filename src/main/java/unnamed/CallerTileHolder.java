/*
 * Fills a host view's FrameLayout placeholders tagged "tilePlaceholder" with tiles. bindTiles cuts
 * the type list at the first and last exclusive type, then binds the leading tiles, then one
 * caller tile per contact, then the trailing tiles, and hides any unused slots. bindTile reuses or
 * inflates each placeholder's child view and keeps a holder subclass in that view's tag. Promotion
 * tiles parse flags from their caption and enqueue a promotion request. Each holder registers
 * itself as its view's click listener and can build an intent from its tile type's activity class
 * or deep link.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.CallerListActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.DefaultSettingsActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.GroupListActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.UserLibraryActivity;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageView;
import com.altarel.mobile.android.rbtplus.ui.widget.FixedRatioLayout;
import com.altarel.mobile.android.rbtplus.ui.widget.FixedRatioLayoutWithSquares;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public abstract class CallerTileHolder implements View.OnClickListener {

    /**
     * Exclusive types mark the caller run. bindTiles takes the first such entry as the type for
     * every caller tile and replaces everything between the first and last such entries with
     * caller tiles.
     */
    public static final Set<TileType> exclusiveTypes = EnumSet.of(TileType.RECENT_CALLER);
    /**
     * For these types bindTile drops the old holder even when the view is reused, so a new holder
     * is built with the current contact info and caller setting.
     */
    public static final Set<TileType> restrictedTypes = EnumSet.of(TileType.RECENT_CALLER, TileType.DEFAULT_SETTINGS);

    public final TileType type;

    public final View itemView;

    public final OnTileClickListener listener;

    /**
     * Registering the holder as the view's click listener means a tap on the whole tile reaches
     * this holder.
     */
    public CallerTileHolder(final View itemView, final TileType type, final OnTileClickListener listener) {
        this.itemView = itemView;
        this.listener = listener;
        this.type = type;

        itemView.setOnClickListener(this);
    }

    /**
     * Binds view to specified type
     * @param layout layout used for caller and default settings tiles
     * @param caption promotion id followed by optional "key=value" flags, used by promotion tiles
     */
    public static void bindTile(final FrameLayout placeholder, int layout, final TileType type, final String caption, final ContactTiles.ContactInfo info, final CallerSettings.CallerSetting callerSetting, final OnTileClickListener listener) {
        // if any view was added previously we can reuse it if the type is same
        if (placeholder.getChildCount() > 0) {
            // This relies on the child having been placed by an earlier bindTile call, which
            // always leaves a holder in its tag.
            final CallerTileHolder holder = (CallerTileHolder)placeholder.getChildAt(0).getTag();
            // A different type needs a different layout and holder, so the old view is removed and
            // a new one is inflated below.
            if (holder.type != type) {
                placeholder.removeAllViews();
            } else if (restrictedTypes.contains(type)) {
                // these views cannot be reused, so remove the view holder
                placeholder.getChildAt(0).setTag(null);
            }
        }

        // Only caller and default-settings tiles use the layout argument; promotions always get
        // tile_promotion and every other type gets tile_special.
        if (placeholder.getChildCount() == 0) {
            switch (type) {
                case RECENT_CALLER:
                case DEFAULT_SETTINGS:
                    // use the layout passed in
                    break;
                case PROMOTION:
                case PROMOTION2:
                    layout = R.layout.tile_promotion;
                    break;
                default:
                    layout = R.layout.tile_special;
                    break;
            }

            // Inflating with the placeholder as root attaches the new view to it, so getChildAt(0)
            // below returns that view.
            View.inflate(placeholder.getContext(), layout, placeholder);
        }

        final View itemView = placeholder.getChildAt(0);

        // A null tag means the view is either newly inflated or of a restricted type whose holder
        // was just cleared.
        if (itemView.getTag() == null) {
            final CallerTileHolder vh;
            switch (type) {
                case RECENT_CALLER:
                    vh = new ContactTile(itemView, type, info, callerSetting, listener);
                    break;
                case DEFAULT_SETTINGS:
                    // Default-settings tiles are built without contact info, since they stand for
                    // all callers.
                    vh = new ContactTile(itemView, type, null, callerSetting, listener);
                    break;
                case PROMOTION:
                case PROMOTION2:
                    vh = new PromotionTile(itemView, type, listener);
                    break;
                default:
                    // This holder receives the placeholder itself rather than the inflated child
                    // as its view.
                    vh = new SettingsTileViewHolder(placeholder, type, listener);
                    break;
            }

            itemView.setTag(vh);
        }

        // Promotion state is kept on the reused PromotionTile, so binding it again with the same
        // id does not send another request.
        if (type == TileType.PROMOTION || type == TileType.PROMOTION2) { // initialize
            final PromotionTile tile = (PromotionTile)itemView.getTag();

            int pick = 0;
            Boolean checkIntent = null;
            // Caption must be non-null for promotion types. For example, "12,pick=first" gives id
            // "12", pick 1 and filterResolvable true. "12,pick=first,checkIntent=false" gives
            // filterResolvable false. A bare "checkIntent" counts as true. Unknown keys are ignored.
            final String ids[] = caption.split(",");
            final String promotionId = ids[0];

            for (int i = 1; i < ids.length; ++i) {
                // With a limit of 2, any later '=' stays in the value: "a=b=c" gives key "a" and
                // value "b=c".
                final String prop[] = ids[i].split("=", 2);

                final String key = prop[0];
                final String value = prop.length > 1 ? prop[1] : "";

                switch (key) {
                    case "pick":
                        pick = "first".equals(value) ? 1 : 0;
                        break;
                    case "checkIntent":
                        checkIntent = value.isEmpty() ? true : Boolean.parseBoolean(value);
                        break;
                }

            }

            // Without an explicit checkIntent flag, filtering follows pick: "12,pick=first" gives
            // true and "12" gives false.
            final boolean filterResolvable = checkIntent == null ? pick == 1 : checkIntent;

            // A new id resets the tile. It clears the ringtone id, hides the title and clears the
            // artwork. It also clears loading, so a request for the new id is sent even while one
            // for the old id is still pending.
            if (!Objects.equals(promotionId, tile.promotionId)) {
                tile.promotionRingtoneId = null;
                tile.promotionId = promotionId;
                tile.loading = false;

                tile.itemView.findViewById(R.id.title_container).setVisibility(View.INVISIBLE);

                BetterNetworkImageView icon = tile.itemView.findViewById(R.id.artwork);

                final ImageLoader imageLoader = RbtPlusApplication.instance.getImageLoader();
                icon.setImageUrl(null, imageLoader);
            }

            // The loading flag is set before enqueueing, so binding the tile again with the same
            // id does not queue a duplicate request.
            if (!tile.loading && promotionId != null) {
                tile.loading = true;

                // The inner listener is bound to this tile and receives the id, whether pick is
                // set, and the filter flag. The same object handles both the success and the error
                // callbacks.
                final PromotionTile.PromotionListener responseListener = tile.new PromotionListener(promotionId, pick > 0, filterResolvable);
                final AuthenticatedProtobufRequest request =
                        new AuthenticatedProtobufRequest<>(Request.Method.GET, ApiUrls.promotionUrl(tile.promotionId),
                                PromotionProtos.PromotionResponse.parser(), responseListener, responseListener);
                RbtPlusApplication.instance.enqueueRequest(request);
            }
        }

        // Unused slots are hidden with GONE in bindTiles, so a slot that is filled again must be
        // made visible here.
        placeholder.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the number of slots left for caller tiles once the leading and trailing tiles are
     * placed, or 0 when there is no exclusive type. Example: with 6 placeholders and [SHOUT_OUT,
     * RECENT_CALLER, INVITE], first is 1, last is 1, x is 3-2=1, so the result is 6-1-1=4. This
     * matches the slot count bindTiles offers to caller tiles before it is capped by the contact
     * count.
     */
    public static int countLeadingTiles(final ViewGroup host, final List<TileType> types) {
        final ArrayList<FrameLayout> placeholders = new ArrayList<>();
        UiUtils.collectViewsByClass(host, placeholders, FrameLayout.class, "tilePlaceholder");

        final int capacity = placeholders.size();
        final List<TileType> tiles = types.size() <= capacity ? types : types.subList(0, capacity);

        final int first = firstIndexIn(tiles, exclusiveTypes);
        if (first < 0) {
            return 0;
        }

        final int last = lastIndexIn(tiles, exclusiveTypes);

        final int x = tiles.size() - (last + 1);

        return capacity - first - x;
    }

    /**
     * Both helpers delegate to UrlUtils; a negative result means no match, and callers test for
     * it.
     */
    private static int firstIndexIn(final List<TileType> tiles, final Set<TileType> set) {
        return UrlUtils.firstIndexIn(tiles, set);
    }

    private static int lastIndexIn(final List<TileType> tiles, final Set<TileType> set) {
        return UrlUtils.lastIndexIn(tiles, set);
    }

    /**
     * Captions run parallel to types by index. A null list gives every tile a null caption, so
     * promotion types then need captions to be supplied.
     */
    public static void bindTiles(final ViewGroup host, final int layout,
            final List<TileType> types, final List<String> captions, final List<ContactTiles.ContactInfo> info, final CallerSettings.CallerSetting callerSetting, final OnTileClickListener listener) {

        final ArrayList<FrameLayout> placeholders = new ArrayList<>();
        UiUtils.collectViewsByClass(host, placeholders, FrameLayout.class, "tilePlaceholder");

        final int capacity = placeholders.size();
        // Types beyond the number of placeholders are dropped before any index is computed.
        final List<TileType> tiles = types.size() <= capacity ? types : types.subList(0, capacity);

        final int index = UrlUtils.firstIndexIn(tiles, exclusiveTypes);

        List<TileType> before;
        List<TileType> after;
        List<String> beforeCaptions;
        List<String> afterCaptions;
        int cc = 0; // number of caller tiles
        TileType profileTileType = null;

        // With no exclusive type, every tile is a leading tile and no caller tiles are bound.
        if (index < 0) {
            before = tiles;
            after = Collections.emptyList();
            beforeCaptions = captions == null ? Collections.nCopies(before.size(), null) : captions;
            afterCaptions = Collections.emptyList();

        } else {
            // Any other types between the first and last exclusive entries are dropped. For
            // [INVITE, RECENT_CALLER, SHOUT_OUT, RECENT_CALLER, KARAOKE], before is [INVITE],
            // after is [KARAOKE] and SHOUT_OUT is not shown.
            final int last = UrlUtils.lastIndexIn(tiles, exclusiveTypes);
            before = tiles.subList(0, index);
            after = tiles.subList(last + 1, tiles.size());
            beforeCaptions = captions == null ? Collections.nCopies(before.size(), null) : captions.subList(0, index);
            // Captions are cut with the same indices as tiles, so a non-null captions list must
            // hold at least tiles.size() entries.
            afterCaptions = captions == null ? Collections.nCopies(after.size(), null) : captions.subList(last + 1, tiles.size());

            profileTileType = tiles.get(index);

            // Example: capacity 6, one leading tile and one trailing tile leave 4 slots. With 10
            // contacts, cc is min(4, 10) = 4. With null info, cc is 0.
            cc = Math.min(capacity - before.size() - after.size(), info != null ? info.size() : 0);
        }

        int boundCount = 0;

        // boundCount carries on across all three loops, so placeholders are filled in order with
        // no gaps.
        for (int i = 0; i < before.size(); ++i, ++boundCount) {
            final FrameLayout layoutHolder = placeholders.get(boundCount);

            bindTile(layoutHolder, layout, before.get(i), beforeCaptions.get(i), null/*info*/, callerSetting, listener);
        }

        for (int i = 0; i < cc; ++i, ++boundCount) {
            final FrameLayout layoutHolder = placeholders.get(boundCount);

            // Caller tiles get a null caption, because only promotion tiles read captions.
            bindTile(layoutHolder, layout, profileTileType, null, info.get(i), callerSetting, listener);
        }

        for (int i = 0; i < after.size(); ++i, ++boundCount) {
            final FrameLayout layoutHolder = placeholders.get(boundCount);

            bindTile(layoutHolder, layout, after.get(i), afterCaptions.get(i), null/*info*/, callerSetting, listener);
        }

        // hide empty slots
        for (int i = boundCount; i < capacity; ++i) {
            final FrameLayout layoutHolder = placeholders.get(i);
            // Removing the child means the next bind into this slot inflates a new view instead of
            // reusing a stale one.
            layoutHolder.removeAllViews();
            layoutHolder.setVisibility(View.GONE);
        }

        // For square hosts, the height is recomputed from the number of bound tiles and the base
        // width.
        if (host instanceof FixedRatioLayoutWithSquares) {
            final FixedRatioLayout fixedRatioLayout = (FixedRatioLayoutWithSquares)host;
            final int height = UrlUtils.squareHeight(boundCount, fixedRatioLayout.getBaseWidth());
            fixedRatioLayout.setBaseHeight(height);
        }
    }

    /**
     * @return null if intent should not be launched
     */
    public Intent createIntent(final Context context) {
        // An activity class takes precedence over a deep link. Types with neither, such as
        // SHOUT_OUT or KARAOKE, give null. Any null returned by resolveIntent is passed through as
        // well.
        Intent intent = null;

        if (type.activityClass != null) {
            intent = new Intent(context, type.activityClass);
        } else if (type.deepLink != null) {
            intent = Logger.resolveIntent(context, type.deepLink);
        }

        if (intent != null) {
            // Only the activation source is put on; the caller starts the intent.
            Logger.addExtras(intent, true, context, null, null);
        }

        return intent;
    }

    public void trackClick(final AnalyticsTracker tracker) {
        // The event reported is the type's titleRes, a tracker string; PROMOTION and PROMOTION2
        // report the same event.
        tracker.trackEvent(type.titleRes);
    }

    public interface OnTileClickListener {
        /**
         * info is the tile's contact for caller tiles and may be null for other types.
         */
        void onTileClick(final TileType type, final CallerTileHolder holder, final ContactTiles.ContactInfo info);
    }

    /**
     * Particular type of tile
     */
    public enum TileType {
        /**
         * The one-argument constructor leaves overlay and icon at 0 and sets no target, so these
         * three types give a null intent.
         */
        RECENT_CALLER(R.string.tracker_common_caller_event),
        PROMOTION(R.string.tracker_common_promotion_event),
        PROMOTION2(R.string.tracker_common_promotion_event),
        DEFAULT_SETTINGS(R.string.tracker_common_all_caller_event, R.string.caller_tiles_all_callers_overlay, R.drawable.ic_all_callers_bg, DefaultSettingsActivity.class),
        SHOUT_OUT(R.string.tracker_common_shout_out_event, R.string.caller_tiles_shout_out_tile_overlay, R.drawable.ic_shout_out_bg),
        INVITE(R.string.tracker_common_invite_event, R.string.caller_tiles_invite_tile_overlay, R.drawable.ic_invite_bg),
        CONTACT_PICKER(R.string.tracker_common_address_book_event, R.string.caller_tiles_contact_picker_overlay, R.drawable.ic_contact_picker, "/settings/addressBookPick"),
        KARAOKE(R.string.tracker_common_karaoke_event, R.string.caller_tiles_karaoke_overlay, R.drawable.ic_karaoke),
        CALLER_LIST(R.string.tracker_common_caller_list_event, R.string.caller_tiles_caller_list, R.drawable.ic_individual_callers_bg, CallerListActivity.class),
        GROUP_LIST(R.string.tracker_common_group_list_event, R.string.caller_tiles_group_list, R.drawable.ic_groups_bg, GroupListActivity.class),
        RBT_LIBRARY(R.string.tracker_common_rbt_library_event, R.string.caller_tiles_rbt_library, R.drawable.ic_my_rbts_bg, UserLibraryActivity.class),
        RECORD_UGC_AND_ASSIGN(R.string.tracker_common_record_event, R.string.caller_tiles_record_ugc, R.drawable.ic_record_new_ugc_bg),
        // this is for debug purposes only
        CRASH(R.string.debug_tracker_common_crash_event, R.string.debug_caller_tiles_crash_overlay, R.drawable.ic_invite_bg);

        /**
         * Each constructor sets at most one of activityClass and deepLink, which createIntent
         * relies on when it picks a target.
         */
        public final Class<? extends Activity> activityClass;
        public final String deepLink;
        public final int overlayRes;
        public final int titleRes;
        public final int iconRes;
        /** Name under which clicks on tiles of this type are reported (the constant's name). */
        public final String trackingName = name();

        TileType(int titleRes) {
            this.titleRes = titleRes;
            this.overlayRes = 0;
            this.iconRes = 0;
            this.activityClass = null;
            this.deepLink = null;
        }

        TileType(int titleRes, int overlayRes, int iconRes) {
            this.titleRes = titleRes;
            this.overlayRes = overlayRes;
            this.iconRes = iconRes;
            this.activityClass = null;
            this.deepLink = null;
        }

        TileType(int titleRes, int overlayRes, int iconRes, final Class<? extends Activity> activityClass) {
            this.titleRes = titleRes;
            this.overlayRes = overlayRes;
            this.iconRes = iconRes;
            this.activityClass = activityClass;
            this.deepLink = null;
        }

        TileType(int titleRes, int overlayRes, int iconRes, final String deepLink) {
            this.titleRes = titleRes;
            this.overlayRes = overlayRes;
            this.iconRes = iconRes;
            this.activityClass = null;
            this.deepLink = deepLink;
        }
    }
}
