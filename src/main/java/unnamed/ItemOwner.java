/*
 * Callback interface through which a chosen LabeledItem reaches its owner.
 */
package unnamed;

/**
 * The owner of labeled items (a settings list): told when the user picks one of its items.
 */
public interface ItemOwner {
    void onItemSelected(LabeledItem item);
}
