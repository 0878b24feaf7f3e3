/*
 * Checks that a key set at the stub server reaches the remote configuration viewer:
 * StandIn.loadConfig pulls the configuration while the server runs, and only after the server
 * stops is the activity built, so its rows come from what was loaded.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import com.altarel.mobile.android.rbtplus.ui.StandIn;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.StubServer;

/** The remote configuration viewer lists the cached pairs. */
@RunWith(RobolectricTestRunner.class)
public class OtaConfigurationViewActivityTest {

    @Test
    public void listsTheCachedConfiguration() {
        StubServer server = StandIn.start();
        try {
            server.setConfig("preinstall.notification.title", "Hello there");
            StandIn.loadConfig();
        } finally {
            server.stop();
        }
        ListAdapter rows = Robolectric.buildActivity(OtaConfigurationViewActivity.class).setup().get().getListAdapter();
        boolean found = false;
        for (int i = 0; i < rows.getCount(); i++) {
            // A row matches only if it equals a map with exactly the two entries key and value.
            found |= rows.getItem(i).equals(Map.of("key", "preinstall.notification.title", "value", "Hello there"));
        }
        assertTrue(found);
    }
}
