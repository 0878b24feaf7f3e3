/*
 * Runnable that gives transition names to count views and count target views, pairing the view at
 * each index i with the name at the same index.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;

public class SharedElementTransitionRunnable implements Runnable {
    public final int count;
    public final ArrayList views;
    public final ArrayList names;
    public final ArrayList targetViews;
    public final ArrayList targetNames;

    public SharedElementTransitionRunnable(TransitionImpl impl, int count, ArrayList views, ArrayList names, ArrayList targetViews, ArrayList targetNames) {
        this.count = count;
        this.views = views;
        this.names = names;
        this.targetViews = targetViews;
        this.targetNames = targetNames;
    }

    @Override
    public void run() {
        // Each of the four lists must hold at least count elements, or get() throws.
        for(int i = 0; i < count; ++i) {
            ViewCompatUtils.setTransitionName((View)this.views.get(i), (String)this.names.get(i));
            ((View)this.targetViews.get(i)).setTransitionName((String)this.targetNames.get(i));
        }

    }
}
