/*
 * Tests ForceActiveUserActivity, which is opened with a Bundle it must hand back. For a logged-in
 * active subscriber it finishes with RESULT_OK, a profile byte array, and the bundle returned as
 * passThroughData. Without a login it locks the navigation drawer closed and starts
 * AuthenticationActivity.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.Backend;
import rbtstub.StubServer;

/** A feature held back until the user is an active subscriber. */
@RunWith(RobolectricTestRunner.class)
public class ForceActiveUserActivityTest {
    private static final String MSISDN = "491701234567";
    private StubServer server;

    @Before
    public void startStandIn() {
        server = StandIn.start();
        // The config is loaded for every test before any screen is opened.
        StandIn.loadConfig();
    }

    private static ForceActiveUserActivity open() {
        // The tile entry is the marker checked later in the passThroughData result.
        Bundle data = new Bundle();
        data.putString("tile", "invite");
        return Robolectric.buildActivity(ForceActiveUserActivity.class,
                ForceActiveUserActivity.createIntent(RbtPlusApplication.instance, data)).setup().get();
    }

    @Test
    public void activeUserGetsTheProfileAndTheCallersDataBack() {
        StandIn.login(server, MSISDN);
        server.setStatus(MSISDN, Backend.Status.ACTIVE);
        ForceActiveUserActivity activity = open();
        // Finishing happens after setup has returned, so it is awaited.
        StandIn.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Only the presence of the profile bytes is checked, not their content.
        assertNotNull(result.getByteArrayExtra("profile"));
        assertEquals("invite", result.getBundleExtra("passThroughData").getString("tile"));
    }

    @Test
    public void withoutLoginTheLoginComesFirstWithTheDrawerLocked() {
        ForceActiveUserActivity activity = open();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The lock is checked straight after setup, before the login start is awaited.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        Intent login = StandIn.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(AuthenticationActivity.class.getName(), login.getComponent().getClassName());
    }
}
