/*
 * Renames views for a transition. For each view that has a transition name, it finds the map entry
 * whose value equals that name and sets the view's transition name to that entry's key, or to null
 * if no value matches.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ViewTransitionNamer implements Runnable {

    public final ArrayList views;
    public final Map nameMap;

    public ViewTransitionNamer(final TransitionImpl transition, final ArrayList views, final Map nameMap) {
        this.views = views;
        this.nameMap = nameMap;
    }

    @Override
    public void run() {
        for (int i = 0, count = views.size(); i < count; ++i) {
            final View view = (View)views.get(i);
            final String viewName = ViewUtils.getTransitionName(view);

            // Views without a transition name are left untouched.
            if (viewName != null) {
                String name = null;

                // This is a linear scan by value. If several keys share a value, the first one in
                // the map's iteration order wins.
                for (Iterator iterator = nameMap.entrySet().iterator(); iterator.hasNext(); ) {
                    final Map.Entry entry = (Map.Entry) iterator.next();

                    if (viewName.equals(entry.getValue())) {
                        name = (String) entry.getKey();
                        break;
                    }
                }

                view.setTransitionName(name);
            }
        }
    }
}
