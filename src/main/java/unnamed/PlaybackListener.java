/*
 * One-method callback; implementers react to each PlaybackState the controller reports.
 */
package unnamed;

/**
 * Told by the {@link PlaybackController} when it starts or stops recording or playing, on the main
 * thread.
 */
public interface PlaybackListener {
    void onStateChanged(PlaybackState state);
}
