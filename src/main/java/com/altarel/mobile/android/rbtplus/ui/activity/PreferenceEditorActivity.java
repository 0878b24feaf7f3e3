/*
 * Edits the app's default SharedPreferences directly. reloadPreferences builds a PreferenceScreen
 * from a snapshot of every stored entry, sorted by key, with one preference per entry chosen by
 * the value's type. Toolbar menu actions clear all entries, delete chosen keys, or add a key of a
 * chosen type, and each change to the store is followed by reloadPreferences so the screen matches
 * the data. Integer, long and float entries use EditTextPreference subclasses that turn the typed
 * text back into the stored numeric type, so an entry's type does not change to String.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class PreferenceEditorActivity extends PreferenceActivity implements Toolbar.OnMenuItemClickListener {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preference_editor);

        // requireViewById throws if the layout has no view with the actionbar id.
        final Toolbar toolbar = ActivityCompat.requireViewById(this, R.id.actionbar);

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.actionbar_title));
        toolbar.setTitle("Settings");
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.inflateMenu(R.menu.menu_preference_editor);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar.setOnMenuItemClickListener(this);

        reloadPreferences();
    }

    /**
     * Asks for a key name in a text dialog. On OK with non-empty text it stores that type's
     * default value and rebuilds the screen. A name that already exists is overwritten with the
     * default, which also replaces its type.
     */
    public final void promptNewKey(final PreferenceType preferenceType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final EditText editText = new EditText(this);

        builder.setTitle("Enter key");
        builder.setView(editText);

        builder.setPositiveButton(R.string.common_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String key = editText.getText().toString();

                // Empty input closes the dialog and writes nothing.
                if (TextUtils.isEmpty(key)) {
                    return;
                }

                putDefaultValue(key, preferenceType, null);

                reloadPreferences();
            }
        });

        builder.show();
    }

    /**
     * The stored defaults are 0 for int, "" for string, 0.0f for float, 0L for long and true for
     * boolean. apply() updates the in-memory preferences at once and writes to disk later, so a
     * reloadPreferences call right after already sees the new key.
     */
    public final void putDefaultValue(final String key, final PreferenceType preferenceType, final Object value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        switch (preferenceType) {
            case INTEGER:
                sharedPreferences.edit().putInt(key, 0).apply();
                break;

            case STRING:
                sharedPreferences.edit().putString(key, "").apply();
                break;

            case FLOAT:
                sharedPreferences.edit().putFloat(key, 0.0F).apply();
                break;

            case LONG:
                sharedPreferences.edit().putLong(key, 0L).apply();
                break;

            case BOOLEAN:
                sharedPreferences.edit().putBoolean(key, true).apply();
                break;
        }
    }

    /**
     * The type-choice dialog lists Boolean, Integer, Float, Long, String, which is not this
     * declaration order. Indexes are mapped through explicit switches, not ordinal().
     */
    public enum PreferenceType {
        INTEGER,
        STRING,
        FLOAT,
        LONG,
        BOOLEAN,
        ;
    }

    /**
     * Replaces the whole screen on each call. Each preference gets the stored key as both title
     * and key, so it reads and writes that same entry in the default SharedPreferences.
     */
    public final void reloadPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, ?> mapAll = sharedPreferences.getAll();

        getPreferenceManager().createPreferenceScreen(this);
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(this);

        List<Map.Entry<String, ?>> list = new ArrayList<>(mapAll.entrySet());

        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(list, new Comparator<Map.Entry<String, ?>>() {
            @Override
            public int compare(Map.Entry<String, ?> lhs, Map.Entry<String, ?> rhs) {
                return lhs.getKey().compareTo(rhs.getKey());
            }
        });

        for (Map.Entry<String, ?> entry : list) {
            String title = entry.getKey();

            Object value = entry.getValue();

            Preference preference;

            // Strings and numbers get text editors whose summary starts as the current value and
            // is updated by updateSummary when the value changes.
            if (value instanceof String || value instanceof Integer || value instanceof Long || value instanceof Float) {
                if (value instanceof String) {
                    preference = new EditTextPreference(this);
                } else if (value instanceof Integer) {
                    preference = new IntegerPreference(this);
                } else if (value instanceof Long) {
                    preference = new LongPreference(this);
                } else {
                    preference = new FloatPreference(this);
                }

                preference.setSummary(value.toString());
                preference.setOnPreferenceChangeListener(PreferenceEditorActivity::updateSummary);
            } else if (value instanceof Boolean) {
                preference = new SwitchPreference(this);
            } else {
                preference = new Preference(this);
                preference.setSummary(value + " (not editable " + value.getClass().getSimpleName() + ")");
            }

            preference.setTitle(title);
            preference.setKey(title);

            preferenceScreen.addPreference(preference);
        }

        setPreferenceScreen(preferenceScreen);
    }

    /**
     * Handles the toolbar menu items. Each handled item returns true, and any other item is passed
     * to onOptionsItemSelected.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case android.R.id.home:
                finish();
                break;

            // Clearing takes effect only after the user confirms, and then the screen is rebuilt
            // as empty.
            case R.id.action_pref_clear_all: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Please confirm");
                builder.setMessage("Confirm to clear all");

                builder.setNegativeButton(R.string.common_cancel_button, null);

                builder.setPositiveButton(R.string.common_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            PreferenceManager.getDefaultSharedPreferences(PreferenceEditorActivity.this).edit().clear().apply();

                            reloadPreferences();
                        }
                    }
                });

                builder.show();
                break;
            }
            case R.id.action_pref_delete_keys: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Pick keys");

                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                Map<String, ?> mapAll = defaultSharedPreferences.getAll();
                Set<String> stringSet = mapAll.keySet();
                // The keys are sorted the same way reloadPreferences sorts them, and the checked
                // flags in booleans follow that sorted order by index.
                String[] keys = stringSet.toArray(new String[0]);

                Arrays.sort(keys);

                // All flags start false, so no key is preselected.
                final boolean[] booleans = new boolean[stringSet.size()];

                builder.setMultiChoiceItems(keys, booleans, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The value of which is the row index into the sorted keys array.
                        booleans[which] = isChecked;
                    }
                });

                builder.setNegativeButton(R.string.common_cancel_button, null);

                builder.setPositiveButton(R.string.common_delete_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PreferenceEditorActivity.this).edit();

                            // Only checked keys are removed, and they go in a single apply. If
                            // nothing is checked, the store is unchanged and the screen is still
                            // rebuilt.
                            for (int index = 0; index < booleans.length; ++index) {
                                if (booleans[index]) {
                                    editor.remove(keys[index]);
                                }
                            }

                            editor.apply();

                            reloadPreferences();
                        }
                    }
                });

                builder.show();
                break;
            }
            case R.id.action_pref_add_key: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Choose type");

                // The negative button receives which as BUTTON_NEGATIVE (-2), which matches no
                // case, so Cancel only dismisses the dialog.
                builder.setNegativeButton(R.string.common_cancel_button, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                promptNewKey(PreferenceType.BOOLEAN);
                                break;
                            case 1:
                                promptNewKey(PreferenceType.INTEGER);
                                break;
                            case 2:
                                promptNewKey(PreferenceType.FLOAT);
                                break;
                            case 3:
                                promptNewKey(PreferenceType.LONG);
                                break;
                            case 4:
                                promptNewKey(PreferenceType.STRING);
                                break;
                        }
                    }
                });

                // The item index picks the type: 0 Boolean, 1 Integer, 2 Float, 3 Long, 4 String.
                // This list and the switch cases must stay in the same order.
                builder.setItems(new String[]{
                        "Boolean",
                        "Integer",
                        "Float",
                        "Long",
                        "String",
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                promptNewKey(PreferenceType.BOOLEAN);
                                break;
                            case 1:
                                promptNewKey(PreferenceType.INTEGER);
                                break;
                            case 2:
                                promptNewKey(PreferenceType.FLOAT);
                                break;
                            case 3:
                                promptNewKey(PreferenceType.LONG);
                                break;
                            case 4:
                                promptNewKey(PreferenceType.STRING);
                                break;
                        }
                    }
                });

                builder.show();
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Used as the change listener for text and number entries. It shows the new value as text, and
     * returning true lets the change go on to be persisted.
     */
    public static boolean updateSummary(final Preference preference, final Object newValue) {
        preference.setSummary(newValue.toString());

        return true;
    }

    /**
     * Keeps an int entry as an int while editing it as text. getPersistedString fills the editor
     * from the stored int, and persistString parses the text back. For example, "42" is stored as
     * the int 42. "4.2" and an out-of-range "3000000000" both throw NumberFormatException, which
     * shows a toast and stores nothing.
     */
    public static class IntegerPreference extends EditTextPreference {

        public IntegerPreference(final Context context) {
            super(context);

            getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }

        @Override
        public String getPersistedString(final String defaultReturnValue) {
            // A missing entry shows as "0".
            return String.valueOf(getPersistedInt(0));
        }

        @Override
        public boolean persistString(String value) {
            try {
                return persistInt(Integer.valueOf(value));
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), value + " is not an integer", Toast.LENGTH_SHORT).show();

                return false;
            }
        }
    }

    /**
     * Same text-to-number round trip as IntegerPreference, but stored as a long. Text such as
     * "1.5" is rejected with a toast and nothing is stored.
     */
    public static class LongPreference extends EditTextPreference {

        public LongPreference(final Context context) {
            super(context);

            getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }

        @Override
        public String getPersistedString(final String defaultReturnValue) {
            return String.valueOf(getPersistedLong(0));
        }

        @Override
        public boolean persistString(String value) {
            try {
                return persistLong(Long.valueOf(value));
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), value + " is not a long", Toast.LENGTH_SHORT).show();

                return false;
            }
        }
    }

    /**
     * Same round trip, stored as a float. The decimal input flag allows a value like "2.5", which
     * is stored as 2.5f.
     */
    public static class FloatPreference extends EditTextPreference {
        public FloatPreference(final Context context) {
            super(context);

            getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        @Override
        public String getPersistedString(String defaultReturnValue) {
            return String.valueOf(getPersistedFloat(0));
        }

        @Override
        public boolean persistString(String value) {
            try {
                return persistFloat(Float.valueOf(value));
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), value + " is not a float", Toast.LENGTH_SHORT).show();

                return false;
            }
        }
    }
}
