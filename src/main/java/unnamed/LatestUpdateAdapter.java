/*
 * Groups the cursor's rows into headers by the relative age of their "time" column and binds each
 * row to a row or thumbnail grid item. The headers and their counts come from a full pass over the
 * cursor, in the constructor and again in swapCursor. The sticky grid reads them through
 * getNumHeaders, getCountForHeader and getHeaderView. The counts always add up to the cursor's row
 * count, because every row lands in exactly one header.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.controls.stickygridview.RowGridViewItem;
import com.synebex.us.controls.stickygridview.ThumbnailGridViewItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The Latest Updates list over the catalogue's update cursor, as rows (view mode 1) or thumbnails
 * (2). Each run of rows updated the same number of days ago ("today", "1 day ago"...) gets a
 * sticky header; list positions are plain cursor rows.
 */
public class LatestUpdateAdapter extends ResourceCursorAdapter implements StickyGridHeadersBaseAdapter {
    private final int headerLayout;
    private final LayoutInflater inflater;
    /**
     * headers and headerCounts are parallel lists: entry i is a title and the number of
     * consecutive rows that have it.
     */
    private final List<String> headers = new ArrayList<String>();
    private final List<Integer> headerCounts = new ArrayList<Integer>();
    private int viewMode = 1;

    public LatestUpdateAdapter(Context context, int itemLayout, int headerLayout, Cursor c, int flags) {
        super(context, itemLayout, c, flags);
        this.headerLayout = headerLayout;
        inflater = LayoutInflater.from(context);
        // Runs after super so that mContext is set when the titles are formatted.
        rebuildHeaders(c);
    }

    /** Takes effect on the views made afterwards. */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    private void rebuildHeaders(Cursor c) {
        headers.clear();
        headerCounts.clear();
        if (c == null) {
            return;
        }
        int timeColumn = c.getColumnIndex("time");
        // Rewinds before the loop so every row is counted even if the cursor was moved. It is left
        // past the end, and CursorAdapter repositions it before each bind.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            // The age in seconds: milliseconds since the row's time, divided by 1000.
            String title = HumanDateFormatter.formatRelativeDate(mContext,
                    (System.currentTimeMillis() - c.getLong(timeColumn)) / 1000);
            int last = headers.size() - 1;
            // Only consecutive equal titles merge. Titles today, today, 1 day ago give headers
            // [today, 1 day ago] with counts [2, 1], while a title that comes back after another
            // one starts a new header.
            if (last >= 0 && title.equals(headers.get(last))) {
                headerCounts.set(last, headerCounts.get(last) + 1);
            } else {
                headers.add(title);
                headerCounts.add(1);
            }
        }
    }

    /** The headers are rebuilt before super tells the grid, which then reads them. */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        rebuildHeaders(newCursor);
        return super.swapCursor(newCursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return viewMode == 2 ? new ThumbnailGridViewItem(context, parent) : new RowGridViewItem(context, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MangaGridItem item = (MangaGridItem) view;
        item.setParentWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        item.setTitle(cursor.getString(cursor.getColumnIndex("name")));
        item.setSubTitle(cursor.getString(cursor.getColumnIndex("author")));
        item.loadThumbnail(AppUtils.getThumbnailUrl(cursor.getInt(cursor.getColumnIndex("source_id")),
                cursor.getInt(cursor.getColumnIndex("_id"))), context);
        item.setStatusDrawable(cursor.getInt(cursor.getColumnIndex("status")) == 1 ? R.drawable.ic_book_closed : R.drawable.ic_book);

        // Rows are striped; thumbnails get no background.
        if (viewMode == 1) {
            // Stripes by cursor row: even rows such as 0 and 2 get bg_manga_list, odd rows get the
            // alternate.
            view.setBackgroundResource(cursor.getPosition() % 2 == 0 ? R.drawable.bg_manga_list : R.drawable.bg_manga_list_alter);
        } else {
            view.setBackgroundResource(R.color.transparent);
        }
    }

    @Override
    public int getNumHeaders() {
        return headers.size();
    }

    @Override
    public int getCountForHeader(int header) {
        return headerCounts.get(header);
    }

    /** The header layout's root must be a TextView. */
    @Override
    public View getHeaderView(int header, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView : inflater.inflate(headerLayout, parent, false));
        view.setText(headers.get(header));
        return view;
    }
}
