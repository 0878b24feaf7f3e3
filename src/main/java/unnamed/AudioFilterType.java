/*
 * Kind tag for filter items. The ordinal is what gets stored, so reordering the constants would
 * change the meaning of values already stored.
 */
package unnamed;

/**
 * Kind of filter an {@code AudioFilterItem} stands for: a built-in voice effect (its value is the
 * {@link VoiceEffect} ordinal) or a background noise of the noise shop (its value is the position
 * in that shop). The constants travel as ordinals in parcels, so new kinds go at the end.
 */
public enum AudioFilterType {
    VOICE_EFFECT,
    BACKGROUND_NOISE
}
