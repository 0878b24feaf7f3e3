/*
 * Holds one public flag that marks an item as the selected one of its list.
 */
package unnamed;

/**
 * Base of the labeled list items: whether the item is the selected one of its list.
 */
public abstract class BaseLabeledItem {
    public boolean selected;
}
