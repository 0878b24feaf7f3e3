/*
 * Shows promotions from the StubServer as popup dialogs on HomeActivity. Two routes are checked: a
 * deep link delivered to a running home screen, and the homepage.promotionPopup.name config read
 * when Home is built. home() fixes the order of config load, login and activity build. dialog()
 * polls the fragment manager for the tag "promotionDialogFragment." plus the promotion id until
 * that fragment has created its AlertDialog. The loading step is tracked separately under
 * "promotionFragment." plus the id, and the tests check both tags.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.altarel.mobile.android.rbtplus.ui.activity.HomeActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.ShowToneActivity;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageView;
import com.vodafone.android.app.rbt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import rbtstub.Backend;
import rbtstub.StubServer;

/** A promotion from the stand-in as the home screen's popup. */
@RunWith(RobolectricTestRunner.class)
public class PromotionPopupFragmentTest {
    private static final String MSISDN = "4915112345678";
    private StubServer server;

    @Before
    public void setUp() {
        server = StandIn.start();
        server.setStatus(MSISDN, Backend.Status.ACTIVE);
    }

    /**
     * Config is loaded before login and both before the activity is built, so any setConfig a test
     * makes before calling home() is what the home screen sees.
     */
    private ActivityController<HomeActivity> home() {
        StandIn.loadConfig();
        StandIn.login(server, MSISDN);
        return Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(RbtPlusApplication.instance)).setup();
    }

    /**
     * Either the fragment or its dialog may not exist yet; both cases return null so that
     * StandIn.await keeps polling.
     */
    private static AlertDialog dialog(FragmentManager fm, String promotionId) {
        return StandIn.await(() -> {
            PopupDialogFragment f = (PopupDialogFragment) fm.findFragmentByTag("promotionDialogFragment." + promotionId);
            return f == null ? null : (AlertDialog) f.getDialog();
        });
    }

    @Test
    public void deepLinkedPopupShowsThePromotionAndItsButtonOpensTheTarget() {
        ActivityController<HomeActivity> controller = home();
        HomeActivity home = controller.get();
        // newIntent hands the resolved deep link to the already running home activity, as a link
        // opened while the app is in front would be.
        controller.newIntent(Logger.resolveIntent(home, "rbtplus://home/promotionPopup/popup"));
        AlertDialog dialog = dialog(home.getSupportFragmentManager(), "popup");
        // The title and artwork come from the server's "popup" promotion, so these checks prove
        // the dialog was filled from the fetched data.
        assertEquals("Welcome back", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        String artwork = ((BetterNetworkImageView) dialog.findViewById(R.id.artwork)).getImageURL();
        assertTrue(artwork, artwork.contains("promo-popup.jpg"));

        // The positive button follows the promotion's target, which here must open
        // ShowToneActivity from the home screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ShowToneActivity.class.getName(), StandIn.await(() -> shadowOf(home).getNextStartedActivity()).getComponent().getClassName());

        // For the id "none" the test expects no popup: the promotionFragment.none entry must
        // remove itself and no dialog fragment may ever be added.
        controller.newIntent(Logger.resolveIntent(home, "rbtplus://home/promotionPopup/none"));
        StandIn.await(() -> home.getSupportFragmentManager().findFragmentByTag("promotionFragment.none") == null);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("promotionDialogFragment.none"));
    }

    @Test
    public void homepagePopupOfTheConfigIsShownOnceAndRemembered() {
        // Set before home(), which loads the config, so the first home screen finds a popup to
        // show.
        server.setConfig("homepage.promotionPopup.name", "popup");
        HomeActivity first = home().get();
        dialog(first.getSupportFragmentManager(), "popup");
        // Showing the popup records its id under homepage.promotionPopup.shown.
        assertEquals("popup", PreferenceManager.getDefaultSharedPreferences(first).getString("homepage.promotionPopup.shown", null));

        // The preferences are not cleared, so the second home screen finds "popup" already
        // recorded and must not even start loading it.
        HomeActivity second = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(first)).setup().get();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("promotionFragment.popup"));
    }
}
