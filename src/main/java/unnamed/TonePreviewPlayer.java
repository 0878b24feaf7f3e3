/*
 * Process-wide singleton that plays a list of tones in sequence, with one MediaPlayer at a time.
 * start copies the list and calls playNext, which skips tones without an address or whose player
 * fails to set up, and prepares the next one asynchronously. onPrepared starts it, onCompletion or
 * onError moves on, and running past the end stops and notifies the listeners. Each callback first
 * checks that its player is still the current one, so callbacks from replaced players are ignored.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The preview player of the settings and subscribe screens (one for the whole app): it streams a
 * short list of tones one after the other (a greeting, then the ringback tone, as a caller would
 * hear them) from their audio address (Tone.path, or Tone.alternativeAudio when the alternative
 * audio is asked for and the tone has one). Missing tones and tones without audio are skipped.
 * <p>
 * Two kinds of screens listen: settings screens ({@link Listener}) get the PlayState of the
 * preview and read {@link #currentIndex}; web pages ({@link PlaybackListener}) get PLAYING and,
 * once the list has ended or was stopped, IDLE. It also remembers which tone the library screens
 * show as playing ({@link #currentToneId}) and the active ringback tone ({@link #activeRbtId}).
 */
public class TonePreviewPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** A settings screen showing the preview state. */
    public interface Listener {
        void onPlayStateChanged(PlayState state);
    }

    /** A web page with a play button. */
    public interface PlaybackListener {
        Activity getActivity();

        void onPlaybackStateChanged(PlaybackState state);
    }

    private static TonePreviewPlayer instance;

    /**
     * Synchronized so that two threads asking at the same time get the same instance.
     */
    public static synchronized TonePreviewPlayer getInstance() {
        if (instance == null) {
            instance = new TonePreviewPlayer();
        }
        return instance;
    }

    /** Index in the list of the tone being played (or prepared). */
    public int currentIndex;
    /** Id of the tone that is playing, or null. */
    public String currentToneId;
    /** Id of the ringback tone the library shows as active, or null. */
    public String activeRbtId;

    public PlayState state = PlayState.STOPPED;
    /**
     * This is always a copy made by copy(), so a caller changing its list later affects neither
     * playback nor sameTracks.
     */
    public List<Models.Tone> tracks = Collections.emptyList();
    public boolean alternativeAudio;
    public MediaPlayer player;
    public Listener listener;
    public PlaybackListener playbackListener;

    // ---------------------------------------------------------------------------------------
    // Web pages
    // ---------------------------------------------------------------------------------------

    /**
     * How far the current tone has played, from 0 to 1; 0 while nothing plays. Used to move the
     * progress line of the settings preview.
     */
    public double getProgress() {
        MediaPlayer current = player;
        if (current == null || state != PlayState.PLAYING) {
            return 0;
        }
        try {
            int duration = current.getDuration();
            // For example, position 7,500 ms of a 30,000 ms tone gives 0.25; a duration of 0 or
            // less gives 0, and the min caps a position past the end at 1.
            return duration > 0 ? Math.min(1.0, current.getCurrentPosition() / (double) duration) : 0;
        } catch (IllegalStateException e) {
            // The player is between states (released or not prepared yet).
            return 0;
        }
    }

    /** Gets the list ready for a page that will start it with {@link #togglePlayback}. */
    public void prepare(PlaybackListener listener, List<Models.Tone> trackList) {
        // Stopping with notification first means a page that was listening hears IDLE before the
        // new listener replaces it.
        stopPlayback(true);
        playbackListener = listener;
        tracks = copy(trackList);
        // Nothing plays yet; togglePlayback later starts from the list passed to it, not this one.
        currentIndex = 0;
    }

    /** Starts the list, or stops it when it is playing. */
    public void togglePlayback(List<Models.Tone> trackList, PlaybackListener listener, boolean alternative) {
        // Any state other than STOPPED, including PREPARING, counts as playing, so a second tap
        // while buffering stops the list.
        if (state != PlayState.STOPPED) {
            stopPlayback(true);
            return;
        }
        // The settings listener is dropped so that only the page hears this playback.
        this.listener = null;
        playbackListener = listener;
        start(trackList, alternative);
    }

    // ---------------------------------------------------------------------------------------
    // Settings screens
    // ---------------------------------------------------------------------------------------

    /** Starts the list for the screen; tapping again while the same list plays stops it. */
    public void play(List<Models.Tone> trackList, Listener listener, boolean alternative) {
        // A tap stops only when the same tone ids are playing for the same screen; any other list
        // or screen replaces the preview, and the old listener hears STOPPED first.
        if (state != PlayState.STOPPED && sameTracks(trackList) && this.listener == listener) {
            stopPlayback(true);
            return;
        }
        stopPlayback(true);
        this.listener = listener;
        playbackListener = null;
        start(trackList, alternative);
    }

    /**
     * A screen (re)shows the list: when that list is the one playing, the screen becomes its
     * listener and is told the current state.
     */
    public void attach(Listener listener, List<Models.Tone> trackList) {
        // When stopped, or when another list is playing, nothing is changed and the screen is not
        // called.
        if (state != PlayState.STOPPED && sameTracks(trackList)) {
            this.listener = listener;
            listener.onPlayStateChanged(state);
        }
    }

    /** Stops the preview. */
    public void stop(Context context) {
        stopPlayback(true);
    }

    /** A list item took over (or none): any preview stops and no tone is current. */
    public void setCurrent(Object item) {
        stopPlayback(true);
        currentToneId = null;
    }

    /** Marks the tone as the current one; null stops the preview. */
    public void setCurrentTone(Models.Tone tone) {
        if (tone == null) {
            stopPlayback(true);
            currentToneId = null;
        } else {
            currentToneId = tone.getId();
        }
    }

    public void setActiveRbtId(String rbtId) {
        activeRbtId = rbtId;
    }

    // ---------------------------------------------------------------------------------------
    // Player
    // ---------------------------------------------------------------------------------------

    public final void start(List<Models.Tone> trackList, boolean alternative) {
        stopPlayback(false);
        tracks = copy(trackList);
        alternativeAudio = alternative;
        // Starting at -1 makes the pre-increment in playNext land on index 0.
        currentIndex = -1;
        playNext();
    }

    /** Plays the next tone with audio, or ends the list. */
    public final void playNext() {
        releasePlayer();
        // Each pass tries the next tone until one reaches prepareAsync; tones with no address, or
        // whose setup throws, are passed over.
        while (++currentIndex < tracks.size()) {
            final Models.Tone tone = tracks.get(currentIndex);
            final String url = audioUrl(tone, alternativeAudio);
            if (url == null) {
                continue;
            }
            final MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                mediaPlayer.setDataSource(url);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                // player is set before prepareAsync so that onPrepared recognizes this instance.
                player = mediaPlayer;
                currentToneId = tone.getId();
                // PREPARING reaches only a settings listener; a page hears nothing until PLAYING.
                setState(PlayState.PREPARING);
                mediaPlayer.prepareAsync();
                return;
            } catch (Exception e) {
                // A tone that cannot be loaded is skipped.
                Logger.logException(e);
                mediaPlayer.release();
                player = null;
            }
        }
        // End of the list (also when nothing in it could be played): the listeners always hear it.
        currentIndex = Math.max(0, tracks.size() - 1);
        // The state is set directly, not through setState, so the listeners hear only what
        // notifyStopped sends.
        state = PlayState.STOPPED;
        currentToneId = null;
        notifyStopped();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        mp.start();
        setState(PlayState.PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            playNext();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            playNext();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for it.
        return true;
    }

    /** Stops and forgets the player; with notify the listeners hear STOPPED / IDLE. */
    public final void stopPlayback(boolean notify) {
        releasePlayer();
        final boolean wasPlaying = state != PlayState.STOPPED;
        state = PlayState.STOPPED;
        currentToneId = null;
        // Nothing is sent when already stopped, so repeated stops do not repeat STOPPED or IDLE.
        if (notify && wasPlaying) {
            notifyStopped();
        }
    }

    private void notifyStopped() {
        if (listener != null) {
            listener.onPlayStateChanged(PlayState.STOPPED);
        }
        if (playbackListener != null) {
            playbackListener.onPlaybackStateChanged(PlaybackState.IDLE);
        }
    }

    public final void releasePlayer() {
        if (player != null) {
            final MediaPlayer mp = player;
            // The field is cleared before reset and release, so callbacks that arrive meanwhile
            // fail the identity checks.
            player = null;
            try {
                // reset can throw in some player states; the exception is logged and release still
                // runs.
                mp.reset();
            } catch (IllegalStateException e) {
                Logger.logException(e);
            }
            mp.release();
        }
    }

    public final void setState(PlayState newState) {
        final PlayState old = state;
        state = newState;
        if (listener != null) {
            listener.onPlayStateChanged(newState);
        }
        // A page hears PLAYING only on the change into it, while a settings listener hears every
        // state passed in.
        if (playbackListener != null && newState == PlayState.PLAYING && old != PlayState.PLAYING) {
            playbackListener.onPlaybackStateChanged(PlaybackState.PLAYING);
        }
    }

    /** Audio address of the tone (absolute, resolved against the server), or null for none. */
    public static String audioUrl(Models.Tone tone, boolean alternative) {
        if (tone == null) {
            return null;
        }
        // Alternative audio is used only when asked for, flagged on the tone and non-empty;
        // otherwise path is used.
        String path = alternative && tone.hasAlternativeAudio() && !TextUtils.isEmpty(tone.alternativeAudio)
                ? tone.alternativeAudio : tone.path;
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            // The added "/" makes relative paths resolve under the base, so a base ending in /api
            // turns "tones/a.mp3" into /api/tones/a.mp3, while an absolute address in path is kept
            // as it is.
            return new URL(new URL(ApiUrls.baseUrl + "/"), path).toString();
        } catch (MalformedURLException e) {
            // If no URL can be formed, the raw path is returned unchanged.
            return path;
        }
    }

    private boolean sameTracks(List<Models.Tone> other) {
        final List<Models.Tone> list = copy(other);
        if (list.size() != tracks.size()) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            final Models.Tone a = list.get(i);
            final Models.Tone b = tracks.get(i);
            // Entries match when both are null, or when both are non-null with equal ids.
            if (a == null ? b != null : b == null || !TextUtils.equals(a.getId(), b.getId())) {
                return false;
            }
        }
        return true;
    }

    private static List<Models.Tone> copy(List<Models.Tone> list) {
        // A null list becomes an empty one, so the rest of the class never has to check tracks for
        // null.
        return list == null ? Collections.<Models.Tone>emptyList() : new ArrayList<>(list);
    }
}
