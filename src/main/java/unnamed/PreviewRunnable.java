/*
 * Keeps the preview's progress line in step with the tone playback by rescheduling itself on the
 * screen's root view every FRAME_MILLIS. It reads the screen's play state and tone manager and
 * writes the progress of the animation view.
 */
package unnamed;

import java.lang.ref.WeakReference;

/**
 * Moves the progress line of a settings screen's preview animation while the preview plays. The
 * preview plays the greeting, then the tone, so the line covers the upper half during the greeting
 * and the lower half during the tone.
 *
 * It is started on the first preview click and then runs every frame for as long as the screen's
 * view exists; when the view is gone it stops and clears the screen's reference, so the next
 * preview click starts a new one.
 */
public class PreviewRunnable implements Runnable {

    public static final long FRAME_MILLIS = 50;

    public final WeakReference<AbstractIgtSettingsFragment> fragmentRef;

    public PreviewRunnable(AbstractIgtSettingsFragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void run() {
        // The screen is held only weakly, so a discarded screen is not kept alive; returning
        // without reposting ends the loop.
        AbstractIgtSettingsFragment fragment = fragmentRef.get();
        if (fragment == null) {
            return;
        }
        if (fragment.rootView == null || !fragment.isAdded() || fragment.playAnimationView == null) {
            fragment.previewRunnable = null;
            return;
        }
        if (fragment.playState == PlayState.PLAYING && fragment.toneManager != null) {
            // Two entries are queued (greeting, tone); each gets half of the height.
            double progress = (fragment.toneManager.currentIndex + fragment.toneManager.getProgress()) / 2.0;
            // For example, currentIndex 1 with getProgress 0.4 gives 0.7. The view is redrawn only
            // when the value changes.
            if (progress != fragment.playAnimationView.progress) {
                fragment.playAnimationView.progress = progress;
                fragment.playAnimationView.invalidate();
            }
        }
        // The loop reposts even when not playing, so a later play moves the line again without a
        // new click.
        fragment.rootView.postDelayed(this, FRAME_MILLIS);
    }
}
