/*
 * Adds a sticky-header grid mode to the recent-chapters adapter. In mode 2 it binds the header and
 * the cells itself from the cursor, both through bindThumbnail; any other mode falls back to the
 * parent's rows. setViewMode decides which path getNumHeaders and getView take. The header uses
 * cursor row 0, so every cell is shifted down by one.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.synebex.us.controls.stickygridview.ThumbnailFullRowGridViewItem;
import com.synebex.us.controls.stickygridview.ThumbnailGridViewItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

/**
 * The Recent screen's adapter. View mode 1 shows the recent list's rows. View mode 2 shows cursor
 * row 0 as a full-row header and rows 1..n as thumbnail cells under it, so grid position n is
 * cursor row n + 1.
 */
public class RecentMangaAdapter extends RecentChaptersAdapter implements StickyGridHeadersBaseAdapter {
    private int viewMode = 1;

    public RecentMangaAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public int getNumHeaders() {
        // There is no header outside mode 2 or when the cursor is empty, so getCountForHeader only
        // makes sense with at least one row.
        return viewMode == 2 && getCount() > 0 ? 1 : 0;
    }

    @Override
    public int getCountForHeader(int header) {
        // The header's own row is left out: five cursor rows give four cells.
        return getCount() - 1;
    }

    @Override
    public View getHeaderView(int header, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : new ThumbnailFullRowGridViewItem(mContext, parent);
        bindThumbnail((MangaGridItem) view, 0);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (viewMode != 2) {
            return super.getView(position, convertView, parent);
        }
        View view = convertView != null ? convertView : new ThumbnailGridViewItem(mContext, parent);
        bindThumbnail((MangaGridItem) view, position + 1);
        return view;
    }

    /** The cells have one subtitle line, which ends up with the chapter name. */
    private void bindThumbnail(MangaGridItem item, int row) {
        Cursor cursor = getCursor();
        // Moves the shared cursor, so the reads below come from the row that was asked for.
        cursor.moveToPosition(row);
        item.setParentWidth(-1);
        item.setTitle(cursor.getString(cursor.getColumnIndex("manga_name")));
        item.setTime(HumanDateFormatter.formatElapsedTime(mContext,
                (System.currentTimeMillis() - cursor.getLong(cursor.getColumnIndex("read_time"))) / 1000));
        item.setSubTitle(cursor.getString(cursor.getColumnIndex("chap_name")));
        item.loadThumbnail(AppUtils.getThumbnailUrl(cursor.getInt(cursor.getColumnIndex("source_id")),
                cursor.getInt(cursor.getColumnIndex("_id"))), mContext);
    }
}
