package unnamed;

/**
 * An item that a settings list shows with a label and selects through its owner.
 */
public interface LabeledItem {
}
