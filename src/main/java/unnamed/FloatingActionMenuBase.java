/*
 * Keeps overlayShown in step with the expanded state. expand() adds the overlay only when none is
 * shown, and both collapse paths remove it only when one is. The flag stops a repeated expand or
 * collapse from adding or removing the overlay twice.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

/**
 * Floating action menu that lays an overlay over the screen while it is expanded: expanding adds
 * the overlay ({@link #addOverlay()}), collapsing removes it ({@link #removeOverlay()}), and
 * removing the overlay (e.g. a touch outside the menu) collapses the menu.
 */
public class FloatingActionMenuBase extends FloatingActionsMenu {
    public boolean overlayShown;

    /** Plain layout parameters for the overlay views this menu adds to other containers. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    public FloatingActionMenuBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void expand() {
        super.expand();
        if (!overlayShown) {
            addOverlay();
        }
    }

    @Override
    public void collapse() {
        super.collapse();
        if (overlayShown) {
            removeOverlay();
        }
    }

    @Override
    public void collapseImmediately() {
        super.collapseImmediately();
        if (overlayShown) {
            removeOverlay();
        }
    }

    /** Subclasses add their overlay views, then call this. */
    public void addOverlay() {
        overlayShown = true;
    }

    /** Subclasses remove their overlay views, then call this; the menu collapses. */
    public void removeOverlay() {
        // The flag is cleared first. super.collapse() is used instead of collapse(), so collapsing
        // from here does not call back into removeOverlay.
        overlayShown = false;
        if (isExpanded()) {
            super.collapse();
        }
    }
}
