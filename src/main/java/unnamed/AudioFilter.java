/*
 * Abstract base that adds a name and a title to an AudioEffect. Subclasses supply apply.
 */
package unnamed;

/**
 * An effect the user can choose for a recording on the create screen: one of the built-in voice
 * effects ({@link SoundEffect}) or a background noise from the noise shop
 * ({@link BackgroundNoise#toFilter()}). The {@link PlaybackController} applies the chosen filter
 * when the recording is previewed and when its samples are taken for the upload.
 */
public abstract class AudioFilter implements AudioEffect {
    /** Name of the filter, used when it is applied (for a background noise, the noise tone's id). */
    public String name;
    /** Title shown to the user and sent to tracking. */
    public String title;

    public AudioFilter() {
        // Leaves both fields null; they are public and can be set later.
        this(null, null);
    }

    public AudioFilter(String name, String title) {
        this.name = name;
        this.title = title;
    }

    @Override
    public String toString() {
        // Debug form, for example ResourceEffect[id, 'title'].
        return getClass().getSimpleName() + "[" + name + ", '" + title + "']";
    }
}
