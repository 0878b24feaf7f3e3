/*
 * Holds an owner, a tag and a display label in final fields, usable wherever a LabeledItem is
 * expected.
 */
package unnamed;

public class LabeledSetting extends BaseLabeledItem implements LabeledItem {
    public final ItemOwner owner;
    public final String tag;
    public final String label;

    public LabeledSetting(ItemOwner owner, String tag, String label) {
        this.owner = owner;
        this.tag = tag;
        this.label = label;
    }
}
