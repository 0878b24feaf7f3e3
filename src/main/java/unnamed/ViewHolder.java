package unnamed;

/**
 * Name under which the tone adapters and flip binders return their row holders. It is the same
 * thing as {@link ItemViewHolder}: a holder that binds one item to its views.
 */
public interface ViewHolder<T> extends ItemViewHolder<T> {
}
