/*
 * Couples the home screen's shrink animation and action bar to a window transition. The shrink
 * starts when the transition starts, and the support action bar is shown when it ends. Cancel,
 * pause and resume are ignored.
 */
package unnamed;

import android.transition.Transition;
import android.view.View;

import com.altarel.mobile.android.rbtplus.ui.activity.HomeActivity;

/**
 * Trigger home activity animation
 *
 */
public class HomeTransitionListener implements Transition.TransitionListener {

    public final HomeActivity activity;
    public final View view;

    public HomeTransitionListener(HomeActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onTransitionStart(Transition transition) {
        HomeActivity.animateShrink(activity, view);
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        // Not reached on cancel, so a cancelled transition leaves the action bar as it was.
        activity.getSupportActionBar().show();
    }

    @Override
    public void onTransitionCancel(Transition transition) {

    }

    @Override
    public void onTransitionPause(Transition transition) {

    }

    @Override
    public void onTransitionResume(Transition transition) {

    }
}
