/*
 * Routes button clicks in rows and tiles through a chain of default methods. An implementer
 * overrides one hook, and the hooks before it forward to it.
 */
package unnamed;

/**
 * Receives clicks on the buttons inside a list row or a flipped tile, with the id of the clicked
 * view and the item of the row.
 *
 * Rows and tiles always report through {@link #onButtonClick}. The screens override whichever of
 * the three names they use: by default onButtonClick passes the click on to onItemAction, and
 * onItemAction to onCallerAction.
 */
public interface ButtonClickDelegate<T> {

    /**
     * Called by a row or tile holder when one of its buttons is clicked.
     */
    default void onButtonClick(int id, T item) {
        // Overriding onButtonClick ends the chain. From here on the typed item is passed along as
        // Object.
        onItemAction(id, item);
    }

    /**
     * Item action hook of the tone lists and tiles.
     */
    default void onItemAction(int id, Object item) {
        onCallerAction(id, item);
    }

    /**
     * Caller action hook of the caller rows (for example the delete button of a group member).
     */
    default void onCallerAction(int id, Object item) {
    }
}
