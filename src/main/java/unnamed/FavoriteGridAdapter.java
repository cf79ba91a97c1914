/*
 * Binds favorite manga rows from a cursor into a sticky-header grid grouped by source name. The
 * cursor needs manga_name, author, num_new_chapters, source_id, _id and sourceName columns. The
 * view mode picks the item view type for new cells and how they are shaded.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.synebex.us.R;
import com.synebex.us.controls.stickygridview.RowGridViewItem;
import com.synebex.us.controls.stickygridview.ThumbnailGridViewItem;

/**
 * Favorites grouped under sticky headers by the cursor's sourceName column, shown as rows (view
 * mode 1) or thumbnail cells (2), each with its new-chapter count badge.
 */
public class FavoriteGridAdapter extends GroupedCursorAdapter2 {
    /**
     * Any value other than 2 creates rows.
     */
    private int viewMode = 1;

    public FavoriteGridAdapter(Context context, Cursor c) {
        // The group column index is read once from the first cursor, so a swapped cursor has to
        // keep sourceName at the same index.
        super(context, c, R.layout.header_row_item, c.getColumnIndex("sourceName"));
    }

    /**
     * Views already built keep their type; nothing is refreshed here.
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        if (viewMode == 2) {
            return new ThumbnailGridViewItem(context, parent);
        }
        RowGridViewItem view = new RowGridViewItem(context, parent);
        view.setShowThumbnail(true);
        return view;
    }

    @Override
    public void bindItemView(View view, Context context, Cursor cursor) {
        // Both item views have to implement MangaGridItem, or the cast fails.
        MangaGridItem item = (MangaGridItem) view;
        item.setParentWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        item.setTitle(cursor.getString(cursor.getColumnIndex("manga_name")));
        item.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
        item.setCount(cursor.getInt(cursor.getColumnIndex("num_new_chapters")));
        // The thumbnail URL is built from the source and manga ids, not read from the cursor.
        item.loadThumbnail(AppUtils.getThumbnailUrl(cursor.getInt(cursor.getColumnIndex("source_id")),
                cursor.getInt(cursor.getColumnIndex("_id"))), context);

        if (viewMode == 2) {
            view.setBackgroundResource(R.color.transparent);
        } else if (cursor.getPosition() % 2 == 0) {
            view.setBackgroundResource(R.drawable.bg_manga_list);
        } else {
            view.setBackgroundResource(R.drawable.bg_manga_list_alter);
        }
    }

    @Override
    public String getGroupTitle(Object groupKey, int itemCount) {
        // The format takes the source name and the number of favorites under it.
        return String.format(context.getString(R.string.manga_favorite_group_by_source_count_format), groupKey, itemCount);
    }
}
