/*
 * Static helpers with no state of their own that read the profile protobuf and remote config
 * values. Profile lookups accept a null profile and return null, walk the profile's lists in a
 * fixed order and return the first hit, so list order decides ties. Tone resolution funnels
 * through findTone(list, id), on which findProfileTone, findTone(profile, detail), findGreeting
 * and getRbtTone build. getRbtId turns a ToneDetail into the saved key that toneSetKey and
 * addPersonalTone reuse. Network work goes through ProfileManager and answers through Volley
 * listeners.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.protobuf.InvalidProtocolBufferException;
import com.altarel.mobile.android.rbtplus.ui.activity.CallerSettingsActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.HomeActivity;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.CallerSettings.CallerGroup;
import unnamed.CallerSettings.CallerSetting;
import unnamed.CallerSettings.CallerSetting.SettingStatus;
import unnamed.CallerSettings.CallerSettingDetail;
import unnamed.CallerSettings.Selection;
import unnamed.CallerSettings.ToneDetail;
import unnamed.CallerSettings.ToneDetail.ToneType;

/**
 * Helpers around the subscriber's profile (CallerSettings.CallerSetting) that many screens share:
 * decoding profiles and tones passed as bytes, the subscription state checks, finding the tones,
 * greetings, selections and groups a setting refers to, the key of a setting's tone set, and the
 * texts for prices, durations and states.
 * <p>
 * Tone ids in a setting's ToneDetail are matched against the tones of the profile (library, then
 * greetings); a tone matches an id by its id or its rbt id.
 */
public final class ProfileUtils {
    /** rbtId value that makes a setting shuffle through the library. */
    public static final String SHUFFLE_KEY = "SHUFFLE";
    /** Separator of the tone ids of a playlist setting. */
    public static final String PLAYLIST_SEPARATOR = ";";

    private ProfileUtils() {
    }

    // ---------------------------------------------------------------------------------------
    // Decoding
    // ---------------------------------------------------------------------------------------

    /** Decodes a profile passed as bytes (intent extra, arguments); null bytes give null. */
    public static CallerSetting parseProfile(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Malformed bytes become an unchecked IllegalArgumentException; only absent bytes give
        // null.
        try {
            return CallerSetting.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("invalid profile bytes", e);
        }
    }

    /** Decodes a tone passed as bytes (intent extra, arguments); null bytes give null. */
    public static Models.Tone parseTone(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Same contract as parseProfile: null for absent bytes, IllegalArgumentException for
        // malformed ones.
        try {
            return Models.Tone.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("invalid tone bytes", e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Loading
    // ---------------------------------------------------------------------------------------

    /** Gets the profile (cached or fetched) for the listener; failures go to the error listener. */
    public static void loadProfile(Response.Listener<CallerSetting> listener, Response.ErrorListener errorListener) {
        ProfileManager.fetchProfile(listener, errorListener);
    }

    /**
     * The settings a settings screen edits: the profile, or in the subscribe flow the selection
     * kept for after subscribing (PlaybackState, where the screens' applySelection puts it).
     */
    public static void loadCallerSettings(Response.Listener<CallerSetting> listener, Response.ErrorListener errorListener) {
        // While subscribing, the listener gets PlaybackState's state instead of the profile; the
        // return ensures only one source answers.
        if (com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication.instance.isSubscribing()) {
            PlaybackState.fetchState(listener, errorListener);
            return;
        }
        ProfileManager.fetchProfile(listener, errorListener);
    }

    // ---------------------------------------------------------------------------------------
    // Subscription state
    // ---------------------------------------------------------------------------------------

    /** True for an active subscriber (a hibernated one is still active). Null is not active. */
    public static boolean isActive(CallerSetting profile) {
        return profile != null && profile.status == SettingStatus.ACTIVE;
    }

    /** True when the user may use paid features (buy tones) right now. */
    public static boolean isActiveUser(CallerSetting profile) {
        // Gives exactly the isActive result.
        return isActive(profile);
    }

    /** True when the user has to subscribe before using the service (new or deactivated). */
    public static boolean needsSubscription(CallerSetting profile) {
        // Every other status, including AWAITING_ACTIVATION and SUSPENDED, returns false, as does
        // a null profile.
        return profile != null && (profile.status == SettingStatus.NEW || profile.status == SettingStatus.DEACTIVATED);
    }

    /**
     * True when nothing blocks the profile: not a business contract, the operator's partner (when
     * both the config and the profile name one) matches, and no suspension or ending
     * subscription that needs the user's attention first.
     */
    public static boolean isProfileValid(CallerSetting profile) {
        // Corporate profiles fail before any other check.
        if (profile == null || profile.corporate) {
            return false;
        }
        final String partnerId = RemoteConfig.partnerId.getValue();
        // The partner check applies only when both ids are non-empty: config A with an empty
        // profile partnerId passes, while A against B fails.
        if (!TextUtils.isEmpty(partnerId) && !TextUtils.isEmpty(profile.partnerId) && !partnerId.equals(profile.partnerId)) {
            return false;
        }
        // Statuses not listed, including NEW, DEACTIVATED and ACTIVE, count as valid here.
        switch (profile.status) {
            case AWAITING_DEACTIVATION:
            case SUSPENDED:
            case CONTRACT_SUSPENDED:
                return false;
            default:
                return true;
        }
    }

    /** Text resource naming the subscription state, for the account screen. */
    public static int getStatusTextId(SettingStatus status) {
        // A null status gets the same text as NEW.
        if (status == null) {
            return R.string.actionbar_activation_title;
        }
        switch (status) {
            case ACTIVE:
                return R.string.common_booked_package_status_active;
            case AWAITING_ACTIVATION:
                return R.string.activation_error_waiting_activation_popup_title;
            case AWAITING_DEACTIVATION:
                return R.string.account_subscription_card_reactivate_heading;
            case DEACTIVATED:
                return R.string.account_deactivate_success_popup_title;
            case SUSPENDED:
                return R.string.home_error_suspended_popup_title;
            case CONTRACT_SUSPENDED:
                return R.string.home_error_contract_suspended_popup_title;
            case NEW:
            default:
                return R.string.actionbar_activation_title;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Tones
    // ---------------------------------------------------------------------------------------

    /** The tone of the list with this id (or rbt id), or null. */
    public static Models.Tone findTone(List<Models.Tone> tones, String id) {
        // Two passes: an id match anywhere in the list beats an rbt id match earlier in it; for [X
        // with rbtId 7, Y with id 7], id 7 returns Y.
        if (tones == null || id == null) {
            return null;
        }
        for (Models.Tone tone : tones) {
            if (id.equals(tone.getId())) {
                return tone;
            }
        }
        for (Models.Tone tone : tones) {
            if (id.equals(tone.getRbtId())) {
                return tone;
            }
        }
        return null;
    }

    /** The profile's tone (library first, then greetings) with this id, or null. */
    private static Models.Tone findProfileTone(CallerSetting profile, String id) {
        // An empty id returns null before any list is searched, so it never matches tones whose id
        // is empty.
        if (profile == null || TextUtils.isEmpty(id)) {
            return null;
        }
        Models.Tone tone = findTone(profile.library.tones, id);
        if (tone == null) {
            // a tone picked in the subscribe flow, not yet in the library (PlaybackState.queueTrack)
            tone = findTone(profile.tracks.tracks, id);
        }
        // Recorded messages are searched last, so a library or track tone with the same id wins.
        return tone != null ? tone : findTone(profile.ugcList.tones, id);
    }

    /**
     * The ringback tone a setting plays: its (first) tone; for a shuffle setting the first tone of
     * the library it shuffles through. Null for the standard ringing tone or an unknown tone.
     */
    public static Models.Tone findTone(CallerSetting profile, CallerSettingDetail detail) {
        if (profile == null || detail == null) {
            return null;
        }
        // The type alone decides the lookup; toneIds are read only for TONE and PLAYLIST.
        final ToneDetail toneDetail = detail.toneDetail;
        switch (toneDetail.type) {
            case TONE:
            case PLAYLIST:
                // Ids that resolve to no profile tone are skipped and the first that resolves is
                // returned, so an empty or wholly unknown id list gives null.
                for (String id : toneDetail.toneIds) {
                    final Models.Tone tone = findProfileTone(profile, id);
                    if (tone != null) {
                        return tone;
                    }
                }
                return null;
            case SHUFFLE:
                // Shuffle ignores toneIds; an empty library gives null.
                return profile.library.tones.isEmpty() ? null : profile.library.tones.get(0);
            case STANDARD:
            default:
                return null;
        }
    }

    /** The greeting (personal message) a setting plays before the tone, or null. */
    public static Models.Tone findGreeting(CallerSetting profile, CallerSettingDetail detail) {
        if (profile == null || detail == null || !detail.hasToneId()) {
            return null;
        }
        // The order is the reverse of findProfileTone: recorded messages first, then the library;
        // the tracks list is not searched.
        final Models.Tone greeting = findTone(profile.ugcList.tones, detail.toneId);
        return greeting != null ? greeting : findTone(profile.library.tones, detail.toneId);
    }

    /**
     * Ringback tone of the setting, for the subscribe page preview. Never null: a setting without
     * a known tone plays the operator's default tone (config "default.vcode").
     */
    public static Models.Tone getRbtTone(CallerSetting profile, CallerSettingDetail detail) {
        final Models.Tone tone = findTone(profile, detail);
        if (tone != null) {
            return tone;
        }
        // A null profile or detail also ends here. The fallback tone gets the configured default
        // as vcode, id and rbt id; with no configured value an empty Tone is built, still not
        // null.
        final String defaultVcode = RemoteConfig.defaultVcode.getValue();
        final Models.Tone.Builder builder = Models.Tone.newBuilder();
        if (defaultVcode != null) {
            builder.setVcode(defaultVcode).setId(defaultVcode).setRbtId(defaultVcode);
        }
        return builder.build();
    }

    /** True for a setting that shuffles through the library. */
    public static boolean isShuffle(ToneDetail toneDetail) {
        return toneDetail != null && toneDetail.type == ToneType.SHUFFLE;
    }

    /**
     * The "rbtId" a setting is saved with: "SHUFFLE", the tone id, the playlist's tone ids sorted
     * and joined with ";", or the default vcode for the standard tone. Null for no setting.
     */
    public static String getRbtId(ToneDetail toneDetail) {
        if (toneDetail == null) {
            return null;
        }
        switch (toneDetail.type) {
            case SHUFFLE:
                return SHUFFLE_KEY;
            case TONE:
                // A TONE setting saves its first id; with no ids the key is empty, not null.
                return toneDetail.toneIds.isEmpty() ? "" : toneDetail.toneIds.get(0);
            case PLAYLIST: {
                // A sorted copy makes the key independent of id order and leaves the setting's
                // list untouched: ids [b, a] give a;b, the same key as [a, b].
                final List<String> ids = new ArrayList<>(toneDetail.toneIds);
                Collections.sort(ids);
                return TextUtils.join(PLAYLIST_SEPARATOR, ids);
            }
            case STANDARD:
            default: {
                // STANDARD and any unlisted type save the configured default vcode, or empty when
                // it is unset.
                final String defaultVcode = RemoteConfig.defaultVcode.getValue();
                return defaultVcode != null ? defaultVcode : "";
            }
        }
    }

    /** Key that is equal for two settings playing the same set of tones. */
    public static String toneSetKey(ToneDetail toneDetail) {
        // Null arises only for a null toneDetail and maps to an empty key, so the result can
        // always be compared.
        final String key = getRbtId(toneDetail);
        return key != null ? key : "";
    }

    // ---------------------------------------------------------------------------------------
    // Callers, groups, selections
    // ---------------------------------------------------------------------------------------

    /**
     * The setting (selection) of a source as the settings screens name it: a caller's number (the
     * caller's own setting), "default" (the default setting) or a group's name; null if none.
     */
    public static Selection findSelection(CallerSetting profile, String msisdn) {
        if (profile == null || TextUtils.isEmpty(msisdn)) {
            return null;
        }
        // Caller entries are checked first, then the literal default, then group names; the first
        // match wins.
        for (Selection selection : profile.entries) {
            if (sameNumber(msisdn, selection.caller.msisdn)) {
                return selection;
            }
        }
        if ("default".equals(msisdn)) {
            // The default setting has no entry of its own, so a Selection is built on the fly with
            // its detail and no caller.
            return Selection.newBuilder().setDetail(profile.defaultDetail).build();
        }
        for (CallerGroup group : profile.groups) {
            if (msisdn.equals(group.getName())) {
                // The built Selection's caller carries only the group name, so code reading
                // selection.caller sees the group name.
                return Selection.newBuilder().setCaller(CallerSettings.Caller.newBuilder().setName(msisdn).build()).setDetail(group.detail).build();
            }
        }
        return null;
    }

    /** A caller setting that plays this tone, or null. */
    public static Selection findSelectionForTone(CallerSetting profile, String toneId) {
        if (profile == null || TextUtils.isEmpty(toneId)) {
            return null;
        }
        for (Selection selection : profile.entries) {
            // Any id of the setting matches, so a playlist holding the tone counts; group and
            // default settings are not searched.
            if (selection.detail.toneDetail.toneIds.contains(toneId)) {
                return selection;
            }
        }
        return null;
    }

    /** The group the number is a member of, or null. */
    public static CallerGroup findCaller(CallerSetting profile, String msisdn) {
        if (profile == null || TextUtils.isEmpty(msisdn)) {
            return null;
        }
        // Groups are scanned in profile order; a number in several groups returns the first of
        // them.
        for (CallerGroup group : profile.groups) {
            for (CallerSettings.Caller caller : group.callers) {
                if (sameNumber(msisdn, caller.msisdn)) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * The setting that applies to calls from the number: the caller's own setting, else that of
     * a group the caller belongs to; null when the default setting applies.
     */
    public static CallerSettingDetail findSettingDetail(CallerSetting profile, String number) {
        // A caller's own setting wins over a group setting.
        final Selection selection = findSelection(profile, number);
        if (selection != null) {
            return selection.detail;
        }
        final CallerGroup group = findCaller(profile, number);
        return group != null ? group.detail : null;
    }

    /** True when both numbers are the same subscriber (compared normalised when possible). */
    private static boolean sameNumber(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        // Exact equality skips the normalising call.
        if (a.equals(b)) {
            return true;
        }
        final String na = ContactTiles.normalizeMsisdn(a);
        final String nb = ContactTiles.normalizeMsisdn(b);
        // A null normalised first number makes the two different, even if the second is null too.
        return na != null && na.equals(nb);
    }

    /**
     * Completes a group row of the settings list: its key (the group name the group screen
     * opens), the titles of the tone and greeting it plays and whether it has its own setting.
     */
    public static void fillGroupEntry(CallerSetting profile, String groupId, SettingItem entry) {
        if (profile == null || entry == null) {
            return;
        }
        for (CallerGroup group : profile.groups) {
            // Rows match by group id; only a row without an id falls back to matching its title
            // against the group name. With no match the entry is left unchanged.
            if (TextUtils.equals(groupId, group.id) || (TextUtils.isEmpty(groupId) && TextUtils.equals(entry.title, group.name))) {
                // The key is the name, not the id, because findSelection looks groups up by name.
                entry.key = group.name;
                final Models.Tone tone = findTone(profile, group.detail);
                final Models.Tone greeting = findGreeting(profile, group.detail);
                entry.rbtTitle = tone != null ? tone.getTitle() : null;
                entry.igtTitle = greeting != null ? greeting.getTitle() : null;
                entry.customized = group.detail.customized;
                return;
            }
        }
    }

    /** Opens the setting screen of the contact (a caller tile on the home screen). */
    public static void showContactSettings(ContactTiles.ContactInfo contact, CallerSetting account, BaseActivity activity) {
        if (contact == null || activity == null) {
            return;
        }
        final Intent intent = CallerSettingsActivity.createIntent(activity, contact);
        Logger.addExtras(intent, true, activity, null, null);
        Logger.startActivity(activity, intent);
    }

    /**
     * Makes a new recording (a shout-out) the greeting every caller hears: the default setting
     * keeps its tone and gets the recording as greeting.
     */
    public static void addPersonalTone(final HomeActivity activity, final Models.Tone greeting) {
        if (greeting == null || TextUtils.isEmpty(greeting.getId())) {
            return;
        }
        // One handler for three failures: the profile fetch, the update request and a non-success
        // reply; the dialog is skipped once the activity is finishing.
        final Response.ErrorListener onError = error -> {
            Logger.logException(error);
            if (!activity.isFinishing()) {
                PopupDialogFragment.showErrorDialog(activity.getSupportFragmentManager());
            }
        };
        ProfileManager.fetchProfile(profile -> {
            final Map<String, String> params = new HashMap<>();
            params.put("igtId", greeting.getId());
            // The default setting's current tone key is sent again so only the greeting changes;
            // without a default detail the configured default vcode is sent.
            params.put("rbtId", profile.hasDefaultDetail() ? getRbtId(profile.defaultDetail.toneDetail) : RemoteConfig.defaultVcode.getValue());
            // The wrapper acts as both listener and error listener of the update and carries the
            // activity's request tag.
            final CallbackWrapper<SetResponse.SetResult> callback = new CallbackWrapper<>(activity.requestTag, result -> {
                if (result.status == SetResponse.ResponseStatus.SUCCESS) {
                    AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_record_event);
                } else {
                    // A non-success reply is turned into a VolleyError so it takes the same path
                    // as a failed request.
                    onError.onErrorResponse(new VolleyError("setting the greeting failed"));
                }
            }, onError);
            ProfileManager.requestProfileUpdate(ApiUrls.settingsUrl("default"), callback, callback, params);
        }, onError);
    }

    /** Shares a personal message: the landing page of the recording, or its title. */
    public static void shareTone(Activity activity, Models.Tone tone) {
        if (activity == null || tone == null) {
            return;
        }
        final String landingPage = RemoteConfig.ugcShareLandingPageBaseUrl.getValue();
        // contentId, when set, is preferred over the tone id.
        final String id = !TextUtils.isEmpty(tone.contentId) ? tone.contentId : tone.getId();
        // With a landing page configured, the id is path-encoded and joined to it; otherwise only
        // the title is shared.
        final String text = !TextUtils.isEmpty(landingPage) ? UrlUtils.join(landingPage, ApiUrls.encodeUrlPath(id)) : tone.getTitle();
        Logger.shareText(activity, "text/plain", text, tone.getTitle(), activity.getString(R.string.karaoke_contest_share_chooser_text));
    }

    // ---------------------------------------------------------------------------------------
    // Prices and durations
    // ---------------------------------------------------------------------------------------

    /**
     * The purchase options the tone page offers: packages without id or price are dropped, and
     * none are offered unless remote config "tone.detail.page.use.purchase.options" is on.
     */
    public static PurchaseModels.PurchaseOptions filterPurchaseOptions(PurchaseModels.PurchaseOptions options) {
        if (options == null) {
            return null;
        }
        final PurchaseModels.PurchaseOptions.Builder builder = PurchaseModels.PurchaseOptions.newBuilder();
        // Each presence bit guards the field its setter copies, so fields unset in the input stay
        // unset in the copy.
        if ((options.bitField & 1) != 0) {
            builder.setRbtId(options.rbtId);
        }
        if ((options.bitField & 2) != 0) {
            builder.setContentPrice(options.contentPrice);
        }
        if ((options.bitField & 4) != 0) {
            builder.setCreditCost(options.creditCost);
        }
        // With the flag off the result keeps the scalar fields but no packages; with it on, a
        // package needs a non-empty id and a price above zero, so price 0 is dropped.
        if (RemoteConfig.toneDetailPageUsePurchaseOptions.getValue()) {
            for (PurchaseModels.PurchasePackage p : options.packages) {
                if (!TextUtils.isEmpty(p.packageId) && p.price > 0) {
                    builder.addPackages(p);
                }
            }
        }
        return builder.build();
    }

    /** Short description of a purchase option: the package's name, or its price. */
    public static String formatPrice(Context context, PurchaseModels.PurchasePackage purchase) {
        // A package name wins over the formatted price.
        if (!TextUtils.isEmpty(purchase.packageName)) {
            return purchase.packageName;
        }
        return context.getString(R.string.common_tone_price_format, purchase.price);
    }

    /**
     * The billing period of a package as words, e.g. "month" or "2 weeks" (as in "€1.49 per
     * month"), in the device language.
     */
    public static String getDurationText(Context context, BookedPackages.PackageDefinition definition) {
        final MeasureUnit unit;
        // An unlisted unit returns an empty string before any formatting.
        switch (definition.unit) {
            case DAY:
                unit = MeasureUnit.DAY;
                break;
            case WEEK:
                unit = MeasureUnit.WEEK;
                break;
            case MONTH:
                unit = MeasureUnit.MONTH;
                break;
            case YEAR:
                unit = MeasureUnit.YEAR;
                break;
            default:
                return "";
        }
        // The first locale of the context's configuration, or the JVM default when context is
        // null.
        final Locale locale = context != null ? context.getResources().getConfiguration().getLocales().get(0) : Locale.getDefault();
        final MeasureFormat format = MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.WIDE);
        // A duration of zero or less is shown as one unit.
        final int count = Math.max(1, definition.duration);
        final String text = format.format(new Measure(count, unit));
        // Only a leading 1 and its spaces are stripped, so a locale that puts the number after the
        // unit keeps it; a count of 2 weeks is returned as formatted.
        if (count == 1) {
            // "1 month" -> "month"
            return text.replaceFirst("^\\s*1\\s*", "").trim();
        }
        return text;
    }
}
