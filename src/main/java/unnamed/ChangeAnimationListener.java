/*
 * Resets an item view's alpha and translation when its change animation ends, then reports
 * completion to the adapter. The adapter then drops the holder from its running change animations
 * and checks whether the whole animation pass is done.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

public class ChangeAnimationListener extends AnimatorListenerAdapter {
    public final RecyclerAdapter adapter;
    public final RecyclerAdapter.ViewHolder holder;
    public final ViewPropertyAnimator animator;
    public final View itemView;

    public ChangeAnimationListener(RecyclerAdapter adapter, RecyclerAdapter.ViewHolder holder, ViewPropertyAnimator animator, View itemView) {
        this.adapter = adapter;
        this.holder = holder;
        this.animator = animator;
        this.itemView = itemView;
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // The listener is cleared first so that a later animation started on this animator does
        // not call back into this listener.
        this.animator.setListener(null);
        itemView.setAlpha(1);
        itemView.setTranslationX(0);
        itemView.setTranslationY(0);
        adapter.dispatchAnimationFinished(holder.viewHolder);
        adapter.mChangeAnimations.remove(holder.viewHolder);
        adapter.dispatchFinishedWhenDone();
    }
}
