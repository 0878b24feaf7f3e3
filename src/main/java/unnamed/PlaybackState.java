/*
 * Besides the three player states, static fields shared by the whole process hold the subscribe
 * flow's working data: the profile being edited and the active tone. fetchState fills the profile
 * once, either from the held value or from ProfileManager, and seeds its track list with the tone
 * its default detail plays. Every other method reads the profile (an empty one if none is held),
 * rebuilds it through its builder with one change and stores the result back in currentState. Call
 * fetchState before these edits: edits made on the empty fallback are kept, and fetchState then
 * returns them as they are.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The state of the preview player (IDLE, PLAYING, RECORDING), and the app-wide state of the
 * subscribe flow that the previews play from: the profile the flow works on ({@link #currentState},
 * the user's profile or an empty one for an anonymous user), the tones picked on the way (its
 * track list, played by the subscribe page) and the tone and greeting to set as default once the
 * subscription is active (its default detail).
 */
public enum PlaybackState {
    IDLE,
    PLAYING,
    RECORDING;

    /** The profile of the subscribe flow; null until fetched (and after a new start). */
    public static CallerSettings.CallerSetting currentState;
    /** The track that is active (last selected or played). */
    public static Models.Tone currentTrack;

    /**
     * Created on first use by handler() and bound to the main looper.
     */
    private static Handler handler;

    /**
     * Delivers the flow's profile: the one already held, or the user's profile from the profile
     * cache/server. A user without login gets an empty profile when anonymous browsing is allowed;
     * any other failure goes to the error listener.
     */
    public static void fetchState(final Response.Listener<CallerSettings.CallerSetting> listener, final Response.ErrorListener errorListener) {
        if (currentState != null) {
            // Captured now, so the posted task delivers this profile even if currentState changes
            // before it runs. Posting also makes the listener run later on the main thread, never
            // inside this call.
            final CallerSettings.CallerSetting state = currentState;
            handler().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onResponse(state);
                    }
                }
            });
            return;
        }
        // Reached only while no profile is held. If two calls arrive in that time, both fetch and
        // the later response overwrites currentState.
        ProfileManager.fetchProfile(new Response.Listener<CallerSettings.CallerSetting>() {
            @Override
            public void onResponse(CallerSettings.CallerSetting profile) {
                currentState = withTrack(profile);
                if (listener != null) {
                    listener.onResponse(currentState);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An anonymous user's empty profile is stored as currentState, so later calls
                // reuse it without fetching. Any other error, including a missing token when
                // anonymous browsing is off, is passed on and leaves currentState null.
                if (error instanceof NoTokenException && RemoteConfig.homepageAllowAnonymousBrowsing.get()) {
                    currentState = withTrack(CallerSettings.CallerSetting.getDefaultInstance());
                    if (listener != null) {
                        listener.onResponse(currentState);
                    }
                } else if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        });
    }

    /**
     * The fallback is not stored here; callers store what they build from it.
     */
    private static CallerSettings.CallerSetting state() {
        return currentState != null ? currentState : withTrack(CallerSettings.CallerSetting.getDefaultInstance());
    }

    /**
     * The flow's profile starts with one track, the tone its default setting plays now (the
     * standard tone if none), so it always has a last track to make active.
     */
    private static CallerSettings.CallerSetting withTrack(CallerSettings.CallerSetting profile) {
        // Starts from an empty list, so any tracks the given profile had are dropped and exactly
        // one remains.
        Models.TrackList.Builder tracks = Models.TrackList.getDefaultInstance().toBuilder();
        tracks.addTracks(ProfileUtils.getRbtTone(profile, profile.defaultDetail));
        return profile.toBuilder().setTracks(tracks.build()).build();
    }

    /** Adds the tone to the flow's track list (the previews of the subscribe page). */
    public static void queueTrack(Models.Tone tone) {
        if (tone == null) {
            return;
        }
        CallerSettings.CallerSetting state = state();
        // Copies the old list and appends, so the newest tone is last and a tone queued twice
        // appears twice; for example, tracks [a] plus b gives [a, b].
        Models.TrackList.Builder tracks = Models.TrackList.getDefaultInstance().toBuilder();
        for (Models.Tone track : state.tracks.tracks) {
            tracks.addTracks(track);
        }
        tracks.addTracks(tone);
        currentState = state.toBuilder().setTracks(tracks.build()).build();
        // The appended tone also becomes the active track.
        currentTrack = tone;
    }

    /**
     * Sets the default setting that the subscription will apply: the ringback tone (null keeps
     * the current one) and the greeting (null keeps the current one; the detail's id is its
     * greeting's id, as in {@link DummyProfile}). The chosen setting makes the profile enabled.
     */
    public static void replaceRequest(String rbtId, String igtId) {
        CallerSettings.CallerSetting state = state();
        // Enabled is set to true even when the ids change nothing, for example when both are null.
        currentState = state.toBuilder().setDefaultDetail(choose(state.getDefaultDetail(), rbtId, igtId)).setEnabled(true).build();
    }

    /**
     * The same for one caller: the caller's setting becomes the first one of the profile (the one
     * the activation applies); a caller without one gets it.
     */
    public static void replaceCallerRequest(String msisdn, String name, String rbtId, String igtId) {
        CallerSettings.CallerSetting state = state();
        // The matched selection's detail is the base, so a null id keeps that caller's own tone or
        // greeting, not the default one.
        CallerSettings.Selection current = ProfileUtils.findSelection(state, msisdn);
        CallerSettings.CallerSettingDetail detail = current != null ? current.detail : CallerSettings.CallerSettingDetail.getDefaultInstance();
        // Selections are cleared and rebuilt: the new entry first, then the others in their old
        // order, skipping the matched one by identity. Example: [A, B, C] with caller B gives [B',
        // A, C]; an unknown caller D gives [D', A, B, C].
        CallerSettings.CallerSetting.Builder builder = state.toBuilder().clearSelections();
        builder.addSelections(CallerSettings.Selection.newBuilder()
                .setCaller(CallerSettings.Caller.newBuilder().setMsisdn(msisdn).setName(name).build())
                .setDetail(choose(detail, rbtId, igtId))
                .build());
        for (CallerSettings.Selection selection : state.entries) {
            if (selection != current) {
                builder.addSelections(selection);
            }
        }
        currentState = builder.setEnabled(true).build();
    }

    /**
     * A non-null rbtId replaces the whole tone detail with a TONE type holding just that id, and a
     * non-null igtId becomes both the tone id and the id. With both null the result equals
     * current.
     */
    private static CallerSettings.CallerSettingDetail choose(CallerSettings.CallerSettingDetail current, String rbtId, String igtId) {
        CallerSettings.CallerSettingDetail.Builder detail = current.toBuilder();
        if (rbtId != null) {
            detail.setToneDetail(CallerSettings.ToneDetail.newBuilder()
                    .setType(CallerSettings.ToneDetail.ToneType.TONE)
                    .addToneIds(rbtId));
        }
        if (igtId != null) {
            detail.setToneId(igtId).setId(igtId);
        }
        return detail.build();
    }

    /** The tone picked before login, to be subscribed with. */
    public static void setPendingTone(String toneId, String igtId) {
        // Stores nothing separate from replaceRequest, so a later replaceRequest overwrites the
        // pending choice.
        replaceRequest(toneId, igtId);
    }

    /** A local recording as a track (name and file path; the path is its id until it is uploaded). */
    public static Models.Tone createTrack(String name, String filePath) {
        // Both id and path are the file path, and both name and title are the given name.
        return Models.Tone.newBuilder().setId(filePath).setName(name).setTitle(name).setPath(filePath).build();
    }

    /**
     * Queues the recording and makes it the one to play next; it becomes the first greeting of the
     * flow's profile, which the activation uploads before it applies the setting that uses it.
     */
    public static void setNextTrack(Models.Tone tone) {
        queueTrack(tone);
        // The ugc list is rebuilt with the new tone first and the earlier ones after it, so [u1,
        // u2] becomes [t, u1, u2]. currentState is non-null here because queueTrack has just
        // stored it for a non-null tone.
        Models.ShopDetails.ToneListBuilder ugcs = Models.ShopDetails.newBuilder();
        ugcs.addTone(tone);
        for (Models.Tone ugc : currentState.ugcList.tones) {
            ugcs.addTone(ugc);
        }
        currentState = currentState.toBuilder().setUgcList(ugcs.build()).build();
    }

    /**
     * A tone chosen in a search or from the shop tiles of the flow: queued, and set as the
     * ringback tone to apply.
     */
    public static void onToneSelected(Models.Tone tone) {
        // The tone must be non-null: queueTrack ignores null, but getRbtId is then called on it.
        // The default detail keeps its greeting because igtId is null.
        queueTrack(tone);
        replaceRequest(tone.getRbtId(), null);
    }

    public static void setActiveTrack(Models.Tone tone) {
        // Changes only the active track and leaves the track list as it is.
        currentTrack = tone;
    }

    private static Handler handler() {
        // Lazy creation, so the main Looper is first used when a held profile is delivered.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
