/*
 * Checks the share-app prompt. The first test sets a threshold of 2 on the server and resets the
 * stored counter to 0, then saves two tone choices for the "Family" group in
 * GroupSettingsActivity. The prompt must not appear on the settings screen but must appear on the
 * next HomeActivity, where accepting it opens a share chooser and puts the counter back to 0. The
 * second test calls ShareAppDialog.showShareAppPopup directly to check its result with no stored
 * count and with a negative threshold.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.altarel.mobile.android.rbtplus.ui.activity.GroupSettingsActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.HomeActivity;
import com.vodafone.android.app.rbt.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import rbtstub.Backend;
import rbtstub.StubServer;

/** The share prompt, which the home screen shows once the configured number of settings were saved. */
@RunWith(RobolectricTestRunner.class)
public class ShareAppDialogTest {
    private static final String MSISDN = "4915112345678";
    private StubServer server;

    @Test
    public void afterTheConfiguredNumberOfSavedSettingsThePromptOpensTheShareChooser() throws Exception {
        server = StandIn.start();
        Backend.Subscriber s = server.setStatus(MSISDN, Backend.Status.ACTIVE);
        // Both tone ids are put into the subscriber's library so that the two selections below can
        // be saved.
        s.library.put("1001", Long.MAX_VALUE);
        s.library.put("1002", Long.MAX_VALUE);
        // The group must exist on the server before GroupSettingsActivity is opened for "Family".
        server.backend().addMember(s, Map.of("groupName", "Family", "callerMsisdn", "4917099999999"));
        // With the counter reset to 0 below, the first save brings it to 1 and the second to 2,
        // which reaches this threshold.
        server.setConfig("shareApp.popUp.settingsChanges.threshold", "2");
        server.setConfig("shareApp.popUp.share.subject", "Ringback tones");
        server.setConfig("shareApp.popUp.share.content", "Get the app");
        server.setConfig("share.the.joy.pop.up.threshold", "1");
        StandIn.loadConfig();
        StandIn.login(server, MSISDN);
        // commit() writes synchronously, so the reset is in place before any screen reads the
        // counter.
        PreferenceManager.getDefaultSharedPreferences(RbtPlusApplication.instance).edit()
                .putInt("numOfSettings.changes.since.shareAppPopUp", 0).commit();

        AtomicReference<Intent> started = new AtomicReference<>();
        // The wrapper catches the intent that start() would launch instead of launching it, so the
        // activity below is built from exactly that intent.
        GroupSettingsActivity.start(new ContextWrapper(RbtPlusApplication.instance) {
            @Override
            public void startActivity(Intent intent) {
                started.set(intent);
            }
        }, "Family");
        FragmentActivity activity = Robolectric.buildActivity(GroupSettingsActivity.class,
                started.get()).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The floating action button is shown only once the screen is ready, and the tone button
        // is not used before then.
        StandIn.await(() -> activity.findViewById(R.id.floating_action_button).isShown());
        TextView toneText = activity.findViewById(R.id.settings_tone_text);
        for (String[] tone : new String[][] {{"1001", "Summer Breeze"}, {"1002", "Night Train"}}) {
            // Each pass taps the tone button and answers the picker it started with TONE_SELECTED
            // carrying that tone id.
            activity.findViewById(R.id.settings_tone_button).performClick();
            shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent("com.altarel.mobile.android.rbtplus.TONE_SELECTED").putExtra("selectedTone", tone[0]));
            // counted when the app has the save's reply, which it then shows (the stand-in changed before that)
            StandIn.await(() -> tone[1].contentEquals(toneText.getText()));
        }
        // After both saves the group holds only "1002", so each save replaces the group's tones
        // rather than adding to them.
        assertEquals(List.of("1002"), s.groups.get("Family").detail.toneIds);
        // The threshold has been reached, but the prompt is not shown on the settings screen
        // itself.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("shareAppPopup"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(activity)).setup().get();
        ShareAppDialog prompt = StandIn.await(() -> (ShareAppDialog) home.getSupportFragmentManager().findFragmentByTag("shareAppPopup"));
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent chooser = StandIn.await(shadowOf(home)::getNextStartedActivity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Get the app", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Ringback tones", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The -1 default tells a missing value apart from the expected reset to 0 after the prompt
        // was accepted.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("numOfSettings.changes.since.shareAppPopUp", -1));
    }

    @Test
    public void thePromptShowsAtOnceWithoutACountAndNeverWithANegativeThreshold() {
        server = StandIn.start();
        StandIn.loadConfig();
        // showShareAppPopup takes a BaseActivity; DataPrivacyStatementActivity is built as one
        // with the default config and no stored count.
        BaseActivity activity = Robolectric.buildActivity(com.altarel.mobile.android.rbtplus.ui.activity.DataPrivacyStatementActivity.class).setup().get();
        // The first call shows the prompt and returns true, the second returns false, so a call
        // that shows it changes what the next call decides.
        assertEquals(true, ShareAppDialog.showShareAppPopup(activity));
        assertEquals(false, ShareAppDialog.showShareAppPopup(activity));

        // The preferences are cleared as well, so the final false comes from the negative
        // threshold and not from the state left by the calls above.
        server.setConfig("shareApp.popUp.settingsChanges.threshold", "-1");
        StandIn.loadConfig();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        assertEquals(false, ShareAppDialog.showShareAppPopup(activity));
    }
}
