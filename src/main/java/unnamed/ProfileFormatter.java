/*
 * Builds a readable text dump of a profile by appending key: value lines to one StringBuilder,
 * indented two spaces per level. format writes the top-level fields, then sections for the default
 * setting, caller selections, groups and the two tone lists. appendDetail and appendTones render
 * the nested parts through the same line helper, and no state is kept between calls.
 */
package unnamed;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Renders the subscriber profile as plain text for the profile debug screen: the account and its
 * status, the default setting, every caller and group setting, the recorded messages and the
 * tones of the library.
 */
public final class ProfileFormatter {

    private ProfileFormatter() {
    }

    public static String format(CallerSettings.CallerSetting profile) {
        // A null profile gives a fixed marker instead of an empty dump.
        if (profile == null) {
            return "(no profile)";
        }
        final StringBuilder sb = new StringBuilder();
        line(sb, 0, "msisdn", profile.getMsisdn());
        line(sb, 0, "status", String.valueOf(profile.getStatus()));
        line(sb, 0, "accountId", profile.getAccountId());
        line(sb, 0, "name", profile.getName());
        line(sb, 0, "active", String.valueOf(profile.active));
        line(sb, 0, "enabled", String.valueOf(profile.isEnabled()));
        line(sb, 0, "pending", String.valueOf(profile.pending));
        line(sb, 0, "corporate", String.valueOf(profile.corporate));
        line(sb, 0, "locked", String.valueOf(profile.locked));
        line(sb, 0, "hibernated", String.valueOf(profile.hibernated));
        line(sb, 0, "creditCount", String.valueOf(profile.creditCount));
        line(sb, 0, "partnerId", profile.partnerId);

        // Each section header starts with a blank line; the counts in the headers come from the
        // same sizes the loops below walk.
        sb.append("\ndefault:\n");
        appendDetail(sb, 1, profile.getDefaultDetail());

        sb.append("\ncallers (").append(profile.getSelectionCount()).append("):\n");
        // Callers are read by index: the number, the name quoted when present, then the caller's
        // setting one level deeper.
        for (int i = 0; i < profile.getSelectionCount(); i++) {
            final CallerSettings.Selection selection = profile.getSelection(i);
            final CallerSettings.Caller caller = selection.caller;
            line(sb, 1, "caller", caller.getMsisdn() + nameSuffix(caller.getName()));
            appendDetail(sb, 2, selection.getDetail());
        }

        sb.append("\ngroups (").append(profile.groups.size()).append("):\n");
        // Each group lists its members at level 2, then its own setting lines at the same level.
        for (CallerSettings.CallerGroup group : profile.groups) {
            line(sb, 1, "group", group.getName() + " (" + group.getCallerCount() + " callers)");
            for (CallerSettings.Caller caller : group.callers) {
                line(sb, 2, "member", caller.getMsisdn() + nameSuffix(caller.getName()));
            }
            appendDetail(sb, 2, group.detail);
        }

        appendTones(sb, "recorded messages", profile.getUgcList().getItems());
        appendTones(sb, "library", profile.getToneList().getItems());
        return sb.toString();
    }

    private static void appendDetail(StringBuilder sb, int indent, CallerSettings.CallerSettingDetail detail) {
        // A missing setting prints one placeholder line, so the section is never empty.
        if (detail == null) {
            line(sb, indent, "setting", "(none)");
            return;
        }
        // The id line appears only for a non-empty id.
        if (!detail.getId().isEmpty()) {
            line(sb, indent, "id", detail.getId());
        }
        final CallerSettings.ToneDetail tones = detail.getToneDetail();
        // The ringback line joins the tone type and the string form of the id list with a space.
        line(sb, indent, "ringback", tones.getType() + " " + tones.getToneIds());
        line(sb, indent, "greeting", detail.hasToneId() ? detail.getToneId() : "(none)");
        // Both flags print only when true, so a missing line means false.
        if (detail.isCustomized()) {
            line(sb, indent, "customized", "true");
        }
        if (detail.alternativeAudioPreferred) {
            line(sb, indent, "alternativeAudioPreferred", "true");
        }
    }

    private static void appendTones(StringBuilder sb, String title, List<Models.Tone> tones) {
        sb.append('\n').append(title).append(" (").append(tones.size()).append("):\n");
        // One medium-style date format in the default locale serves the whole list; expiry is read
        // as milliseconds since the epoch, as Date expects.
        final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        for (Models.Tone tone : tones) {
            String text = tone.getId() + " '" + tone.getTitle() + "'";
            // Artist and expiry are appended only when present, e.g. id t1, title Song, artist X
            // gives t1 'Song' by X.
            if (!tone.getArtist().isEmpty()) {
                text += " by " + tone.getArtist();
            }
            if (tone.hasExpiry()) {
                text += ", expires " + dateFormat.format(new Date(tone.expiry));
            }
            line(sb, 1, "tone", text);
        }
    }

    private static String nameSuffix(String name) {
        // Null and empty names both give no suffix; otherwise the name is quoted after a leading
        // space.
        return name == null || name.isEmpty() ? "" : " '" + name + "'";
    }

    private static void line(StringBuilder sb, int indent, String key, String value) {
        for (int i = 0; i < indent; i++) {
            sb.append("  ");
        }
        // A null value prints as nothing after the colon; e.g. indent 2, key id, value x gives
        // four spaces then id: x.
        sb.append(key).append(": ").append(value == null ? "" : value).append('\n');
    }
}
