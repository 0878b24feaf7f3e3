/*
 * Base activity that gives subclasses either a navigation drawer or back/up navigation, plus
 * action-bar search and a floating action button. A subclass calls setupNavigation to pick the
 * mode. The lifecycle overrides then keep the drawer toggle in sync, and onResume rebuilds the
 * drawer menu each time the activity returns. When suggestions are enabled, each text change in
 * the search view goes through a Handler-delayed fetch by SuggestionLoader. Replies are shown only
 * if they still match the latest typed text. Submitting a query opens SearchActivity, or shows an
 * error popup when the query is too short.
 */
package unnamed;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.protobuf.ByteString;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication.SubscribeStep;
import com.altarel.mobile.android.rbtplus.ui.activity.AccountAdminActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.AuthenticationActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.CallerListActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.DataPrivacyStatementActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.DefaultSettingsActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.FaqListActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.GroupListActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.HomeActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.PersonalMessagesLibraryActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.SearchActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.ShopSwipeTabActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.UserLibraryActivity;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class DrawerActivity extends BaseActivity implements SearchView.OnQueryTextListener {
    /**
     * Set only in DRAWER_MENU mode; onBackPressed treats null as "no drawer list to close".
     */
    public ListView navList;
    /**
     * Created in onCreateOptionsMenu only when search and suggestions are both enabled. It is
     * created on the UI thread, so delayed suggestion fetches run there too.
     */
    public Handler handler;
    public SuggestionLoader suggestionCallback;
    public SuggestionCursorAdapter suggestionAdapter;
    /**
     * Trimmed text from the latest query change. A suggestion reply whose input differs from it is
     * ignored.
     */
    public String lastQuery;
    public boolean searchEnabled;
    /**
     * Stays null if setupNavigation returns early. Otherwise it is the requested mode, or
     * BACK_BACK while a subscription step is in progress.
     */
    public NavigationMode navigationMode;
    public DrawerMenuAdapter drawerAdapter;
    public DrawerLayout drawerLayout;
    /**
     * Stays null when setupNavigation bails out through disableDrawer, which is why every
     * lifecycle override checks it.
     */
    public ActionBarDrawerToggle drawerToggle;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu must contain the R.id.search item, because both branches below
        // dereference it.
        getMenuInflater().inflate(R.menu.menu_base, menu);

        MenuItem item = menu.findItem(R.id.search);
        if (searchEnabled) {
            SearchView searchView = (SearchView) item.getActionView();

            // Update the search colors to match the color scheme
            final int ACTIONBAR_TEXT_COLOR = ContextCompat.getColor(this, R.color.text_search_term);

            AutoCompleteTextView searchEditText = searchView.findViewById(R.id.search_src_text);
            searchEditText.setHintTextColor(ACTIONBAR_TEXT_COLOR);
            searchEditText.setTextColor(ACTIONBAR_TEXT_COLOR);
            searchEditText.setThreshold(1); // show drop down from the first entered character

            // The from column names must match the columns of the MatrixCursor built in
            // SuggestionLoader.onResponse, or the dropdown rows would show nothing.
            if (RemoteConfig.searchSuggestionsEnabled.get()) {
                String[] from = new String[] {"searchTerm", "suggestionDrawable"};
                int[] to = new int[] {R.id.search_suggestion_term, R.id.search_suggestion_icon};
                // The adapter starts with no cursor; onResponse and the blank-text path in
                // onQueryTextChange swap cursors in and out later.
                suggestionAdapter = new SuggestionCursorAdapter(this, R.layout.search_dropdown_suggestion_item, null,
                                                                from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
                searchView.setSuggestionsAdapter(suggestionAdapter);
                // Returning true from onSuggestionSelect marks the highlight as handled, so
                // SearchView applies no default of its own. Returning false from onSuggestionClick
                // leaves clicks to SearchView's default handling.
                searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                    @Override
                    public boolean onSuggestionSelect(int position) {
                        return true;
                    }
                    @Override
                    public boolean onSuggestionClick(int position) {
                        return false;
                    }
                });

                suggestionCallback = new SuggestionLoader(suggestionAdapter);

                handler = new Handler();
            }

            /* When user hits search icon on the suggest panel */
            searchView.setOnQueryTextListener(this);

            searchView.setQueryHint(getText(R.string.actionbar_search_hint));
        }
        else {
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toggle handles the home button only while its indicator is on, which setupNavigation
        // enables only in DRAWER_MENU mode.
        if ((drawerToggle != null) && item != null && item.getItemId() == android.R.id.home
                && drawerToggle.isDrawerIndicatorEnabled()) {
            drawerToggle.onOptionsItemSelected(item);
            return true;
        }

        int id = item.getItemId();
        // In BACK_BACK mode the up arrow behaves exactly like the back key, including the back
        // tracking event.
        if (navigationMode == NavigationMode.BACK_BACK && id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // BACK_UP only records an analytics event here; the up navigation itself is left to the
        // superclass.
        if (navigationMode == NavigationMode.BACK_UP) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_up);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the navigation mode, the drawer, the drawer toggle and the custom action-bar title. The
     * drawer menu entries are filled later, in onResume.
     */
    public final void setupNavigation(NavigationMode navigationMode, boolean searchEnabled, CharSequence title) {

        SubscribeStep subscribeStep = RbtPlusApplication.instance.subscribeStep;
        // Example: during a subscription step that isArStepAllowed rejects, the drawer is locked
        // shut and every navigation field keeps its default. navigationMode stays null,
        // drawerToggle stays null, and search stays disabled.
        if (subscribeStep != SubscribeStep.NONE && ! isStepAllowed(subscribeStep)) {
            disableDrawer();
            return;
        }

        this.searchEnabled = searchEnabled;
        // Handy flags for logic changes based on step
        this.navigationMode = subscribeStep != SubscribeStep.NONE ? NavigationMode.BACK_BACK : navigationMode;

        // Drawer
        drawerLayout = ActivityViews.requireViewById(this, R.id.drawer_layout);
        // Example: a caller asks for DRAWER_MENU while a permitted subscription step is active.
        // The mode becomes BACK_BACK, so this block is skipped and the drawer is locked closed.
        if (this.navigationMode == DrawerActivity.NavigationMode.DRAWER_MENU) {
            navList        = drawerLayout.findViewById(R.id.navList);
            drawerAdapter  = new DrawerMenuAdapter(this);

            navList.setAdapter(drawerAdapter);
            // Each tap hands the tapped entry the activity and the drawer layout, and the entry
            // decides what to do.
            navList.setOnItemClickListener((parent, view, position, id) -> {
                DrawerMenuAdapter.Entry item = (DrawerMenuAdapter.Entry)parent.getAdapter().getItem(position);
                item.select(this, drawerLayout);
            });
        }
        else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // The toggle is created in every mode, so onPostCreate and onConfigurationChanged always
        // have one to sync. Its hamburger indicator is turned on only for the drawer menu.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.menu_drawer_open_accessibility,
                R.string.menu_drawer_close_accessibility);
        // Show the drawer indicator only in drawer menu mode
        boolean indicatorEnabled = this.navigationMode == NavigationMode.DRAWER_MENU;
        if (indicatorEnabled != drawerToggle.isDrawerIndicatorEnabled()) {
            drawerToggle.setDrawerIndicatorEnabled(indicatorEnabled);
        }
        // Register the toggle as drawer listener
        if (drawerToggle != null) {
            drawerLayout.addDrawerListener(drawerToggle);
        }

        // The title is drawn through a custom action-bar layout instead of the default title view.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.layout_action_bar);
            TextView titleView = actionBar.getCustomView().findViewById(R.id.txt_action_bar_title);
            titleView.setText(title);

            // The title loses its right padding only when the search item will be visible beside
            // it.
            if (searchEnabled) {
                titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop(), 0, titleView.getPaddingBottom());
            }

            // setDisplayOptions with a single flag replaces every display flag, which hides the
            // default title. The home-as-up and home-button settings after it then turn the up
            // arrow back on.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

    }

    public void disableDrawer() {
        if (drawerLayout == null) {
            drawerLayout = findViewById(R.id.drawer_layout);
        }

        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        fixMediaVolume();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (drawerToggle != null) {
            // Syncing after restoration makes the indicator match a drawer that was left open
            // before recreation.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public enum NavigationMode {
        DRAWER_MENU, BACK_UP, BACK_BACK;
    }

    @Override
    public void onBackPressed() {
        AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_back);

        // The back event is tracked first. If a drawer list exists and is open, back only closes
        // it; otherwise normal back handling runs.
        if (navList == null || ! drawerLayout.isDrawerOpen(navList)) {
            super.onBackPressed();
        }
        else {
            drawerLayout.closeDrawers();
        }
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // The query is trimmed before its length is checked. Example: " a " becomes "a", which has
        // length 1 and gets the too-short popup, while "ab" starts SearchActivity. Returning true
        // in both cases stops SearchView from running its own submit action.
        String queryText = query == null ? null : query.trim();
        if (queryText == null || queryText.length() < 2) {
            PopupDialogFragment.showErrorDialogWithAction(R.string.search_keyword_too_short_popup_title, R.string.search_keyword_too_short_popup_message, PopupDialogFragment.PopupAction.DISMISS,
                                                          R.string.tracker_search_term_too_short_popup, getSupportFragmentManager());
        }
        else {
            Intent intent = SearchActivity.newIntent(this, queryText);
            Logger.addExtras(intent, false, this, null, null);
            startActivity(intent);
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(final String query) {
        // This early return also protects the code below, because handler and suggestionCallback
        // exist only when suggestions were enabled at menu creation.
        if (!RemoteConfig.searchSuggestionsEnabled.get()) {
            return true;
        }

        lastQuery = query.trim();
        if (!lastQuery.isEmpty()) {
            // Debounce step: each change cancels any fetch still waiting, so typing "ab" then
            // "abc" within the delay sends one request. The lambda reads lastQuery when it runs,
            // not when it is posted.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> suggestionCallback.fetchSuggestions(lastQuery),
                                RemoteConfig.searchSuggestionsDelay.get().millis);
        } else {
            // Blank input clears the suggestions at once without a request, and drops a pending
            // fetch of the text that was cleared.
            handler.removeCallbacksAndMessages(null);
            suggestionAdapter.changeCursor(null);
        }
        // Returning false lets SearchView go on with its default suggestion behaviour.
        return false;
    }

    /* Suggest call back */
    public class SuggestionLoader implements Response.Listener, Response.ErrorListener {
        public final CursorListAdapter adapter;

        public SuggestionLoader(CursorListAdapter adapter) {
            this.adapter = adapter;
        }

        public void fetchSuggestions(String text) {
            // appendQueryParameter URL-encodes the typed text. The size limit is read from remote
            // config for each request.
            Uri.Builder uri = Uri.parse(ApiUrls.baseUrl + "/content/searchSuggestion").buildUpon()
                                                           .appendQueryParameter("input", text)
                                                           .appendQueryParameter("maxSize", Integer.toString(RemoteConfig.searchSuggestionsListMaxSize.get()));


            // The loader is both the success listener and the error listener for its own request.
            AuthenticatedProtobufRequest<SearchProtos.SearchResult> searchResultAuthenticatedProtobufRequest = new AuthenticatedProtobufRequest<>(Request.Method.GET,
                                                                                                                                     uri.toString(),
                                                                                                                                     SearchProtos.SearchResult.parser(),
                                                                                                                                     this, this);


            RbtPlusApplication.instance.enqueueRequest(searchResultAuthenticatedProtobufRequest);
        }

        @Override
        public void onResponse(Object response) {
            SearchProtos.SearchResult searchResult = (SearchProtos.SearchResult) response;
            // The input is held either as a String or as encoded text
            Object rawInput = searchResult.input;
            String input;
            // A decoded string is cached back into the message only when the bytes are valid
            // UTF-8; otherwise the decoding is repeated on each access.
            if (rawInput instanceof String) {
                input = (String) rawInput;
            } else {
                ByteString encodedInput = (ByteString) rawInput;
                input = encodedInput.toStringUtf8();
                if (encodedInput.isValidUtf8()) {
                    searchResult.input = input;
                }
            }
            // Example: a request for "ab" is still in flight when the user types "abc". Its reply
            // echoes "ab", which no longer equals lastQuery, so the reply is dropped and the
            // dropdown is not replaced by stale rows.
            if (input.equals(lastQuery)) {
                // CursorAdapter needs the _ID column; the counter i numbers the rows 0, 1, 2 and
                // so on, in reply order.
                MatrixCursor c = new MatrixCursor(new String[] {BaseColumns._ID, "searchTerm", "suggestionDrawable"});
                int i = 0;
                for (SearchProtos.Suggestion suggestion : searchResult.suggestions) {
                    int iconId = 0;
                    // The icon is chosen by the type's ordinal: 2 gives the artist icon, 1 gives
                    // the title icon, and any other value leaves 0.
                    switch (suggestion.type.ordinal()) {
                        case 2:
                            iconId = R.drawable.ic_search_artist;
                            break;
                        case 1:
                            iconId = R.drawable.ic_search_title;
                    }
                    Object rawTerm = suggestion.term;
                    String term;
                    if (rawTerm instanceof String) {
                        term = (String) rawTerm;
                    } else {
                        ByteString encodedTerm = (ByteString) rawTerm;
                        term = encodedTerm.toStringUtf8();
                        if (encodedTerm.isValidUtf8()) {
                            suggestion.term = term;
                        }
                    }
                    c.addRow(new Object[] {i, term, iconId});
                    i++;
                }

                // changeCursor closes the previous cursor, so only the latest result stays open.
                adapter.changeCursor(c);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    }

    /**
     * Adds a UI-less LogoutFragment under a fixed tag, and skips this when a fragment with that
     * tag is already found.
     */
    public void showLogoutFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.findFragmentByTag("LogoutFragment") == null) {
            LogoutFragment fragment = new LogoutFragment();
            FragmentTransaction t = fragmentManager.beginTransaction();
            t.add(fragment, "LogoutFragment");
            t.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter exists only in DRAWER_MENU mode. The menu is rebuilt on each resume so that
        // login state and remote-config flags are current after returning from another screen.
        if (drawerAdapter != null) {
            List<DrawerMenuAdapter.Entry> items = new ArrayList<>();

            items.add(DrawerMenuAdapter.entry(R.string.menu_home_item, R.drawable.ic_menu_home, HomeActivity.createIntent(this)));
            items.add(DrawerMenuAdapter.entry(R.string.menu_shop_item, R.drawable.ic_menu_rbt_shop, ShopSwipeTabActivity.createIntent(this)));
            items.add(DrawerMenuAdapter.entry(R.string.menu_rbt_library_item, R.drawable.ic_menu_rbt_library, UserLibraryActivity.createIntent(this)));
            items.add(DrawerMenuAdapter.entry(R.string.menu_ig_library_item, R.drawable.ic_menu_pm_library, PersonalMessagesLibraryActivity.newIntent(this)));

            items.add(DrawerMenuAdapter.heading(R.string.menu_my_settings_heading));
            items.add(DrawerMenuAdapter.entry(R.string.menu_callers_item, R.drawable.ic_menu_individual_callers, CallerListActivity.createIntent(this)));
            items.add(DrawerMenuAdapter.entry(R.string.menu_default_item, R.drawable.ic_menu_default_setup, DefaultSettingsActivity.createIntent(this)));
            items.add(DrawerMenuAdapter.entry(R.string.menu_groups_item, R.drawable.ic_menu_groups, GroupListActivity.createIntent(this)));

            items.add(DrawerMenuAdapter.heading(R.string.menu_service_heading));
            items.add(DrawerMenuAdapter.entry(R.string.menu_account_item, R.drawable.ic_menu_my_account_admin, AccountAdminActivity.createIntent(this)));
            items.add(DrawerMenuAdapter.entry(R.string.menu_faq_item, R.drawable.ic_menu_faq, FaqListActivity.createIntent(this)));
            items.add(DrawerMenuAdapter.entry(R.string.menu_data_privacy_statement, R.drawable.ic_menu_privacy_statement, DataPrivacyStatementActivity.createIntent(this)));

            // The feedback entry runs a task instead of starting an intent, and appears only while
            // the remote flag is on.
            if (RemoteConfig.zendeskEnabled.get()) {
                Runnable feedbackTask = () -> UiUtils.openFeedback(this);
                DrawerMenuAdapter.Entry feedbackItem = new DrawerMenuAdapter.Entry(DrawerMenuAdapter.TYPE_ITEM, R.string.menu_feedback_item, R.drawable.ic_menu_feedback, null, feedbackTask, null);
                items.add(feedbackItem);
            }

            items.add(DrawerMenuAdapter.heading(R.string.menu_authentication_heading));
            // Whether a token exists at resume time decides between a logout entry and a login
            // entry.
            if (AuthManager.instance.hasToken()) {
                Runnable logoutTask = this::showLogoutFragment;
                items.add(new DrawerMenuAdapter.Entry(DrawerMenuAdapter.TYPE_ITEM, R.string.menu_logout_item, R.drawable.ic_menu_log_out, null, logoutTask, null));
            }
            else {
                items.add(DrawerMenuAdapter.entry(R.string.menu_login_item, R.drawable.ic_menu_log_in, AuthenticationActivity.createActionIntent(this, "com.altarel.mobile.android.rbtplus.LOGIN")));
            }

            // The entries are replaced as a fixed-size, array-backed list; notifyDataSetChanged
            // then redraws the drawer.
            drawerAdapter.entries = Arrays.asList(items.toArray(new DrawerMenuAdapter.Entry[items.size()]));
            drawerAdapter.notifyDataSetChanged();
        }
    }

    public final FloatingActionButton setupFloatingActionButton(int resId, View.OnClickListener clickListener) {
        // The layout must contain R.id.floating_action_button; the same button object is
        // configured and returned on every call.
        FloatingActionButton floatingActionButton = ActivityViews.requireViewById(this, R.id.floating_action_button);
        floatingActionButton.setIcon(resId);
        floatingActionButton.setOnClickListener(clickListener);

        return floatingActionButton;
    }
}
