/*
 * Runs one scripted session in the debug editor for the default shared preferences. It seeds three
 * typed keys, opens the activity, then edits, adds, deletes and clears through the activity's
 * dialogs, checking both the stored values and the preference screen after each step. menu()
 * triggers a toolbar item and edit() taps a row; each hands its action to StandIn.dialog and gets
 * back the dialog that opens. click() presses a button and then idles the main looper before the
 * next assertion. findEdit searches a dialog's views for its text field.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The debug editor of the default shared preferences. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceEditorActivityTest {

    private PreferenceEditorActivity activity;

    @Test
    public void listsEditsAddsDeletesAndClearsKeys() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication.instance);
        // Cleared first so that keys left by other tests don't change the count. The keys are put
        // in out of order, so the screen must sort them: a.name comes first, and b.count shows its
        // integer 3 as the summary "3".
        prefs.edit().clear().putInt("b.count", 3).putString("a.name", "Ann").putBoolean("c.flag", false).commit();
        activity = Robolectric.buildActivity(PreferenceEditorActivity.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceScreen();
        assertEquals(3, screen.getPreferenceCount());
        assertEquals("a.name", screen.getPreference(0).getKey());
        assertEquals("3", screen.getPreference(1).getSummary());

        // edit: an integer stays an integer, text that isn't one is refused
        edit(1, "42");
        assertEquals(42, prefs.getInt("b.count", 0));
        assertEquals("42", activity.getPreferenceScreen().getPreference(1).getSummary());
        edit(1, "4x");
        assertEquals(42, prefs.getInt("b.count", 0));

        // add a long key
        ((ShadowAlertDialog) shadowOf(menu(R.id.action_pref_add_key))).clickOnItem(3);
        AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        findEdit(name).setText("d.since");
        click(name, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0L, prefs.getAll().get("d.since"));
        assertEquals(4, activity.getPreferenceScreen().getPreferenceCount());

        // delete two picked keys
        AlertDialog pick = menu(R.id.action_pref_delete_keys);
        // Picks rows 0 and 2 of a.name, b.count, c.flag and d.since, which are a.name and c.flag,
        // leaving b.count and d.since in the store.
        shadowOf(pick.getListView()).performItemClick(0);
        shadowOf(pick.getListView()).performItemClick(2);
        click(pick, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Map.of("b.count", 42, "d.since", 0L), prefs.getAll());

        click(menu(R.id.action_pref_clear_all), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(0, activity.getPreferenceScreen().getPreferenceCount());
    }

    private AlertDialog menu(int item) {
        Toolbar toolbar = activity.findViewById(R.id.actionbar);
        return (AlertDialog) StandIn.dialog(() -> toolbar.getMenu().performIdentifierAction(item, 0));
    }

    /** Opens the preference's editor as a tap does, types the text and confirms. */
    private void edit(int index, String text) {
        ListView list = activity.getListView();
        AlertDialog dialog = (AlertDialog) StandIn.dialog(() -> activity.getPreferenceScreen().onItemClick(list, null, index, 0));
        findEdit(dialog).setText(text);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so that work queued by the button runs before the caller's
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText findEdit(AlertDialog dialog) {
        return findEditIn(dialog.getWindow().getDecorView());
    }

    private static EditText findEditIn(View v) {
        // Searches depth-first and returns the first EditText in child order, or null if the
        // dialog has none.
        if (v instanceof EditText e) return e;
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditIn(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
