/*
 * Checks that the tutorial start page lists its sections in the order remote config gives them,
 * and that tapping a row opens the matching settings screen. The test grants the contacts
 * permission, adds two contacts and loads a layout order of DEFAULT before CALLER. It then waits
 * for the list to settle at six rows and clicks the default-tone row and the last contact row.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.Phonebook;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.StubServer;
import unnamed.BaseListFragment;

/** The tutorial start page, its sections in the order remote config gives. */
@RunWith(RobolectricTestRunner.class)
public class TutorialHomeActivityTest {

    private StubServer server;

    @Before
    public void startStandIn() {
        server = StandIn.start();
    }

    @Test
    public void listsTheSectionsInConfigOrderAndATapOpensTheirSettings() {
        RbtPlusApplication app = RbtPlusApplication.instance;
        // The caller section lists phonebook contacts, so it needs the contacts permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Phonebook.add("Anna", "+491701111111");
        Phonebook.add("Ben", "+491702222222");
        // With DEFAULT before CALLER, the all-callers heading is at position 1 and the
        // callers-list heading at position 3.
        server.setConfig("tutorial.layout.order", "DEFAULT;CALLER");
        StandIn.loadConfig();

        TutorialHomeActivity activity = Robolectric.buildActivity(TutorialHomeActivity.class,
                TutorialHomeActivity.createIntent(app)).setup().get();
        ListView list = (ListView) ((BaseListFragment<?, ?>) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment.tutorialHome")).listView;
        // The adapter is set after the fragment loads, so the test waits for it first and then for
        // the full row count.
        ListAdapter adapter = StandIn.await(list::getAdapter);
        // Six rows: the default section and the caller section, whose last two rows are Anna and
        // Ben.
        StandIn.await(() -> adapter.getCount() == 6);
        assertEquals(app.getString(R.string.tutorial_all_callers_heading), heading(list, 1));
        assertEquals(app.getString(R.string.tutorial_callers_list_heading), heading(list, 3));

        // Position 2, the row under the all-callers heading, opens the default tone settings.
        list.performItemClick(adapter.getView(2, null, list), 2, 2);
        assertEquals(DefaultSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Position 5 is the last row, the second contact added, so the caller screen gets "Ben".
        list.performItemClick(adapter.getView(5, null, list), 5, 5);
        Intent caller = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallerSettingsActivity.class.getName(), caller.getComponent().getClassName());
        assertEquals("Ben", caller.getStringExtra("callerName"));
    }

    private static String heading(ListView list, int position) {
        // Builds the row view and reads its heading text view.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text_list_heading)).getText().toString();
    }
}
