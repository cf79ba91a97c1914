/*
 * Creates and fills section rows for both variants of the list-item contract. Both createView
 * overloads inflate base_list_section_item, keep a holder for section_text in the tag and attach a
 * touch listener that consumes every event. Both bindView overloads read that tag and show
 * item.toString(), so they work only on views made here.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synebex.us.R;

public class SectionListItemFactory<T> implements ListItemFactory<T> {

    private LayoutInflater inflater;

    @Override
    public View createView(Context context, int position, int cursorPosition, T item, ViewGroup parent) {
        // The inflater is fetched from the application context on first use by either overload and
        // shared afterwards.
        if (inflater == null) {
            inflater = (LayoutInflater)
                    context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        View view = inflater.inflate(R.layout.base_list_section_item, null);
        ViewHolder holder = new ViewHolder();
        holder.text = (TextView) view.findViewById(R.id.section_text);
        view.setTag(holder);
        // Returning true marks each event handled, so the row's own onTouchEvent is not called.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume every touch on a section row
                return true;
            }
        });
        return view;
    }

    @Override
    public View createView(Context context, int position, T item, ViewGroup parent) {
        if (inflater == null) {
            inflater = (LayoutInflater)
                    context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        View view = inflater.inflate(R.layout.base_list_section_item, null);
        ViewHolder holder = new ViewHolder();
        holder.text = (TextView) view.findViewById(R.id.section_text);
        view.setTag(holder);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume every touch on a section row
                return true;
            }
        });
        return view;
    }

    @Override
    public void bindView(Context context, View view, int position, int cursorPosition, T item) {
        // Casts the tag set by createView; a view from another factory would not carry this
        // holder.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.text.setVisibility(View.VISIBLE);
        // item must be non-null, since its toString supplies the text.
        holder.text.setText(item.toString());
    }

    @Override
    public void bindView(Context context, View view, T item, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.text.setVisibility(View.VISIBLE);
        holder.text.setText(item.toString());
    }

    static class ViewHolder {
        private TextView text;
    }

}
