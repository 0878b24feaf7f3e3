package unnamed;

/**
 * Holds the views of one list row or tile side and fills them from one item. Adapters create a
 * holder once per row view and call bind again whenever the row shows another item.
 */
public interface ItemViewHolder<T> {

    /**
     * Shows item in the held views. position is the row index in the adapter, or 0 for tiles.
     */
    void bind(T item, int position);
}
