/*
 * Tests the navigation drawer, the up button, the drawer screens' search box and
 * PopupDialogFragment on ShopSwipeTabActivity and ArtistToneListActivity. drawerTitles turns the
 * drawer adapter's entries into their resource strings, and select clicks an entry by that title
 * through the ListView, so tests refer to entries by visible text. The drawer's last entries
 * depend on login and on the zendesk.enabled config. Dialog results are collected by the Listener
 * fragment, which records each button and tag pair it receives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.altarel.mobile.android.rbtplus.ui.activity.ArtistToneListActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.CallerListActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.SearchActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.ShopSwipeTabActivity;
import com.vodafone.android.app.rbt.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rbtstub.StubServer;

/** The drawer, up/back, the search box of the drawer screens, and their dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DrawerActivityTest {

    private StubServer server;
    private final RbtPlusApplication app = RbtPlusApplication.instance;

    @Before
    public void startStandIn() {
        server = StandIn.start();
        StandIn.loadConfig();
    }

    @Test
    public void drawerListsItsEntriesOpensThemAndTheSearchBoxSuggestsAndSearches() {
        ShopSwipeTabActivity shop = Robolectric.buildActivity(ShopSwipeTabActivity.class,
                ShopSwipeTabActivity.createIntent(app)).setup().get();

        // Logged out, the drawer has 14 entries and ends with Log in.
        assertEquals(List.of("Home", "Shop", "My ringback tones", "My messages", "My settings", "Callers", "All callers",
                "Groups", "Service", "My account", "Help", "Data privacy", "Account", "Log in"), drawerTitles(shop));
        select(shop, "Callers");
        assertEquals(CallerListActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());

        SearchView search = StandIn.find(shop.getWindow().getDecorView(), SearchView.class);
        search.setQuery("summer", false);
        // Advances the main looper by the configured suggestion delay so the pending suggestion
        // request runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RemoteConfig.searchSuggestionsDelay.get().millis));
        // Two suggestions are expected for "summer".
        StandIn.await(() -> shop.suggestionAdapter.getCount() == 2);
        View row = null;
        for (String term : List.of("Summer Breeze", "Summer Nights Remix")) {
            // The row index is chosen by title length. "Summer Breeze" has 13 characters and gives
            // 0, while "Summer Nights Remix" is longer and gives 1. The loop ends with row on the
            // second suggestion.
            row = shop.suggestionAdapter.getView(term.length() > 13 ? 1 : 0, null, (ViewGroup) search.getRootView());
            assertEquals(term, ((TextView) row.findViewById(R.id.search_suggestion_term)).getText().toString());
        }
        row.performClick();
        // Clicking a suggestion starts a search with its term as the searchKey extra.
        assertEquals("Summer Nights Remix", shadowOf(shop).getNextStartedActivity().getStringExtra("searchKey"));

        // The query is submitted with surrounding spaces, and the searchKey arrives trimmed as
        // orbit.
        search.setQuery(" orbit ", true);
        Intent searched = shadowOf(shop).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), searched.getComponent().getClassName());
        assertEquals("orbit", searched.getStringExtra("searchKey"));
    }

    @Test
    public void loggedInDrawerOffersFeedbackAndLogoutWhichRevokesTheTokenAndUpGoesBack() {
        StandIn.login(server, "491701234567");
        server.setConfig("zendesk.enabled", "true");
        StandIn.loadConfig();
        ShopSwipeTabActivity shop = Robolectric.buildActivity(ShopSwipeTabActivity.class,
                ShopSwipeTabActivity.createIntent(app)).setup().get();
        List<String> titles = drawerTitles(shop);
        // Indices 11 to 14 of the list: when logged in with zendesk enabled, Feedback follows Data
        // privacy and Log out takes the place of Log in.
        assertEquals(List.of("Data privacy", "Feedback", "Account", "Log out"), titles.subList(11, 15));

        select(shop, "Log out");
        // Runs the posted work so the LogoutFragment is attached.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shop.getSupportFragmentManager().findFragmentByTag("LogoutFragment"));
        // Logout must revoke the token, after which some activity is started.
        StandIn.await(() -> !AuthManager.instance.hasToken());
        assertNotNull(StandIn.await(() -> shadowOf(shop).getNextStartedActivity()));

        ArtistToneListActivity artist = Robolectric.buildActivity(ArtistToneListActivity.class,
                ArtistToneListActivity.createIntent(app, "DJ Orbit")).setup().get();
        // This screen has no drawer list, and pressing home finishes it.
        assertNull(artist.navList);
        shadowOf(artist).clickMenuItem(android.R.id.home);
        assertTrue(artist.isFinishing());
    }

    @Test
    public void dialogsShowTheirTextsAndButtonsAndReportThePressedButtonOnce() {
        ShopSwipeTabActivity shop = Robolectric.buildActivity(ShopSwipeTabActivity.class,
                ShopSwipeTabActivity.createIntent(app)).setup().get();
        // " a " trims to one character, so it is refused with a dialog and starts no search.
        shop.onQueryTextSubmit(" a ");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog tooShort = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please enter at least 2 characters.", ((TextView) tooShort.findViewById(android.R.id.message)).getText().toString());
        assertEquals("OK", tooShort.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertNull(shadowOf(shop).getNextStartedActivity());

        Listener listener = new Listener();
        // commitNow attaches the listener fragment at once, so it can be handed to the dialog as
        // its listener.
        shop.getSupportFragmentManager().beginTransaction().add(listener, "listener").commitNow();
        PopupDialogFragment.newBuilder().setTitle("Keep it?").setMessage(R.string.common_error_popup_message)
                .setPositive(PopupDialogFragment.PopupAction.CALLBACK, R.string.common_error_popup_button_ok)
                .setNegative(PopupDialogFragment.PopupAction.CALLBACK, R.string.menu_logout_item)
                .setCancelAction(PopupDialogFragment.DialogButton.NEGATIVE)
                .setFragmentListener(listener).build().show(shop.getSupportFragmentManager(), "ask");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Log out", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Presses positive and then negative. Only the first press is reported, and the dialog is
        // closed after it.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE + ":ask"), listener.results);
        assertFalse(ask.isShowing());
    }

    /** The fragment that takes a dialog's results. */
    public static class Listener extends Fragment implements PopupDialogFragment.PopupListener {
        /**
         * Each entry has the form button:tag. For example, BUTTON_POSITIVE on the ask dialog gives
         * "-1:ask", since BUTTON_POSITIVE is -1.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void onDialogResult(PopupDialogFragment dialog, int button, String tag) {
            results.add(button + ":" + tag);
        }
    }

    private static List<String> drawerTitles(DrawerActivity activity) {
        List<String> titles = new ArrayList<>();
        for (DrawerMenuAdapter.Entry entry : activity.drawerAdapter.entries) {
            // Titles are resolved through the activity, so they are the strings of the test's
            // resources.
            titles.add(activity.getString(entry.titleId));
        }
        return titles;
    }

    private static void select(DrawerActivity activity, String title) {
        ListView list = activity.navList;
        int position = drawerTitles(activity).indexOf(title);
        // The row view is built from the adapter and passed with the position as both position and
        // id. performItemClick then calls the list's item click listener with it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
