/*
 * Creates and fills single-text list rows for the variant of the list-item contract that takes a
 * cursor position, while the other two overloads return null and do nothing. createView inflates
 * base_list_item and stores a holder for its text view in the row's tag. The matching bindView
 * reads that tag back, so it only works on views this factory created.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synebex.us.R;

public class BaseListItemFactory<T> implements ListItemFactory<T> {

    private LayoutInflater inflater;

    @Override
    public View createView(Context context, int position, T item, ViewGroup parent) {
        return null;
    }

    @Override
    public View createView(Context context, int position, int cursorPosition, T item, ViewGroup parent) {
        // The inflater is fetched once from the application context and cached for every later
        // call.
        if (inflater == null) {
            inflater = (LayoutInflater)
                    context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        View view = inflater.inflate(R.layout.base_list_item, null);
        ViewHolder holder = new ViewHolder();
        holder.text = (TextView) view.findViewById(R.id.text);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(Context context, View view, T item, int position) {

    }

    @Override
    public void bindView(Context context, View view, int position, int cursorPosition, T item) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.text.setVisibility(View.VISIBLE);
        holder.text.setText(item.toString());
    }

    static class ViewHolder {
        private TextView text;
    }

}
