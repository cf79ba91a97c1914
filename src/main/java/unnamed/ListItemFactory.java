package unnamed;

/**
 * The list-row factory under the name the list item factories use.
 */
public interface ListItemFactory<T> extends ItemViewFactory<T> {
}
