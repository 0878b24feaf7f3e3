/*
 * Runs microphone capture, preview playback and sample export over one shared recording. start
 * opens the microphone and a capture thread that appends to the growing recorded array. stop joins
 * that thread and freezes the result into buffer, which the preview, getSamples and
 * trimTrailingSilence read under the lock. Playback runs on its own thread and reports its end
 * through the main handler, where a playback id keeps a late finish from cancelling a newer
 * playback. State changes go to one weakly held listener on the main thread.
 */
package unnamed;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * The recording engine shared by the recorder, the create screen and the upload: it captures the
 * microphone as 16-bit mono PCM at {@link #SAMPLE_RATE} into {@link #buffer}, plays the recording
 * back with the chosen {@link AudioFilter} applied, and hands the filtered samples to the encoder
 * ({@link #getSamples()}). One instance lives for the whole process ({@link #getInstance()}).
 */
public class PlaybackController {
    /** Sample rate of every buffer the engine handles; the upload encoder uses the same rate. */
    public static final int SAMPLE_RATE = 44100;
    /** Longest recording kept, in seconds; capture stops filling the buffer after that. */
    public static final int MAX_RECORDING_SECONDS = 600;
    /** Samples whose magnitude stays below this count as silence (about -36 dBFS). */
    public static final int SILENCE_THRESHOLD = 512;
    /** Silence kept after the last sound when trailing silence is trimmed, in milliseconds. */
    public static final int SILENCE_MARGIN_MS = 100;

    /** The shared instance, or null while none was created (callers that only stop test for null). */
    public static volatile PlaybackController instance;

    /** Guards {@link #buffer}. */
    public final Object lock = new Object();
    /** The last recording, or null before the first one; guarded by {@link #lock}. */
    public short[] buffer;

    /** Effect applied by {@link #trimTrailingSilence()}, or null. */
    public AudioEffect effect;
    /** Filter chosen for preview and upload, or null for the plain recording. */
    public AudioFilter filter;

    /**
     * Volatile because it is read from the capture, playback and main threads; only setState
     * writes it.
     */
    public volatile PlaybackState state = PlaybackState.IDLE;
    public WeakReference<PlaybackListener> listener;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Capture state: start sets recorder and recordThread and stop clears them; recorded grows
     * while recording, recordedCount counts its filled samples, and both are guarded by the lock.
     */
    public AudioRecord recorder;
    public Thread recordThread;
    /**
     * Volatile so the capture loop sees the stop request without taking the lock.
     */
    public volatile boolean recordingStopped;
    public short[] recorded;
    public int recordedCount;

    /**
     * Playback state, replaced by play and cleared by stopPlayback.
     */
    public AudioTrack track;
    public Thread playThread;
    /** Counts playbacks, so that the end of an old playback does not reset a newer one. */
    public int playbackId;

    /**
     * The first read skips the lock once the instance exists; the second read, under the class
     * lock, keeps two racing threads from creating two instances.
     */
    public static PlaybackController getInstance() {
        PlaybackController controller = instance;
        if (controller == null) {
            synchronized (PlaybackController.class) {
                controller = instance;
                if (controller == null) {
                    controller = new PlaybackController();
                    instance = controller;
                }
            }
        }
        return controller;
    }

    /**
     * Length in milliseconds of the given number of samples; 44100 samples give 1000 ms.
     */
    public static int toDurationMs(int samples) {
        // The product is computed in long because the 600-second maximum of 26,460,000 samples
        // times 1000 exceeds the int range.
        return (int) (samples * 1000L / SAMPLE_RATE);
    }

    /**
     * Starts capturing the microphone; the previous recording, and the filter chosen for it, are
     * dropped. The caller must hold the RECORD_AUDIO permission.
     *
     * @throws IllegalStateException if the microphone cannot be opened
     */
    public void start() {
        // Any running recording or playback is ended first, so at most one AudioRecord or
        // AudioTrack is open at a time.
        stop();

        // The size is in bytes; the floor below is 8,820 samples of two bytes each, 17,640 bytes.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A fifth of a second at least, and the default when the device reports an error.
        bufferSize = Math.max(bufferSize, SAMPLE_RATE / 5 * 2);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // On failure the native recorder is released before throwing, and the previous buffer that
        // stop just saved is kept.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            throw new IllegalStateException("microphone not available");
        }

        // A new recording starts without the filter and effect chosen for the previous one.
        filter = null;
        // The old buffer is dropped and a five-second array of 220,500 samples is started under
        // the lock, so isReady is false from here on.
        effect = null;
        synchronized (lock) {
            buffer = null;
            recorded = new short[SAMPLE_RATE * 5];
            recordedCount = 0;
        }
        recorder = audioRecord;
        recordingStopped = false;
        audioRecord.startRecording();

        // Half the byte size is the number of 16-bit samples read on each pass.
        final int chunkSize = bufferSize / 2;
        recordThread = new Thread(() -> capture(audioRecord, chunkSize), "voice-recorder");
        recordThread.start();
        setState(PlaybackState.RECORDING);
    }

    /**
     * Capture loop of the recording thread.
     */
    public final void capture(AudioRecord audioRecord, int chunkSize) {
        final short[] chunk = new short[chunkSize];
        final long startTime = SystemClock.elapsedRealtime();
        final int maxSamples = MAX_RECORDING_SECONDS * SAMPLE_RATE;
        // The loop ends when stop sets the flag, when read reports an error, or when stop has
        // already taken the recorded array.
        while (!recordingStopped) {
            final int read = audioRecord.read(chunk, 0, chunk.length);
            if (read < 0) {
                break;
            }
            synchronized (lock) {
                if (recorded == null) {
                    break;
                }
                // Samples past the cap are dropped while the loop keeps reading: with 26,459,000
                // samples stored, a 4,096-sample chunk adds only 1,000.
                final int count = Math.min(read, maxSamples - recordedCount);
                if (count > 0) {
                    if (recordedCount + count > recorded.length) {
                        // The array doubles as it fills but never grows past the cap: 220,500
                        // becomes 441,000, then 882,000.
                        recorded = Arrays.copyOf(recorded, Math.min(maxSamples, Math.max(recorded.length * 2, recordedCount + count)));
                    }
                    System.arraycopy(chunk, 0, recorded, recordedCount, count);
                    recordedCount += count;
                }
            }
            // The microphone delivers samples in real time; a source that answers at once is held
            // back to that pace, so the buffer never holds more time than has passed.
            final long dueMs = toDurationMs(recordedCount) - (SystemClock.elapsedRealtime() - startTime);
            if (dueMs > 0) {
                SystemClock.sleep(Math.min(dueMs, 50));
            }
        }
    }

    /**
     * Stops recording or playing. A stopped recording is in {@link #buffer} when this returns.
     */
    public void stop() {
        // Clearing recorder first makes a second stop skip the capture teardown.
        final AudioRecord audioRecord = recorder;
        if (audioRecord != null) {
            recorder = null;
            recordingStopped = true;
            // Errors from stopping the recorder are logged so that the rest of the teardown still
            // runs.
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                Logger.logException(e);
            }
            final Thread thread = recordThread;
            recordThread = null;
            if (thread != null) {
                try {
                    // Waits up to two seconds for the capture loop to exit before the recorder is
                    // released.
                    thread.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            audioRecord.release();
            synchronized (lock) {
                // Only the filled part is kept; if the capture loop is still running, it then
                // finds recorded null and exits.
                buffer = Arrays.copyOf(recorded, recordedCount);
                recorded = null;
                recordedCount = 0;
            }
        }
        // Playback teardown and the move to IDLE happen on every stop, even when nothing was
        // recording.
        stopPlayback();
        setState(PlaybackState.IDLE);
    }

    /**
     * Detaches the track and thread before tearing them down and bumps playbackId, so the reset
     * that a finishing playback thread posts sees a different id and does nothing.
     */
    private void stopPlayback() {
        final AudioTrack audioTrack = track;
        final Thread thread = playThread;
        track = null;
        playThread = null;
        playbackId++;
        if (thread != null) {
            // The interrupt ends the write and wait loops in playSamples.
            thread.interrupt();
        }
        if (audioTrack != null) {
            try {
                // In stream mode, pause and flush discard the audio still queued, so the sound
                // stops at once instead of draining.
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.stop();
            } catch (IllegalStateException e) {
                Logger.logException(e);
            }
            audioTrack.release();
        }
    }

    /**
     * Plays the recording with the given filter, which also becomes the filter of
     * {@link #getSamples()}. While a playback runs, a call stops it instead (the preview button
     * toggles).
     */
    public void play(AudioFilter filter) {
        // The filter is stored even when the call only stops playback or is ignored, so a later
        // getSamples uses it.
        this.filter = filter;
        if (state == PlaybackState.PLAYING) {
            stop();
            return;
        }
        if (state == PlaybackState.RECORDING) {
            return;
        }
        // Nothing plays without a finished, non-empty recording.
        if (!isReady()) {
            return;
        }
        // Streams 16-bit mono at the recording rate, with the same fifth-of-a-second floor on the
        // buffer size as capture.
        final AudioTrack audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5 * 2))
                .build();
        track = audioTrack;
        // The id is taken before the thread starts so that the thread's final reset can be matched
        // against later plays and stops.
        final int id = ++playbackId;
        audioTrack.play();
        // The filter is applied on the playback thread: a background noise may have to be fetched
        // and decoded first.
        playThread = new Thread(() -> playSamples(audioTrack, getSamples(), id), "voice-preview");
        playThread.start();
        setState(PlaybackState.PLAYING);
    }

    /**
     * Playback loop: writes the samples, waits until they were heard, then goes back to idle
     * unless another playback or a stop came first.
     */
    public final void playSamples(AudioTrack audioTrack, short[] samples, int id) {
        final long startTime = SystemClock.elapsedRealtime();
        int written = 0;
        try {
            // Writes blocks of up to 4,096 samples; in stream mode each write waits for room in
            // the track, so the loop keeps pace with playback.
            while (written < samples.length && !Thread.currentThread().isInterrupted()) {
                final int count = audioTrack.write(samples, written, Math.min(4096, samples.length - written));
                // A zero or negative result stops writing, and the wait below still runs.
                if (count <= 0) {
                    break;
                }
                written += count;
            }
            // Wait for the end of the sound, bounded by its length plus half a second.
            final long end = startTime + toDurationMs(samples.length) + 500;
            while (!Thread.currentThread().isInterrupted() && SystemClock.elapsedRealtime() < end
                    && audioTrack.getPlaybackHeadPosition() < written) {
                SystemClock.sleep(20);
            }
        } catch (IllegalStateException e) {
            // the track was released by stop()
        }
        // A release by stop is caught above so this post still happens; the reset applies only if
        // playbackId is unchanged and the state is still PLAYING.
        mainHandler.post(() -> {
            if (id == playbackId && state == PlaybackState.PLAYING) {
                stopPlayback();
                setState(PlaybackState.IDLE);
            }
        });
    }

    public boolean isIdle() {
        return state == PlaybackState.IDLE;
    }

    /**
     * True when a finished recording with at least one sample is there.
     */
    public boolean isReady() {
        synchronized (lock) {
            return state != PlaybackState.RECORDING && buffer != null && buffer.length > 0;
        }
    }

    /**
     * The recording with the chosen filter applied, for the preview and the upload; empty when
     * there is no recording.
     */
    public short[] getSamples() {
        final short[] samples;
        synchronized (lock) {
            samples = buffer;
        }
        if (samples == null) {
            return new short[0];
        }
        final AudioFilter current = filter;
        // Without a filter a copy is returned, so callers never hold the stored buffer itself.
        return current != null ? current.apply(samples) : samples.clone();
    }

    /**
     * Sets the effect that {@link #trimTrailingSilence()} applies; null for none.
     */
    public void setEffect(AudioEffect effect) {
        this.effect = effect;
    }

    /**
     * Returns the recording with the current effect applied and the silence after its last sound
     * cut off (a short margin is kept). A recording without any sound is returned whole. The
     * buffer itself is not changed; callers store the result.
     */
    public short[] trimTrailingSilence() {
        synchronized (lock) {
            if (buffer == null) {
                return new short[0];
            }
            final AudioEffect current = effect;
            final short[] samples = current != null ? current.apply(buffer) : buffer.clone();
            int last = samples.length - 1;
            // Walks back from the end past every sample whose magnitude is below
            // SILENCE_THRESHOLD.
            while (last >= 0 && Math.abs((int) samples[last]) < SILENCE_THRESHOLD) {
                last--;
            }
            if (last < 0) {
                return samples;
            }
            // The margin is 100 * 44100 / 1000 = 4,410 samples: a last loud sample at index 10,000
            // gives 14,411 samples, or the whole recording if that is shorter.
            final int end = Math.min(samples.length, last + 1 + SILENCE_MARGIN_MS * SAMPLE_RATE / 1000);
            return Arrays.copyOf(samples, end);
        }
    }

    /**
     * Sets the listener told about state changes; it is held weakly, so a closed screen is not kept.
     */
    public void setListener(PlaybackListener listener) {
        // The new listener is told the current state at once, on the caller's thread, so a screen
        // can draw its controls without waiting for a change.
        this.listener = listener != null ? new WeakReference<>(listener) : null;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    public final void setState(PlaybackState newState) {
        // A repeated state is not reported again.
        if (state == newState) {
            return;
        }
        state = newState;
        final WeakReference<PlaybackListener> ref = listener;
        final PlaybackListener l = ref != null ? ref.get() : null;
        if (l == null) {
            return;
        }
        // A main-thread call notifies directly; from other threads the notice is posted, to the
        // listener captured here even if it is replaced before the post runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            l.onStateChanged(newState);
        } else {
            mainHandler.post(() -> l.onStateChanged(newState));
        }
    }
}
