/*
 * Connects a SettingItemListFragment to ProfileManager. load registers one profile listener per
 * fragment, replacing any earlier one, and removes it when the fragment's lifecycle reaches
 * ON_DESTROY; it then starts a profile fetch whose success and error both go to the given
 * callback. A profile change reaches the fragment through onDataUpdated only while the fragment is
 * added and the profile is not null.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.android.volley.Response;

/**
 * Loads the profile for a settings list and keeps the list current: the profile is fetched
 * (through the profile cache) into the list's load callback, and every later change of the cached
 * profile is passed to the list as long as the list fragment exists.
 */
public final class DataLoader {
    private DataLoader() {
    }

    /** A list that takes profile changes. */
    public interface DataListener {
        void onDataUpdated(Object data);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void load(final SettingItemListFragment fragment, BaseListFragment.ResultCallback callback) {
        final ProfileManager.ProfileListener listener = new ProfileManager.ProfileListener() {
            @Override
            public void onProfileChanged(CallerSettings.CallerSetting profile) {
                if (fragment.isAdded() && profile != null) {
                    fragment.onDataUpdated(profile);
                }
            }
        };
        // Removing the previous listener keeps repeated loads from stacking listeners that would
        // each deliver the same change.
        if (fragment.profileListener != null) {
            ProfileManager.instance.listeners.remove(fragment.profileListener);
        }
        fragment.profileListener = listener;
        ProfileManager.instance.listeners.add(listener);
        // Each call adds its own observer, which removes only that call's listener; that is
        // harmless if the listener was already replaced.
        fragment.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    ProfileManager.instance.listeners.remove(listener);
                }
            }
        });
        // One callback object serves as both success and error listener; the raw cast needs it to
        // implement Response.Listener.
        ProfileManager.fetchProfile((Response.Listener) callback, callback);
    }
}
