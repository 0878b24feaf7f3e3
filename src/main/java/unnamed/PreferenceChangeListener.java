/*
 * Shared listener that refreshes a preference's summary from the new value, then returns true so
 * that the change is stored.
 */
package unnamed;

import android.preference.Preference;

import com.altarel.mobile.android.rbtplus.ui.activity.PreferenceEditorActivity;

public final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    /** Create a new {@link PreferenceChangeListener} object. */
    private PreferenceChangeListener() {
        super();
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        PreferenceEditorActivity.updateSummary(preference, newValue);
        return true;
    }

    /**
     * With the constructor private, this single stateless object can be attached to any number of
     * preferences.
     */
    public static final PreferenceChangeListener INSTANCE = new PreferenceChangeListener();
}
