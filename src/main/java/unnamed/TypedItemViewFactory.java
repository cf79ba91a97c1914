/*
 * Extends the factory with view-type and enabled queries, letting lists recycle rows by type.
 */
package unnamed;

public interface TypedItemViewFactory<T> extends ItemViewFactory<T> {
    int getViewTypeCount();

    boolean isEnabled(T data);

    int getItemViewType(T data);
}
