/*
 * Builds and fills the rows of a download progress list from ListEntry items, using the typed
 * view-factory contract. createItemView inflates a layout chosen by row type and caches its child
 * views in a DownloadRowHolder tag, and bindItemView reads that tag back to fill them. Entries
 * with a shown title become plain header text rows (type 0). All other entries are chapter rows
 * that display a DownloadTask's name, progress bar and percentage. The mode set through setMode
 * decides whether checkboxes appear and whether chapter rows can be selected. The sectioned
 * overloads forward to placeholder methods that return null and do nothing.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synebex.us.R;

@SuppressWarnings("ALL")
public class DownloadProgressAdapter implements TypedItemViewFactory<ListEntry> {
    /**
     * Fetched from the application context on the first createItemView call and then reused.
     */
    LayoutInflater inflater;
    /**
     * Defaults to 0 (no selection) until setMode is called.
     */
    int mode;

    @Override
    public View createView(Context context, int section, int position, ListEntry data, ViewGroup parent) {
        return createPlaceholderView(context, section, position, data, parent);
    }

    @Override
    public View createView(Context context, int position, ListEntry data, ViewGroup parent) {
        return createItemView(context, position, data, parent);
    }

    @Override
    public void bindView(Context context, View view, int section, int position, ListEntry data) {
        bindPlaceholderView(context, view, section, position, data);
    }

    @Override
    public void bindView(Context context, View view, ListEntry data, int position) {
        bindItemView(context, view, data, position);
    }

    /**
     * Any caller of the sectioned createView receives null from this adapter.
     */
    public View createPlaceholderView(Context context, int section, int position, ListEntry data, ViewGroup parent) {
        return null;
    }

    public View createItemView(Context context, int position, ListEntry data, ViewGroup parent) {
        View view = null;
        if (inflater == null)
            inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int rowType = getRowType(data);
        DownloadRowHolder holder = new DownloadRowHolder();
        switch (rowType) {
            case 0:
                // The root of the header layout is cast straight to TextView, so that layout must
                // consist of a single TextView.
                view = inflater.inflate(R.layout.header_row_item, null);
                holder.title = (TextView) view;
                break;
            case 1:
                view = inflater.inflate(R.layout.download_progress_item, null);
                holder.checkBox = (CheckBox) view.findViewById(R.id.item_check);
                holder.title = (TextView) view.findViewById(R.id.name);
                holder.percent = (TextView) view.findViewById(R.id.percent);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
                break;
        }
        // The holder's fields depend on the row type, so a view may only be rebound with an entry
        // of the type it was created for. getItemViewType reports that same type so the list
        // recycles only matching views.
        view.setTag(holder);
        return view;
    }

    public void bindPlaceholderView(Context context, View view, int section, int position, ListEntry data) {

    }

    public void bindItemView(Context context, View view, ListEntry data, int position) {
        int rowType = getRowType(data);
        DownloadRowHolder holder = (DownloadRowHolder) view.getTag();
        switch (rowType) {
            case 0:
                holder.title.setText(data.getTitle());
                break;
            case 1:
                // Chapter rows require getValue to hold a DownloadTask.
                DownloadTask item = (DownloadTask) data.getValue();
                // In mode 0 the checkbox is hidden below, so this checked state only shows in mode
                // 1.
                holder.checkBox.setChecked(data.isCheckable());
                holder.title.setText(item.name);
                int percent = 0;
                // The guard turns a zero total into 0% rather than a division by zero. The float
                // arithmetic truncates: 3 downloaded of 8 gives 300 / 8 = 37.5, shown as 37%.
                if (item.total > 0)
                    percent = (int) (item.downloaded * 100f / item.total);
                holder.progressBar.setProgress(percent);
                holder.percent.setText(percent + "%");

                // mode 0: no selection, mode 1: multiple selection
                switch (mode) {
                    case 0:
                        holder.checkBox.setVisibility(View.GONE);
                        break;
                    case 1:
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkBox.setChecked(data.isCheckable());
                        break;
                }

                // Alternates backgrounds by position: even positions use bg_manga_list and odd
                // positions use the alternate one.
                if (position % 2 == 0)
                    view.setBackgroundResource(R.drawable.bg_manga_list);
                else
                    view.setBackgroundResource(R.drawable.bg_manga_list_alter);
                break;
        }
    }

    /**
     * The title flag alone decides the row type. Subtitle-only entries are therefore bound as
     * chapter rows.
     */
    public int getRowType(ListEntry data) {
        if (data.isTitleShown())
            return 0;
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Rows are selectable only in mode 1, and only for entries that show neither a title nor a
     * subtitle.
     */
    public boolean isRowSelectable(ListEntry data) {
        switch (mode) {
            case 1:
                if (!data.isTitleShown() && !data.isSubtitleShown())
                    return true;
        }
        return false;
    }

    @Override
    public boolean isEnabled(ListEntry data) {
        return isRowSelectable(data);
    }

    @Override
    public int getItemViewType(ListEntry data) {
        return getRowType(data);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Caches child views so binding avoids repeated findViewById calls. Header rows fill only
     * title; chapter rows fill every field.
     */
    static class DownloadRowHolder {
        CheckBox checkBox;
        TextView title;
        TextView percent;
        ProgressBar progressBar;
    }
}
