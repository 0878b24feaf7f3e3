/*
 * Every public edit reads the working profile from base(), builds a changed copy through
 * toBuilder(), and hands that copy to store(). store() writes it to both profile and
 * PlaybackState.currentState, so edits stack in the order they are called. The greeting list, the
 * default setting and the caller selections are each edited by a separate method. withGreeting()
 * is the one place that decides which fields of a setting detail point at the uploaded greeting.
 */
package unnamed;

import android.text.TextUtils;

import unnamed.CallerSettings.CallerSetting;
import unnamed.CallerSettings.CallerSettingDetail;
import unnamed.CallerSettings.Selection;

/**
 * Edits the "dummy" profile of the subscribe flow (the settings the user chose before the
 * subscription existed, held in {@link PlaybackState#currentState}) once a recorded greeting has
 * been uploaded: the uploaded greeting joins the profile's greetings and the setting that used the
 * local recording now points at it. {@link #profile} is the edited profile (also stored back as
 * the flow's profile).
 */
public final class DummyProfile {
    /** The dummy profile after the last edit. */
    public static CallerSetting profile;

    private DummyProfile() {
    }

    /**
     * PlaybackState.currentState wins whenever it is set, and the last stored edit is used only
     * once it is null. The default instance is the last fallback, so edits never start from null.
     */
    private static CallerSetting base() {
        if (PlaybackState.currentState != null) {
            return PlaybackState.currentState;
        }
        return profile != null ? profile : CallerSetting.getDefaultInstance();
    }

    /**
     * Writing both places means the next base() returns this edit even if currentState had been
     * cleared in between.
     */
    private static void store(CallerSetting edited) {
        profile = edited;
        PlaybackState.currentState = edited;
    }

    /** Adds the uploaded greeting to the profile's greetings (replacing one with the same id). */
    public static void addUgc(Models.Tone ugc) {
        final CallerSetting state = base();
        final Models.ShopDetails.ToneListBuilder list = Models.ShopDetails.newBuilder();
        // Any existing tone with the uploaded id is dropped, and the upload is then appended last.
        // For example, uploading "a" over [a, b] gives [b, a]. TextUtils.equals is null-safe, so
        // two null ids also count as the same.
        for (Models.Tone tone : state.ugcList.tones) {
            if (!TextUtils.equals(tone.getId(), ugc.getId())) {
                list.addTone(tone);
            }
        }
        list.addTone(ugc);
        store(state.toBuilder().setUgcList(list.build()).build());
    }

    /**
     * Makes the default setting with this tone set use the uploaded greeting (its id and its
     * greeting become the greeting's id).
     */
    public static void setDefaultUgc(String toneSetKey, String ugcId) {
        final CallerSetting state = base();
        final CallerSettingDetail detail = state.defaultDetail;
        // With a null key the default setting is always edited. With a key that differs from the
        // default's tone set, nothing is stored and the profile stays as it was.
        if (toneSetKey != null && !toneSetKey.equals(ProfileUtils.toneSetKey(detail.toneDetail))) {
            return;
        }
        store(state.toBuilder().setDefaultDetail(withGreeting(detail, ugcId)).build());
    }

    /**
     * Makes the caller's setting with this tone set use the uploaded greeting; a caller without a
     * setting gets one.
     */
    public static void setSelectionUgc(String callerMsisdn, String callerName, String toneSetKey, String ugcId) {
        final CallerSetting state = base();
        // The selections are cleared and then every entry is re-added in its old order, so the
        // list keeps its shape apart from the one replaced entry.
        final CallerSetting.Builder builder = state.toBuilder().clearSelections();
        boolean found = false;
        for (Selection selection : state.entries) {
            // The found guard changes only the first selection that matches both caller and tone
            // set, even if several match.
            if (!found && TextUtils.equals(callerMsisdn, selection.caller.msisdn)
                    && (toneSetKey == null || toneSetKey.equals(ProfileUtils.toneSetKey(selection.detail.toneDetail)))) {
                builder.addSelections(selection.toBuilder().setDetail(withGreeting(selection.detail, ugcId)).build());
                found = true;
            } else {
                builder.addSelections(selection);
            }
        }
        if (!found) {
            final CallerSettings.Caller caller = CallerSettings.Caller.newBuilder()
                    .setMsisdn(callerMsisdn)
                    .setName(callerName != null ? callerName : callerMsisdn)
                    .build();
            builder.addSelections(Selection.newBuilder()
                    .setCaller(caller)
                    .setDetail(withGreeting(CallerSettingDetail.getDefaultInstance(), ugcId))
                    .build());
        }
        store(builder.build());
    }

    private static CallerSettingDetail withGreeting(CallerSettingDetail detail, String ugcId) {
        // Both id and toneId become the greeting id, which replaces whatever greeting the setting
        // had before.
        return detail.toBuilder().setId(ugcId).setToneId(ugcId).build();
    }
}
