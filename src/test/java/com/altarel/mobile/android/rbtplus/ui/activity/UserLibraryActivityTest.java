/*
 * Checks the tone library screen against the stub server. setUp logs a subscriber in and buys
 * three tones through the same purchase request the app sends, and only then builds the activity,
 * so its first load already contains them. Tone 1009 is bought but listed in the
 * userLibrary.hiddenToneIds config. Tone 1013 is bought with the server clock moved 27 days back,
 * which makes that purchase 27 days older than the others. The tests read the rendered rows of
 * list 1 through rows() and press a button in a titled row through click().
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.Backend;
import rbtstub.StubServer;
import unnamed.ApiUrls;
import unnamed.ProfileManager;
import unnamed.SetResponse;

/** The user's tones, as bought at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserLibraryActivityTest {
    private static final String MSISDN = "4915112345678";
    private StubServer server;
    private UserLibraryActivity activity;

    @Before
    public void setUp() {
        server = StandIn.start();
        server.setStatus(MSISDN, Backend.Status.ACTIVE);
        server.setConfig("userLibrary.hiddenToneIds", "1009");
        StandIn.loadConfig();
        StandIn.login(server, MSISDN);
        server.approvePayments(MSISDN, 2);
        buy("1001");
        buy("1009");
        // The clock goes back before buying 1013 and forward again after it, so only that purchase
        // carries the earlier date.
        server.advanceClock(Duration.ofDays(-27));
        buy("1013");
        server.advanceClock(Duration.ofDays(27));
        // The activity is built after all purchases, so its first library load already sees them.
        activity = Robolectric.buildActivity(UserLibraryActivity.class, UserLibraryActivity.createIntent(RbtPlusApplication.instance)).setup().get();
    }

    /** Buys a tone as the tone page does (POST purchase). */
    private static void buy(String rbtId) {
        // The request reports to the same reference through either callback. If an error object
        // arrives, the SetResult cast below fails with ClassCastException instead of a status
        // mismatch.
        AtomicReference<Object> reply = new AtomicReference<>();
        ProfileManager.sendRequest(ApiUrls.baseUrl + "/authenticated/purchase", reply::set, reply::set, Map.of("rbtId", rbtId));
        assertEquals(SetResponse.ResponseStatus.SUCCESS, ((SetResponse.SetResult) StandIn.await(reply::get)).status);
    }

    private List<String> rows() {
        return StandIn.rows(activity, 1);
    }

    private void click(String title, int button) {
        StandIn.click(activity, 1, title, button);
    }

    @Test
    public void boughtTonesAreListedExpiringOnesApartAndOpenTheirPage() {
        // Four rows, not five, because 1009 is hidden by config. Each "-" is a separator row that
        // opens a group.
        assertEquals(List.of("-", "Summer Breeze", "-", "Welcome Gift"), rows());
        click("Welcome Gift", R.id.btn_common_listitem_buy);
        assertEquals(ShowToneActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteAfterConfirmationLeavesTheStandInLibraryAndTheList() {
        click("Summer Breeze", R.id.delete_icon);
        // The confirmation is a DialogFragment tagged deleteToneDialog, and await polls until it
        // is attached.
        DialogFragment dialog = StandIn.await(() -> (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("deleteToneDialog"));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits first for 1001 to leave the server's library and then for its row to go, since
        // both follow the confirmed delete asynchronously.
        StandIn.await(() -> !server.backend().subscriber(MSISDN).library.containsKey("1001"));
        StandIn.await(() -> !rows().contains("Summer Breeze"));
        // Both separator rows remain, although the first group is now empty.
        assertEquals(List.of("-", "-", "Welcome Gift"), rows());
    }
}
