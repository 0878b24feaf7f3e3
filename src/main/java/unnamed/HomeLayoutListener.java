/*
 * Waits for a global layout pass on the hidden view, hides it, and starts the home screen's reveal
 * animation from the anchor view.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

import com.altarel.mobile.android.rbtplus.ui.activity.HomeActivity;

public class HomeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final HomeActivity homeActivity;
    public final View hiddenView;
    public final View anchorView;

    public HomeLayoutListener(HomeActivity homeActivity, View hiddenView, View anchorView) {
        this.homeActivity = homeActivity;
        this.hiddenView = hiddenView;
        this.anchorView = anchorView;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistering first makes the listener one-shot, so later layout passes do not start the
        // reveal again.
        hiddenView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        hiddenView.setVisibility(View.INVISIBLE);

        HomeActivity.animateReveal(homeActivity, hiddenView, anchorView);
    }
}
