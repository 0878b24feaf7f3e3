/*
 * Three constants with no state; as an enum it is Serializable by the language, so it passes as an
 * extra and comes back as the same constant.
 */
package unnamed;

/**
 * Kind of voice recording the recorder screen makes: a personal message for callers (NORMAL), a
 * shout-out (SHOUTOUT) or a karaoke take over a song (KARAOKE). It travels as a Serializable
 * extra/argument ("voiceRecordingType") from the recorder to the create-UGC screen.
 */
public enum RecordingType {
    NORMAL,
    SHOUTOUT,
    KARAOKE
}
