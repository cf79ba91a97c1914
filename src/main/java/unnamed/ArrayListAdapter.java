/*
 * Serves rows from the items list to an Android list, leaning on the factory for new row views,
 * binding, view types and enabled state, so the adapter itself only counts and indexes. The list
 * is kept as given, not copied, so changes made to it show once the list is told the data changed.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * List adapter over a list of items whose rows a {@link TypedItemViewFactory} builds and binds.
 * The factory also gives the view types and which rows are enabled, so it must be set before the
 * adapter goes to a list.
 */
public class ArrayListAdapter<T> extends BaseAdapter {
    private final Context context;
    protected List<T> items;
    private TypedItemViewFactory<T> factory;
    private ListView listView;

    public ArrayListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    public void setItemViewFactory(TypedItemViewFactory<T> factory) {
        this.factory = factory;
    }

    /** Called by the list just before it takes this adapter. */
    public void attachTo(ListView listView) {
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when items are inserted or removed and are not stable
        // across changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = items.get(position);
        // A recycled view is reused without asking the factory again; the list only hands back
        // views of the same getItemViewType, so bindView must reset everything a row shows.
        View view = convertView != null ? convertView : factory.createView(context, position, item, parent);
        factory.bindView(context, view, item, position);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return factory.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return factory.getItemViewType(items.get(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each row, letting the factory disable single
        // rows.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return factory.isEnabled(items.get(position));
    }
}
