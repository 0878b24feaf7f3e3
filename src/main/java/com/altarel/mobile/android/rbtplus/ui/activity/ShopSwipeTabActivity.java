/*
 * Shows shops as swipeable pager pages, each page a tone fragment for one shop, either as a tile
 * grid or as a list. onCreate either restores the shop list from saved state or calls loadShops,
 * which requests it over the network. ShopListCallback then stores the response and calls
 * setupPager, or fills in the error page with a retry button. The activity's shopList, gridMode
 * and contentFlipper are shared with the inner callback and adapter. Toggling gridMode makes the
 * adapter rebuild every page as the other fragment type, and the flipper shows progress, error or
 * content as children 0, 1 and 2.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.widget.LoadingErrorContentViewFlipper;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.protobuf.InvalidProtocolBufferException;
import com.vodafone.android.app.rbt.R;

import unnamed.ActivityViews;
import unnamed.ApiUrls;
import unnamed.AnalyticsTracker;
import unnamed.AuthenticatedProtobufRequest;
import unnamed.DrawerActivity;
import unnamed.ErrorViewHolder;
import unnamed.Models;
import unnamed.RemoteConfig;
import unnamed.ToneListFragment;
import unnamed.ToneTilesFragment;

public class ShopSwipeTabActivity extends DrawerActivity {

    /**
     * Starts in grid or list mode as the remote config flag says, with no shop preselected.
     */
    public static Intent createIntent(final Context context) {

        return createIntentForShop(context, null, RemoteConfig.shopShowGridViewByDefault.isEnabled());
    }

    /**
     * Creates an intent for launching {@link ShopSwipeTabActivity} activity
     *
     * @param context The activity context
     * @param shopId  The ID of the shop to show, or null to show the first one
     * @return The created intent
     */
    public static Intent createIntentForShop(final Context context, final String shopId, final boolean gridMode) {

        final Intent intent = new Intent(context, ShopSwipeTabActivity.class);

        // A null or empty id adds no extra, so setupPager selects nothing and the pager stays on
        // its first page.
        if (!TextUtils.isEmpty(shopId)) {

            intent.putExtra("shopId", shopId);
        }

        // Only false is stored: onCreate reads this extra with a default of true, so a missing
        // extra means grid mode.
        if (!gridMode) {

            intent.putExtra("gridMode", false);
        }

        return intent;
    }

    /**
     * Static entry used by the error page's retry button; it reruns loadShops on the given
     * activity.
     */
    public static void retryLoad(final ShopSwipeTabActivity activity) {

        activity.loadShops();
    }

    public static void startForResult(final Fragment fragment, final int requestCode, final String callerName) {

        final Intent intent = createIntent(fragment.requireContext());

        // callerName is read back only in grid mode, where ShopPagerAdapter.getItem passes it on
        // to ToneTilesFragment.
        if (callerName != null) {

            intent.putExtra("callerName", callerName);
        }

        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Saved-state keys for the view mode and the serialized shop list.
     */
    private static final String TOGGLE_VIEW_GRID_ENABLED = "toggle.view.grid.enabled";

    private static final String SHOP_LIST = "shop.list";

    /**
     * Null until it is restored or loaded; setupPager and the adapter need it non-null.
     */
    public Models.ShopList shopList;

    public ShopPagerAdapter pagerAdapter;

    /**
     * True shows ToneTilesFragment pages and false shows ToneListFragment pages.
     */
    public boolean gridMode = true;

    public LoadingErrorContentViewFlipper contentFlipper;

    @Override public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // On recreation the saved mode wins over the intent extra, so a toggle made on screen
        // survives rotation.
        if (savedInstanceState != null) {

            gridMode = savedInstanceState.getBoolean(TOGGLE_VIEW_GRID_ENABLED, true);

            final byte[] serializedShopList = savedInstanceState.getByteArray(SHOP_LIST);

            if (serializedShopList != null) {

                try {

                    // A saved list lets the activity skip the network request; a parse failure is
                    // rethrown unchecked and ends onCreate.
                    shopList = Models.ShopList.parseFrom(serializedShopList);

                } catch (InvalidProtocolBufferException e) {

                    throw new RuntimeException(e);
                }
            }

        } else {

            gridMode = getIntent().getBooleanExtra("gridMode", true);
        }

        // The flipper must be found and inflated before setupPager or loadShops runs, since both
        // switch its displayed child.
        setContentView(R.layout.fragment_base);

        contentFlipper = ActivityViews.getView(this, R.id.fvf_fragment_base);

        contentFlipper.inflateLayout(R.layout.activity_with_tabs);

        setupNavigation(DrawerActivity.NavigationMode.DRAWER_MENU, true, getText(R.string.actionbar_shop_title));

        if (shopList != null) {

            setupPager();

        } else {

            loadShops();
        }
    }

    @Override
    public boolean isContentFirstMode(RbtPlusApplication.SubscribeStep subscribeStep) {
        // Only the CONTENT_FIRST subscribe step counts as content-first for this screen.
        return subscribeStep == RbtPlusApplication.SubscribeStep.CONTENT_FIRST;
    }

    @Override public boolean onCreateOptionsMenu(final Menu menu) {

        super.onCreateOptionsMenu(menu);

        final MenuItem item = menu.findItem(R.id.toggle_view_button);

        item.setVisible(true);
        // The icon shows the mode a tap switches to: grid mode shows the list icon and list mode
        // shows the grid icon.
        item.setIcon(gridMode ? R.drawable.ic_list_view_2 : R.drawable.ic_grid_view_2);

        return true;
    }

    @Override public boolean onOptionsItemSelected(final MenuItem menuItem) {

        final int menuItemId = menuItem.getItemId();

        if (menuItemId == R.id.toggle_view_button) {

            toggleViewMode();

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        // Mode and list are saved so onCreate can rebuild without a request; the list is stored as
        // protobuf bytes and left out while it is still loading.
        outState.putBoolean(TOGGLE_VIEW_GRID_ENABLED, gridMode);

        if (shopList != null) {

            outState.putByteArray(SHOP_LIST, shopList.toByteArray());
        }
    }

    public final void loadShops() {

        // Child 0 of the flipper is the progress page
        contentFlipper.setDisplayedChild(0);

        // For example, shop id abc gives baseUrl + /content/shops/list?extraShopIds=abc, with the
        // id URL-encoded; without an id the query is left off.
        final String shopId = getIntent().getStringExtra("shopId");

        final StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append(ApiUrls.baseUrl);
        urlBuilder.append("/content/shops/list");

        if (shopId != null) {

            urlBuilder.append("?extraShopIds=");
            urlBuilder.append(ApiUrls.urlEncode(shopId));
        }

        final String url = urlBuilder.toString();

        // One object serves as both the success and the error listener, and its methods write this
        // activity's fields.
        final ShopListCallback shopListCallback = new ShopListCallback();

        final AuthenticatedProtobufRequest<Models.ShopList> request = new AuthenticatedProtobufRequest<Models.ShopList>(Request.Method.GET, url, Models.ShopList.parser(),
                                                                                                                         shopListCallback, shopListCallback);

        RbtPlusApplication.instance.enqueueRequest(request);
    }

    public final void setupPager() {

        // A new adapter is built on every call from the current shopList, and the adapter keeps
        // its own reference to that list.
        pagerAdapter = new ShopPagerAdapter(getSupportFragmentManager(), shopList);

        final ViewPager pager = ActivityViews.getView(this, R.id.fragment_container);
        pager.setAdapter(pagerAdapter);

        final String shopId = getIntent().getStringExtra("shopId");

        if (shopId != null) {

            // Linear search by id; the first match is selected with a smooth scroll, and with no
            // match the pager keeps page 0.
            for (int i = 0; i < shopList.size(); i++) {

                if (shopId.equals(shopList.getShops(i).getId())) {

                    pager.setCurrentItem(i, true);

                    break;
                }
            }
        }

        // Child 2 of the flipper is the content page
        contentFlipper.setDisplayedChild(2);
    }

    public void toggleViewMode() {

        // invalidateOptionsMenu reruns onCreateOptionsMenu to swap the icon, and the analytics
        // event names the mode just entered.
        gridMode = !gridMode;

        invalidateOptionsMenu();

        AnalyticsTracker.getInstance().trackEvent(gridMode ? R.string.tracker_common_grid : R.string.tracker_common_list);

        if (pagerAdapter != null) {

            // Before the list has loaded there is no adapter; once it exists, notifyDataSetChanged
            // makes the pager ask getItemPosition about every page.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Carries the shop list request result back into the enclosing activity's fields and flipper.
     */
    public final class ShopListCallback
            implements Response.Listener<Models.ShopList>, Response.ErrorListener {

        @Override public void onErrorResponse(final VolleyError error) {

            final LoadingErrorContentViewFlipper flipper = contentFlipper;
            // The retry listener calls loadShops again, which first switches back to the progress
            // page.
            final View.OnClickListener retryListener = v -> retryLoad(ShopSwipeTabActivity.this);

            // The error page is inflated lazily into child 1 of the flipper
            if (flipper.errorViewHolder == null) {

                // Inflated once into the container at child 1 and cached on the flipper, so later
                // errors reuse the same holder.
                final View errorView = View.inflate(flipper.getContext(), R.layout.fragment_base_error, (ViewGroup) flipper.getChildAt(1));
                flipper.errorViewHolder = new ErrorViewHolder(errorView);
            }

            final ErrorViewHolder holder = flipper.errorViewHolder;

            // Each view in the holder is checked for null, so the error layout may leave out the
            // button, message or details.
            if (holder.retryButton != null) {

                holder.retryButton.setOnClickListener(retryListener);
                holder.retryButton.setVisibility(View.VISIBLE);
            }

            if (holder.errorMessage != null) {

                holder.errorMessage.setText(holder.errorMessage.getContext().getString(R.string.common_error_popup_message));
            }

            // No detail message is shown for this error
            final String message = null;

            // With message null, the details view is hidden on every error.
            if (holder.errorDetails != null) {

                if (!TextUtils.isEmpty(message)) {

                    holder.errorDetails.setVisibility(View.VISIBLE);
                    holder.errorDetails.setText(message);

                } else {

                    holder.errorDetails.setVisibility(View.GONE);
                }
            }

            flipper.setDisplayedChild(1);
        }

        @Override public void onResponse(final Models.ShopList response) {

            // The new list replaces any earlier one, and setupPager builds a fresh adapter from
            // it.
            shopList = response;

            setupPager();
        }
    }

    /**
     * Holds one page per shop; gridMode is read from the enclosing activity on every call, so a
     * toggle changes which fragment getItem builds.
     */
    public class ShopPagerAdapter extends FragmentPagerAdapter {

        public final Models.ShopList shopList;

        public ShopPagerAdapter(final FragmentManager fragmentManager, final Models.ShopList shopList) {

            super(fragmentManager);
            this.shopList = shopList;
        }

        @Override public CharSequence getPageTitle(final int position) {

            // Positions outside the list give a null title.
            if (position >= 0 && position < shopList.size()) {

                final Models.Shop shop = shopList.shops.get(position);

                return shop.getTitle();
            }

            return null;
        }

        /**
         * Grid mode builds a ToneTilesFragment that carries callerName. List mode builds a
         * ToneListFragment with the shop URL and no callerName.
         */
        @Override public Fragment getItem(final int position) {

            Models.Shop shop = null;

            if (position >= 0 && position < shopList.size()) {

                shop = shopList.shops.get(position);
            }

            if (shop == null) {

                return null;
            }

            final String shopTitle = shop.getTitle();

            if (gridMode) {

                final String shopId = shop.getId();
                // The tracker page name comes from a format string filled with the shop title.
                final String shopPageName = getString(R.string.tracker_shop_tiles_page, shopTitle);
                final String callerName = getIntent().getStringExtra("callerName");

                final Fragment fragment = new ToneTilesFragment();
                final Bundle arguments = new Bundle();
                arguments.putString("shopId", shopId);
                arguments.putString("pageName", shopPageName);
                arguments.putString("callerName", callerName);
                arguments.putString("shopTitle", shopTitle);
                fragment.setArguments(arguments);

                return fragment;
            }

            final String shopId = shop.getId();
            final String shopPageName = getString(R.string.tracker_shop_list_page, shopTitle);

            final Fragment fragment = new ToneListFragment();
            final Bundle arguments = new Bundle();
            // List pages also get the shop's content URL from ApiUrls.shopUrl, besides the id.
            arguments.putString("URL", ApiUrls.shopUrl(shopId));
            arguments.putString("shopId", shopId);
            arguments.putString("pageName", shopPageName);
            arguments.putString("shopTitle", shopTitle);
            fragment.setArguments(arguments);

            return fragment;
        }

        /** One id per page and mode, so that a page of the other mode is built anew, not found again by its tag. */
        @Override public long getItemId(final int position) {

            // For example, position 2 gets id 2 in grid mode and -3 in list mode; grid ids are
            // never negative and list ids always are, so the two modes never share an id.
            return gridMode ? position : -1 - position;
        }

        @Override public int getCount() {

            return shopList.size();
        }

        /**
         * After notifyDataSetChanged, a page whose fragment type matches gridMode is kept; any
         * other page returns POSITION_NONE, so the pager removes it and asks for a new one at that
         * position.
         */
        @Override public int getItemPosition(final Object object) {

            if (gridMode) {

                if (object instanceof ToneTilesFragment) {

                    return PagerAdapter.POSITION_UNCHANGED;

                } else {

                    return PagerAdapter.POSITION_NONE;
                }

            } else {

                if (object instanceof ToneListFragment) {

                    return PagerAdapter.POSITION_UNCHANGED;

                } else {

                    return PagerAdapter.POSITION_NONE;
                }
            }
        }
    }
}
