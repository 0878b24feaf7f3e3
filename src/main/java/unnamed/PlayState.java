package unnamed;

/**
 * State of the settings preview player. The settings screen treats PREPARING and PLAYING as
 * "playing" (stop icon shown) and only PLAYING shows the progress animation.
 */
public enum PlayState {
    /** Playback was asked for and the audio is being fetched. */
    PREPARING,
    /** Audio is playing. */
    PLAYING,
    /** Nothing is playing. */
    STOPPED
}
