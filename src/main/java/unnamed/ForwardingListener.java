/*
 * Turns a drag that starts on a source view into touch events forwarded to a popup's list. While
 * not forwarding, onTouch posts two delayed runnables on ACTION_DOWN: one stops the parent from
 * intercepting, the other tries to start forwarding. It also starts forwarding at once when the
 * pointer leaves the source's bounds plus touch slop. Once onForwardingStarted accepts, the source
 * gets a synthetic ACTION_CANCEL, and later events are remapped into the popup content's
 * coordinates. The forwarding flag carries the state between calls and is also set by the
 * runnable.
 */
package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

public abstract class ForwardingListener implements View.OnTouchListener, View.OnAttachStateChangeListener {
    public final int[] tmpLocation = new int[2];
    public final float touchSlop;
    public final View source;
    public final int tapTimeout;
    public final int longPressTimeout;
    /**
     * Pointer id captured on ACTION_DOWN; moves and forwarded events follow only this pointer, and
     * detaching sets it to -1.
     */
    public int activePointerId;
    public Runnable disallowInterceptRunnable;
    public Runnable forwardingRunnable;
    /**
     * True while events go to the popup; onTouch sets it from its own result and
     * ForwardingRunnable sets it when the timer starts forwarding.
     */
    public boolean forwarding;

    public ForwardingListener(View src) {
        this.source = src;
        src.setLongClickable(true);
        src.addOnAttachStateChangeListener(this);
        this.touchSlop = (float) ViewConfiguration.get(src.getContext()).getScaledTouchSlop();
        this.tapTimeout = ViewConfiguration.getTapTimeout();
        // Midpoint of the tap and long-press timeouts; for example, 100 ms and 400 ms give
        // (100+400)/2 = 250 ms.
        this.longPressTimeout = (this.tapTimeout + ViewConfiguration.getLongPressTimeout()) / 2;
    }

    public abstract Popup getPopup();

    public abstract boolean onForwardingStarted();

    /**
     * Returns true here, so in onTouch an event the popup did not handle dismisses the popup and
     * ends forwarding; a subclass returning false keeps forwarding on.
     */
    public boolean dismissPopup() {
        Popup popup = this.getPopup();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }

        return true;
    }

    public final void cancelPendingRunnables() {
        if (this.forwardingRunnable != null) {
            this.source.removeCallbacks(this.forwardingRunnable);
        }

        if (this.disallowInterceptRunnable != null) {
            this.source.removeCallbacks(this.disallowInterceptRunnable);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final boolean wasForwarding = this.forwarding;
        boolean handled;
        if (wasForwarding) {
            View source = this.source;
            handled = false;
            Popup popup = this.getPopup();
            if (popup != null && popup.isShowing()) {
                PopupContent content = (PopupContent) popup.getListView();
                if (content != null && content.isShown()) {
                    // A copy is shifted from source to screen coordinates and then into the
                    // content's coordinates; for example, a source at y=100 and content at y=300
                    // turn y=50 into 50+100-300 = -150.
                    MotionEvent screenEvent = MotionEvent.obtainNoHistory(event);
                    source.getLocationOnScreen(this.tmpLocation);
                    screenEvent.offsetLocation((float) this.tmpLocation[0], (float) this.tmpLocation[1]);
                    content.getLocationOnScreen(this.tmpLocation);
                    screenEvent.offsetLocation((float) (-this.tmpLocation[0]), (float) (-this.tmpLocation[1]));
                    boolean consumed = content.onForwardedEvent(screenEvent, this.activePointerId);
                    // Only the copy is recycled; the original event still belongs to the caller.
                    screenEvent.recycle();
                    int action = event.getActionMasked();
                    // ACTION_UP and ACTION_CANCEL end forwarding even when the content consumed
                    // them.
                    handled = consumed && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
                }
            }

            if (!handled && this.dismissPopup()) {
                handled = false;
            } else {
                handled = true;
            }
        } else {
            View source = this.source;
            boolean startedForwarding = false;
            boolean sourceAccepted = false;
            if (source.isEnabled()) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // On ACTION_DOWN the only pointer is at index 0.
                        this.activePointerId = event.getPointerId(0);
                        if (this.disallowInterceptRunnable == null) {
                            this.disallowInterceptRunnable = new DisallowInterceptRunnable();
                        }

                        // The runnable objects are created once and reposted on each ACTION_DOWN.
                        source.postDelayed(this.disallowInterceptRunnable, (long) this.tapTimeout);
                        if (this.forwardingRunnable == null) {
                            this.forwardingRunnable = new ForwardingRunnable();
                        }

                        source.postDelayed(this.forwardingRunnable, (long) this.longPressTimeout);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        this.cancelPendingRunnables();
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        int activePointerIndex = event.findPointerIndex(this.activePointerId);
                        if (activePointerIndex >= 0) {
                            float x = event.getX(activePointerIndex);
                            float y = event.getY(activePointerIndex);
                            float slop = this.touchSlop;
                            // The pointer counts as inside while within the view grown by the touch slop.
                            boolean inView = x >= -slop && y >= -slop
                                    && x < (float) (source.getRight() - source.getLeft()) + slop
                                    && y < (float) (source.getBottom() - source.getTop()) + slop;
                            // Leaving the slop region cancels both timers and hands the gesture to
                            // forwarding right away, provided onForwardingStarted accepts.
                            if (!inView) {
                                this.cancelPendingRunnables();
                                source.getParent().requestDisallowInterceptTouchEvent(true);
                                sourceAccepted = true;
                                break;
                            }
                        }
                        break;
                    }
                }
            }

            if (sourceAccepted && this.onForwardingStarted()) {
                startedForwarding = true;
            }

            handled = startedForwarding;
            if (startedForwarding) {
                long now = SystemClock.uptimeMillis();
                // The synthetic ACTION_CANCEL makes the source stop treating the gesture as its
                // own once the popup takes over.
                MotionEvent cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
                this.source.onTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }
        }

        this.forwarding = handled;
        // The event that ends forwarding still returns true, so the source does not see the tail
        // of a forwarded gesture.
        return handled || wasForwarding;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Detaching resets forwarding so a later attach starts from an idle state.
        this.forwarding = false;
        this.activePointerId = -1;
        if (this.disallowInterceptRunnable != null) {
            this.source.removeCallbacks(this.disallowInterceptRunnable);
        }

    }

    public class ForwardingRunnable implements Runnable {
        public ForwardingRunnable() {
        }

        @Override
        public void run() {
            ForwardingListener.this.cancelPendingRunnables();
            View source = ForwardingListener.this.source;
            // The timer starts forwarding only if the source is enabled and not long-clickable,
            // and the subclass accepts through onForwardingStarted.
            if (source.isEnabled() && !source.isLongClickable() && ForwardingListener.this.onForwardingStarted()) {
                source.getParent().requestDisallowInterceptTouchEvent(true);
                long now = SystemClock.uptimeMillis();
                MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
                source.onTouchEvent(event);
                event.recycle();
                ForwardingListener.this.forwarding = true;
            }

        }
    }

    public class DisallowInterceptRunnable implements Runnable {
        public DisallowInterceptRunnable() {
        }

        @Override
        public void run() {
            // The delayed run may happen when the source has no parent, so the parent is
            // null-checked.
            ViewParent parent = ForwardingListener.this.source.getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }
}
