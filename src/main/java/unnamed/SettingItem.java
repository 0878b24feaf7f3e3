/*
 * Holds the data of one settings-list row and builds the row's second line from the tone titles,
 * or from the tone count when there are no titles. SettingItemAdapter reads title and getSummary
 * when it binds a row.
 */
package unnamed;

/**
 * One row of a settings list (default, caller or group setting): the key that opens its settings
 * screen, the title, how many tones it plays and a summary of the tones set.
 */
public class SettingItem {
    public enum EntryType {
        DEFAULT, CALLER, GROUP
    }

    /** Opens the setting (group name, caller number, "default"). */
    public String key;
    public String title;
    public int toneCount;
    public final EntryType type;
    /** Title of the ringback tone set, or null. */
    public String rbtTitle;
    /** Title of the greeting set, or null. */
    public String igtTitle;
    /** Whether the setting differs from the default one. */
    public boolean customized;

    /**
     * rbtTitle, igtTitle and customized are not set here; they start as null and false until the
     * caller fills them in.
     */
    public SettingItem(String key, String title, int toneCount, EntryType type) {
        this.key = key;
        this.title = title;
        this.toneCount = toneCount;
        this.type = type;
    }

    /** The second line of the row: the tones set, or the tone count. */
    public String getSummary() {
        StringBuilder summary = new StringBuilder();
        // Null and empty titles are treated alike and add nothing.
        if (rbtTitle != null && !rbtTitle.isEmpty()) {
            summary.append(rbtTitle);
        }
        if (igtTitle != null && !igtTitle.isEmpty()) {
            // The separator is added only when a ringback title came first. Both titles give "Song
            // A / Hello"; only the greeting gives "Hello".
            if (summary.length() > 0) {
                summary.append(" / ");
            }
            summary.append(igtTitle);
        }
        // The count is a fallback used only when neither title is present. A count of 1 gives "1
        // tone" and 3 gives "3 tones"; 0 leaves the summary empty, and the adapter then hides the
        // second line.
        if (summary.length() == 0 && toneCount > 0) {
            summary.append(toneCount).append(toneCount == 1 ? " tone" : " tones");
        }
        return summary.toString();
    }

    @Override
    public String toString() {
        // Anything that renders the item as text shows its title.
        return title;
    }
}
