/*
 * Frame tick for a recording view: each run reads the view's recording state, pushes the elapsed
 * time to its progress ring and reposts itself every 16 ms until recording stops or the view holds
 * another runnable.
 */
package unnamed;

import android.os.SystemClock;
import android.widget.VideoView;

import com.altarel.mobile.android.rbtplus.ui.RecordButtonProgressView;

/**
 * Drives the progress ring of a {@link RecordButtonProgressView} while it records: about once a
 * frame it sets the elapsed recording time (the karaoke video's position when a video plays) and
 * ends the recording, as if the button were released, once the allowed duration is reached. It
 * stops by itself when the view drops it from {@code progressRunnable} or stops recording.
 */
public class ProgressUpdater implements Runnable {
    /** Delay between two updates, in milliseconds (about one frame at 60 fps). */
    public static final long FRAME_MS = 16L;

    public final RecordButtonProgressView view;

    public ProgressUpdater(RecordButtonProgressView view) {
        this.view = view;
    }

    @Override
    public void run() {
        final RecordButtonProgressView v = view;
        // A stale updater, left after the view stopped or switched runnables, ends here without
        // reposting.
        if (!v.recording || v.progressRunnable != this) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - v.recordStartTime;
        final VideoView video = v.karaokeVideoView;
        if (video != null && video.isPlaying()) {
            // A playing video's position replaces the clock, so the ring follows the video.
            elapsed = video.getCurrentPosition();
        }
        if (elapsed >= v.durationMs) {
            // Clamps to full: with durationMs 30000 and elapsed 30012, progress is set to 30000.
            RecordButtonProgressView.updateProgress(v, (int) v.durationMs);
            // The video's own completion ends a karaoke recording; the time limit ends the others.
            if (video == null) {
                v.stopRecording(false);
            }
            // Reposts only while the view still records with this updater, which holds when a
            // video is present and stopRecording was skipped.
            if (v.recording && v.progressRunnable == this) {
                v.postDelayed(this, FRAME_MS);
            }
            return;
        }
        RecordButtonProgressView.updateProgress(v, (int) Math.max(0, elapsed));
        v.postDelayed(this, FRAME_MS);
    }
}
