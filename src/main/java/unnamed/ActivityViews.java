/*
 * Static helpers that wrap view lookup and runtime permission requests. The generic return type
 * lets callers get the view type they expect without writing a cast.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import androidx.core.app.ActivityCompat;

/**
 * View lookups and permission requests for activities.
 */
public final class ActivityViews {
    private ActivityViews() {
    }

    /** The view with the id, cast to the type the caller expects; null when there is none. */
    public static <T extends View> T getView(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Searches only the subtree of parent, and returns null when no view in it has the id.
     */
    public static <T extends View> T findView(View parent, int id) {
        return parent.findViewById(id);
    }

    /** The view with the id; throws IllegalArgumentException when there is none. */
    public static <T extends View> T requireViewById(Activity activity, int id) {
        return ActivityCompat.requireViewById(activity, id);
    }

    /**
     * The result arrives in the activity's onRequestPermissionsResult under the same requestCode.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
