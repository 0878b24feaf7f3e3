/*
 * Mixes a decoded media track into voice samples: apply scales the voice by voiceGain, adds the
 * source scaled by sourceGain after shifting it by offsetSeconds, optionally wrapping the source,
 * and passes each sum through AudioEffect.clip. The source comes from getSourceSamples, which
 * decodes once through decode and findAudioTrack and caches the result under the object's lock; a
 * decoding failure leaves the voice unmixed and is retried on the next apply.
 */
package unnamed;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.util.Arrays;

/**
 * Mixes the audio of a media source into the recording: the karaoke backing track (a raw resource)
 * or a background noise from the noise shop. The source is decoded with {@link AudioDecoder} the
 * first time the effect is applied, brought to the engine's sample rate and kept for later uses.
 * The result has the length of the recording; a looping source (background noise) repeats until
 * the recording ends.
 */
public class ResourceEffect extends AudioFilter {
    public final Context context;
    public final Uri uri;
    /** Index of the track to decode; if it is not an audio track, the first audio track is used. */
    public final int track;
    /** Level of the recorded voice in the mix. */
    public final double voiceGain;
    /** Level of the source in the mix. */
    public final double sourceGain;
    /**
     * Where the source starts relative to the recording, in seconds: positive when the source
     * started after the recording (it is moved later), negative when it started before.
     */
    public final double offsetSeconds;
    /** Whether the source repeats until the recording ends. */
    public final boolean loop;

    /** Decoded source, at the engine's sample rate. */
    public short[] sourceSamples;

    public ResourceEffect(Context context, Uri uri, int track, double voiceGain, double sourceGain, double offsetSeconds) {
        this(context, uri, track, voiceGain, sourceGain, offsetSeconds, false, null, null);
    }

    public ResourceEffect(Context context, Uri uri, int track, double voiceGain, double sourceGain, double offsetSeconds,
                          boolean loop, String name, String title) {
        super(name, title);
        // Keeps the application context when there is one, so the cached effect does not hold on
        // to the caller's context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.uri = uri;
        this.track = track;
        this.voiceGain = voiceGain;
        this.sourceGain = sourceGain;
        this.offsetSeconds = offsetSeconds;
        this.loop = loop;
    }

    @Override
    public short[] apply(short[] samples) {
        final short[] source;
        try {
            source = getSourceSamples();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be decoded leaves the voice alone rather than losing it.
            Logger.logException(e);
            // A copy is returned, so the result is never the caller's own array.
            return samples.clone();
        }
        final short[] out = new short[samples.length];
        // Offset in samples: if SAMPLE_RATE is 44100, an offset of 0.5 s gives a shift of 22050,
        // so output sample i uses source sample i - 22050 and the first 22050 samples carry voice
        // only.
        final int shift = (int) Math.round(offsetSeconds * PlaybackController.SAMPLE_RATE);
        for (int i = 0; i < samples.length; i++) {
            double value = samples[i] * voiceGain;
            int j = i - shift;
            if (loop && source.length > 0) {
                // Double modulo wraps negative indices too: with a 100-sample source, j = -1
                // becomes 99 and j = 250 becomes 50.
                j = ((j % source.length) + source.length) % source.length;
            }
            // Without looping, positions outside the source add nothing, so the voice passes
            // through alone before the source starts and after it ends.
            if (j >= 0 && j < source.length) {
                value += source[j] * sourceGain;
            }
            out[i] = AudioEffect.clip(value);
        }
        return out;
    }

    /**
     * Decodes the source on first use.
     */
    public final synchronized short[] getSourceSamples() throws IOException {
        // A failed decode leaves the field null, so the next call tries again; the lock keeps two
        // threads from decoding at once.
        if (sourceSamples == null) {
            sourceSamples = decode(context, uri, track);
        }
        return sourceSamples;
    }

    /**
     * Decodes a whole audio track to mono samples at {@link PlaybackController#SAMPLE_RATE}.
     */
    public static short[] decode(Context context, Uri uri, int track) throws IOException {
        final int audioTrack = findAudioTrack(context, uri, track);
        final AudioDecoder decoder = new AudioDecoder(context, uri, audioTrack);
        int sampleRate = PlaybackController.SAMPLE_RATE;
        // Starts with room for one second of samples and grows as chunks arrive.
        short[] all = new short[PlaybackController.SAMPLE_RATE];
        int count = 0;
        try {
            final MediaFormat format = decoder.extractor.getTrackFormat(audioTrack);
            if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
            final short[] chunk = new short[4096];
            int read;
            // A negative count ends the stream; each chunk read into the 4096-sample buffer is
            // appended.
            while ((read = decoder.read(chunk)) >= 0) {
                if (count + read > all.length) {
                    // Doubling keeps copies rare; the max covers a read larger than the doubled
                    // size.
                    all = Arrays.copyOf(all, Math.max(all.length * 2, count + read));
                }
                System.arraycopy(chunk, 0, all, count, read);
                count += read;
            }
        } finally {
            // Closed in finally so the decoder is released even when reading throws.
            decoder.close();
        }
        // Trims the unused tail of the growth buffer.
        final short[] decoded = Arrays.copyOf(all, count);
        // A missing or non-positive rate leaves the samples as decoded.
        if (sampleRate != PlaybackController.SAMPLE_RATE && sampleRate > 0) {
            // Reading at the rate ratio brings the source to the engine's rate, e.g. 48000 Hz is
            // read in steps of 48000 / 44100 samples.
            return PlaybackRateEffect.resample(decoded, sampleRate / (double) PlaybackController.SAMPLE_RATE);
        }
        return decoded;
    }

    /**
     * The given track if it is an audio track, otherwise the first audio track of the source.
     */
    public static int findAudioTrack(Context context, Uri uri, int track) throws IOException {
        final MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            final int count = extractor.getTrackCount();
            // A requested index outside the track range or pointing at a non-audio track falls
            // through to the scan.
            if (track >= 0 && track < count && isAudio(extractor.getTrackFormat(track))) {
                return track;
            }
            for (int i = 0; i < count; i++) {
                if (isAudio(extractor.getTrackFormat(i))) {
                    return i;
                }
            }
            throw new IOException("no audio track in " + uri);
        } finally {
            // Released in finally, also on the no-audio IOException.
            extractor.release();
        }
    }

    private static boolean isAudio(MediaFormat format) {
        final String mime = format.getString(MediaFormat.KEY_MIME);
        return mime != null && mime.startsWith("audio/");
    }
}
