package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import rbtstub.Backend;
import rbtstub.StubServer;
import unnamed.DefaultSettingsFragment;
import unnamed.Models;
import unnamed.ProfileManager;

/** J26: the default setting, its tone and greeting saved and deleted at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DefaultSettingsActivityTest {
    private static final String MSISDN = "491701234567";
    private StubServer server;

    @Before
    public void start() {
        server = StandIn.startSubscriber(MSISDN);
    }

    @After
    public void stop() { server.stop(); }

    @Test
    public void toneAndGreetingArePickedSavedAndDeleted() {
        StandIn.buy("1013");
        DefaultSettingsActivity a = open();
        ShadowActivity shadow = shadowOf(a);
        a.findViewById(R.id.settings_tone_button).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(ToneSettingsWithShuffleActivity.class.getName(), pick.getComponent().getClassName());
        shadow.receiveResult(pick, Activity.RESULT_OK, tone("1013"));
        StandIn.await(() -> List.of("1013").equals(detail().toneIds));
        TextView tone = a.findViewById(R.id.settings_tone_text);
        StandIn.await(() -> "Welcome Gift".contentEquals(tone.getText()));

        a.findViewById(R.id.settings_igt_button).performClick();
        pick = shadow.getNextStartedActivity();
        assertEquals(IgtSettingsActivity.class.getName(), pick.getComponent().getClassName());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent("com.altarel.mobile.android.rbtplus.TONE_SELECTED")
                .putExtra("selectedIgt", Models.Tone.newBuilder().setId("5001").build().toByteArray()));
        StandIn.await(() -> "5001".equals(detail().igtId));

        ((AlertDialog) StandIn.dialog(a.findViewById(R.id.settings_reset_button)::performClick))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> detail().type == Backend.ToneType.STANDARD && detail().igtId == null);
    }

    @Test
    public void aSettingIsRefusedForAUserWhoIsNotActive() {
        StandIn.buy("1013");
        server.setStatus(MSISDN, Backend.Status.SUSPENDED);
        ProfileManager.resetSession();
        DefaultSettingsActivity a = open();
        a.findViewById(R.id.settings_tone_button).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, tone("1013"));
        // a progress dialog may come first: wait for the error popup
        String message = a.getString(R.string.common_error_popup_message);
        StandIn.await(() -> {
            TextView shown = ShadowDialog.getLatestDialog() == null ? null
                    : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return shown != null && message.equals(shown.getText().toString());
        });
        assertEquals(Backend.ToneType.STANDARD, detail().type);
    }

    private static Intent tone(String id) {
        return new Intent("com.altarel.mobile.android.rbtplus.TONE_SELECTED").putExtra("selectedTone", id);
    }

    private Backend.Detail detail() {
        synchronized (server.backend()) {
            return server.backend().subscriber(MSISDN).defaultDetail;
        }
    }

    private static DefaultSettingsActivity open() {
        DefaultSettingsActivity a = Robolectric.buildActivity(DefaultSettingsActivity.class,
                DefaultSettingsActivity.createIntent(RbtPlusApplication.instance)).setup().get();
        DefaultSettingsFragment f = (DefaultSettingsFragment) a.getSupportFragmentManager().findFragmentByTag("fragment.defaultCallerSettings");
        StandIn.await(() -> f.callerInfo);
        return a;
    }
}
