/*
 * Tests GroupListActivity against a StubServer whose active subscriber already has a Family group
 * with one member. The config caps group names at 8 characters and the number of groups at 2.
 * Clicking a list row opens GroupSettingsActivity for that name, and the floating button opens a
 * name dialog whose positive button creates a group and opens its settings. Duplicate or blank
 * names and a reached group limit each show an error popup instead. open() returns once the
 * floating button is shown, and createGroup returns the dialog that follows the confirm.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.Backend;
import rbtstub.StubServer;

/** The groups, creating one, opening its settings. */
@RunWith(RobolectricTestRunner.class)
public class GroupListActivityTest {
    private static final String MSISDN = "4915112345678";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        Backend.Subscriber s = server.setStatus(MSISDN, Backend.Status.ACTIVE);
        server.backend().addMember(s, Map.of("groupName", "Family", "callerMsisdn", "4917099999999", "callerName", "Anna"));
        // Both limits reach the app only through the StandIn.loadConfig call that follows.
        server.setConfig("max.length.of.group.name", "8");
        server.setConfig("max.number.of.groups", "2");
        StandIn.loadConfig();
        StandIn.login(server, MSISDN);
    }

    private Activity open() {
        Activity activity = Robolectric.buildActivity(GroupListActivity.class,
                GroupListActivity.createIntent(RbtPlusApplication.instance)).setup().get();
        StandIn.await(() -> activity.findViewById(R.id.floating_action_button).isShown());
        return activity;
    }

    /**
     * Opens the name dialog, enters the name and confirms. It returns the dialog shown after the
     * confirm, which the tests here expect to be an error popup.
     */
    private static AlertDialog createGroup(Activity activity, String name) {
        AlertDialog dialog = (AlertDialog) StandIn.dialog(activity.findViewById(R.id.floating_action_button)::performClick);
        ((EditText) dialog.findViewById(R.id.group_name_text)).setText(name);
        return (AlertDialog) StandIn.dialog(dialog.getButton(DialogInterface.BUTTON_POSITIVE)::performClick);
    }

    @Test
    public void showsTheGroupsOpensOneAndCreatesOneByName() {
        Activity activity = open();
        ListView list = activity.findViewById(android.R.id.list);
        int row = StandIn.shownRow(list, "Family");
        // The row index is used directly as the position, which holds while the list is at its
        // top.
        list.performItemClick(list.getChildAt(row), row, 0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("Family", settings.getStringExtra("groupName"));

        AlertDialog dialog = (AlertDialog) StandIn.dialog(activity.findViewById(R.id.floating_action_button)::performClick);
        EditText name = dialog.findViewById(R.id.group_name_text);
        name.setText("Friends forever");
        // The field cuts input at the 8-character limit: "Friends forever" keeps "Friends ",
        // trailing space included.
        assertEquals("Friends ", name.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent created = StandIn.await(shadowOf(activity)::getNextStartedActivity);
        assertEquals(GroupSettingsActivity.class.getName(), created.getComponent().getClassName());
        // The created name arrives trimmed: "Friends " is opened as "Friends".
        assertEquals("Friends", created.getStringExtra("groupName"));
    }

    @Test
    public void refusesADuplicateOrEmptyNameAndGroupsBeyondTheConfiguredCount() {
        Activity activity = open();
        // "Family" already exists and "  " is blank, so each gets its own error message.
        assertEquals(activity.getString(R.string.settings_error_duplicate_group_name_popup_message), message(createGroup(activity, "Family")));
        assertEquals(activity.getString(R.string.settings_error_invalid_group_name_popup_message), message(createGroup(activity, "  ")));
        // Neither refused name started a settings screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // With the limit lowered to 1 and one group already there, the floating button shows the
        // limit popup straight away, with 1 filled into its text.
        server.setConfig("max.number.of.groups", "1");
        StandIn.loadConfig();
        assertEquals(activity.getString(R.string.settings_error_maximum_groups_popup_message, 1),
                message(StandIn.dialog(activity.findViewById(R.id.floating_action_button)::performClick)));
    }

    /**
     * Reads the text of the dialog's standard message view.
     */
    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
