/*
 * Builds side menu rows from SideMenuItem data. Header items use a header layout holding only a
 * title, while other items use a layout with a title, a count badge and an image. Views are
 * inflated by row type and tagged with a SideMenuRowHolder. bindItemView sets the title for both
 * types; for items it also sets the icon, count, selection color and image. It then collapses
 * hidden entries to zero height. Headers and the currently selected item are reported as disabled,
 * so neither can be tapped.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.synebex.us.R;

@SuppressWarnings("ALL")
public class SideMenuAdapter implements TypedItemViewFactory<SideMenuItem> {
    /**
     * Fetched from the application context on first use and then reused.
     */
    private LayoutInflater inflater;

    @Override
    public View createView(Context context, int section, int position, SideMenuItem data, ViewGroup parent) {
        return createPlaceholderView(context, section, position, data, parent);
    }

    @Override
    public View createView(Context context, int position, SideMenuItem data, ViewGroup parent) {
        return createItemView(context, position, data, parent);
    }

    @Override
    public void bindView(Context context, View view, int section, int position, SideMenuItem data) {
        bindPlaceholderView(context, view, section, position, data);
    }

    @Override
    public void bindView(Context context, View view, SideMenuItem data, int position) {
        bindItemView(context, view, data, position);
    }

    public View createPlaceholderView(Context context, int section, int position, SideMenuItem data, ViewGroup parent) {
        return null;
    }

    public View createItemView(Context context, int position, SideMenuItem data, ViewGroup parent) {
        View view = null;
        if (inflater == null)
            inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int rowType = getRowType(data);
        SideMenuRowHolder holder = new SideMenuRowHolder();
        switch (rowType) {
            case 0:
                view = inflater.inflate(R.layout.sidemenu_header_item, null);
                holder.title = (TextView) view.findViewById(R.id.item_title);
                break;
            case 1:
                view = inflater.inflate(R.layout.sidemenu_item, null);
                holder.title = (TextView) view.findViewById(R.id.item_title);
                holder.count = (TextView) view.findViewById(R.id.item_count);
                holder.icon = (ImageView) view.findViewById(R.id.item_icon);
                break;
        }
        view.setTag(holder);
        return view;
    }

    public void bindPlaceholderView(Context context, View view, int section, int position, SideMenuItem data) {

    }

    public void bindItemView(Context context, View view, SideMenuItem data, int position) {
        SideMenuRowHolder holder = (SideMenuRowHolder) view.getTag();
        int rowType = getRowType(data);
        // The title is set for both row types; only item rows get the extra fields below.
        holder.title.setText(data.getTitle());
        switch (rowType) {
            case 1:
                // A resource ID above 0 is treated as present. The icon is drawn to the left of
                // the title text.
                if (data.getIconRes() > 0)
                    holder.title.setCompoundDrawablesWithIntrinsicBounds(data.getIconRes(), 0, 0, 0);
                // The badge appears only for a positive count. A count of 0 or below hides it with
                // GONE, so it takes no space.
                if (data.getCount() > 0) {
                    holder.count.setText(String.valueOf(data.getCount()));
                    holder.count.setVisibility(View.VISIBLE);
                } else
                    holder.count.setVisibility(View.GONE);
                // The selected icon is set after the normal one, so it replaces that icon when
                // both are present.
                if (data.isSelected()) {
                    holder.title.setTextColor(context.getResources().getColor(R.color.side_menu_item_text_selected));
                    if (data.getSelectedIconRes() > 0)
                        holder.title.setCompoundDrawablesWithIntrinsicBounds(data.getSelectedIconRes(), 0, 0, 0);
                } else {
                    holder.title.setTextColor(context.getResources().getColor(R.color.side_menu_item_text));
                }

                if (data.getImageRes() > 0)
                    holder.icon.setImageResource(data.getImageRes());
                break;
        }

        // Hidden items are collapsed to zero height
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) view.getLayoutParams();
        // Views from createItemView are inflated without a parent and may not have params yet, so
        // full-width, wrap-content params are created.
        if (params == null) {
            params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        }
        // A hidden item keeps its position in the list at zero height, so the indexes of the other
        // rows do not change.
        if (data.isHidden())
            params.height = 0;
        else
            params.height = AbsListView.LayoutParams.WRAP_CONTENT;
        // The params are set back on the view so the height change takes effect even when an
        // existing params object was edited.
        view.setLayoutParams(params);
    }

    public int getRowType(SideMenuItem data) {
        if (data.isHeader())
            return 0;
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(SideMenuItem data) {
        return isRowSelectable(data);
    }

    @Override
    public int getItemViewType(SideMenuItem data) {
        return getRowType(data);
    }

    /**
     * Headers are never selectable, and neither is the item that is already selected.
     */
    public boolean isRowSelectable(SideMenuItem data) {
        return getRowType(data) != 0 && !data.isSelected();
    }

    static class SideMenuRowHolder {
        TextView title;
        TextView count;
        ImageView icon;
    }
}
