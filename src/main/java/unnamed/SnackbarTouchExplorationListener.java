/*
 * Touch-exploration listener that wraps a callback. On each change it passes the callback's this$0
 * and the new flag to BaseTransientBottomBar.j.a.
 */
package unnamed;

import android.view.accessibility.AccessibilityManager;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.BaseTransientBottomBar$j$a;

public class SnackbarTouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {

    public final TouchExplorationCallback manager;

    public SnackbarTouchExplorationListener(TouchExplorationCallback manager) {
        this.manager = manager;
    }

    @Override
    public void onTouchExplorationStateChanged(boolean enabled) {

        // The cast requires the wrapped callback to be a BaseTransientBottomBar$j$a. Any other
        // TouchExplorationCallback throws a ClassCastException here.
        BaseTransientBottomBar.j.a(((BaseTransientBottomBar$j$a) manager).this$0, enabled);
    }

    @Override
    public int hashCode() {

        // Hash and equality follow the wrapped callback, so two wrappers around one callback count
        // as the same listener.
        return manager.hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;

        } else if (obj == null || SnackbarTouchExplorationListener.class != obj.getClass()) {
            return false;

        } else {

            SnackbarTouchExplorationListener other = (SnackbarTouchExplorationListener) obj;
            return manager.equals(other.manager);
        }
    }
}
