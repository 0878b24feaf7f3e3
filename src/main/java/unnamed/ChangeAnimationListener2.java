/*
 * Cleans up after a RecyclerView item change animation: it resets the item view and tells the
 * adapter's animator logic that the change is finished.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.recyclerview.widget.RecyclerView;

public class ChangeAnimationListener2 extends AnimatorListenerAdapter {
    public final ViewPropertyAnimator viewAnimator;
    public final View itemView;
    public final RecyclerAdapter.ChangeInfo holder;
    public final RecyclerAdapter animator;

    public ChangeAnimationListener2(RecyclerAdapter animator, RecyclerAdapter.ChangeInfo holder, ViewPropertyAnimator viewAnimator, View itemView) {
        this.animator = animator;
        this.holder = holder;
        this.viewAnimator = viewAnimator;
        this.itemView = itemView;
    }

    @Override
    public void onAnimationEnd(Animator animator1) {
        // Dropping the listener keeps it from firing again for later animations run through the
        // same view's animator.
        this.viewAnimator.setListener(null);
        // The alpha and translation are reset so the recycled view does not keep the animated
        // offset or fade.
        this.itemView.setAlpha(1f);
        this.itemView.setTranslationX(0);
        this.itemView.setTranslationY(0);
        this.animator.dispatchAnimationFinished(this.holder.viewHolder);
        // The holder is removed before dispatchFinishedWhenDone so that call sees this change
        // animation as no longer running.
        this.animator.mChangeAnimations.remove(this.holder.viewHolder);
        this.animator.dispatchFinishedWhenDone();
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // Starting a change animation needs no work beyond requiring the item animator
        RecyclerView.ViewHolder viewHolder = this.holder.viewHolder;
        if (this.animator == null) {
            throw null;
        }
    }
}
