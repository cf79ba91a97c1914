/*
 * Shows downloaded manga from a Cursor, grouped by source name, as thumbnails in grid mode (2, the
 * default) or as thumbnail rows in any other mode. GroupedCursorAdapter2 receives the header
 * layout and the sourceName column index. This class supplies the item views, binds each one from
 * cursor columns, and formats the group titles. The column indexes are resolved lazily on the
 * first bind and cached in fields for later rows.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import com.synebex.us.R;
import com.synebex.us.controls.stickygridview.RowGridViewItem;
import com.synebex.us.controls.stickygridview.ThumbnailGridViewItem;

public class DownloadedMangaCursorAdapter extends GroupedCursorAdapter2 {
    private SparseBooleanArray checkedItems;

    /**
     * A value of -1 means the index is not yet resolved; getColumnIndex also returns -1 when a
     * column is missing.
     */
    private int mangaIdColumn = -1;
    private int nameColumn = -1;
    private int downloadedColumn = -1;
    private int totalColumn = -1;
    private int thumbnailColumn = -1;
    private int sourceIdColumn = -1;

    // 1: list, 2: grid
    private int displayMode = 2;

    private Context context;

    public DownloadedMangaCursorAdapter(Context context, Cursor c) {
        // The group key column is named sourceName; getGroupTitle later treats each key as a
        // String.
        super(context, c, R.layout.header_row_item, c.getColumnIndex("sourceName"));
        checkedItems = new SparseBooleanArray(c.getCount());
        this.context = context;
    }

    @Override
    public View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;
        // The mode is read only when a view is created, so existing views keep their layout until
        // new ones are made.
        if (displayMode == 2) {
            view = new ThumbnailGridViewItem(context, parent);
        } else {
            view = new RowGridViewItem(context, parent);
            ((RowGridViewItem) view).setShowThumbnail(true);
        }
        return view;
    }

    @Override
    public void bindItemView(View view, Context context, Cursor cursor) {
        // column names differ between cursors, so fall back to alternatives
        if (mangaIdColumn == -1)
            mangaIdColumn = cursor.getColumnIndex("manga_id");
        // The alternative name is tried only when the first lookup failed. The cached indexes are
        // never reset, so every cursor bound later is assumed to have the same columns as the
        // first.
        if (mangaIdColumn == -1)
            mangaIdColumn = cursor.getColumnIndex("_id");

        if (nameColumn == -1)
            nameColumn = cursor.getColumnIndex("manga_name");
        if (nameColumn == -1)
            nameColumn = cursor.getColumnIndex("name");

        if (sourceIdColumn == -1)
            sourceIdColumn = cursor.getColumnIndex("source_id");

        if (downloadedColumn == -1)
            downloadedColumn = cursor.getColumnIndex("num_downloaded");

        if (totalColumn == -1)
            totalColumn = cursor.getColumnIndex("total_chapters");
        if (totalColumn == -1)
            totalColumn = cursor.getColumnIndex("totalChapters");

        if (thumbnailColumn == -1)
            thumbnailColumn = cursor.getColumnIndex("thumbnailUrl");
        if (thumbnailColumn == -1)
            thumbnailColumn = cursor.getColumnIndex("thumbnailUrl");

        MangaGridItem gridItem = (MangaGridItem) view;
        gridItem.setParentWidth(-1);
        gridItem.setTitle(cursor.getString(nameColumn));
        // The format receives the downloaded count and then the total, for example 3 and 12 for a
        // manga with 3 of its 12 chapters downloaded.
        gridItem.setSubTitle(String.format(context.getString(R.string.download_downloaded_format), cursor.getInt(downloadedColumn), cursor.getInt(totalColumn)));
        // The URL is derived from the source ID and manga ID columns, not from the thumbnail
        // column.
        gridItem.loadThumbnail(AppUtils.getThumbnailUrl(cursor.getInt(sourceIdColumn), cursor.getInt(mangaIdColumn)), context);

        if (displayMode == 1) {
            // The stripe follows the row's position in the whole cursor, not its position within
            // its group.
            if (cursor.getPosition() % 2 == 0)
                view.setBackgroundResource(R.drawable.bg_manga_list);
            else
                view.setBackgroundResource(R.drawable.bg_manga_list_alter);
        } else {
            view.setBackgroundResource(R.color.transparent);
        }
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    @Override
    public String getGroupTitle(Object section, int length) {
        // length is the number of items in the group, so a group of 4 from one source is titled
        // with that source name and the count 4.
        String sourceName = (String) section;
        return String.format(context.getString(R.string.manga_downloaded_group_by_source_count_format), sourceName, length);
    }
}
