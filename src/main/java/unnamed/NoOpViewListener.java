/*
 * Implements ViewListener with empty attach and detach handlers that ignore both events.
 */
package unnamed;

import android.view.View;

public class NoOpViewListener implements ViewListener {
    @Override
    public void onViewAttached(View view) {
    }

    @Override
    public void onViewDetached(View view) {
    }
}
