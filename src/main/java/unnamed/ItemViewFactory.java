/*
 * Contract for creating and filling list row views from data items, with one pair of overloads for
 * sectioned placeholders (section plus position) and one pair for plain item rows.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface ItemViewFactory<T> {
    View createView(Context context, int section, int position, T data, ViewGroup parent);

    View createView(Context context, int position, T data, ViewGroup parent);

    void bindView(Context context, View view, int section, int position, T data);

    void bindView(Context context, View view, T data, int position);
}
