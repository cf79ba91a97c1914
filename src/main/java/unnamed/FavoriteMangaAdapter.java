/*
 * Shows favorite entries from a cursor as rows grouped under one header per source, each with a
 * thumbnail, title, author, new-chapter badge and optional check box. GroupedCursorAdapter
 * supplies the headers and the mapping between list and cursor positions; this class binds rows
 * and keeps a selection set keyed by row id. bindView resolves and caches the column indexes, so
 * the selection calls that read the id column depend on at least one row having been bound first.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synebex.us.R;

import java.util.ArrayList;
import java.util.List;

public class FavoriteMangaAdapter extends GroupedCursorAdapter {

  /**
   * Column indexes start at -1 and are looked up on the first bind, then reused for every later
   * cursor, which must keep the same columns.
   */
  private int idColumn = -1;

  private int mangaNameColumn = -1;
  private int authorColumn = -1;
  private int thumbnailColumn = -1;
  private int newChaptersColumn = -1;

  private Context context;

  private int selectionMode;
  /**
   * Maps row _id to checked state; deselected rows stay in the array as false entries.
   */
  private SparseBooleanArray checkedItems;

  public FavoriteMangaAdapter(Context context, Cursor c) {
    // Headers group rows by the index of the sourceName column; the cursor must be non-null
    // because its count and columns are read here.
    super(context, c, R.layout.header_row_item, c.getColumnIndex("sourceName"));
    checkedItems = new SparseBooleanArray(c.getCount());
    this.context = context;
  }

  @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return getInflater().inflate(R.layout.manga_favorite_item, null);
  }

  @Override public void bindView(View view, Context context, Cursor cursor) {

    // The holder is built once per row view and cached in its tag, so recycled views skip the
    // findViewById lookups.
    ViewHolder vh = (ViewHolder) view.getTag();
    if (vh == null) {
      vh = new ViewHolder();
      vh.checkBox = (CheckBox) view.findViewById(R.id.item_check);
      vh.thumbnail = (ImageView) view.findViewById(R.id.item_thumbnail);
      vh.title = (TextView) view.findViewById(R.id.item_title);
      vh.author = (TextView) view.findViewById(R.id.item_author);
      vh.count = (TextView) view.findViewById(R.id.item_count);
      vh.progress = (ProgressBar) view.findViewById(R.id.thumb_progress);
      view.setTag(vh);
    }

    if (idColumn == -1) idColumn = cursor.getColumnIndex("_id");

    if (mangaNameColumn == -1) mangaNameColumn = cursor.getColumnIndex("manga_name");
    if (authorColumn == -1) authorColumn = cursor.getColumnIndex("author");
    if (thumbnailColumn == -1) thumbnailColumn = cursor.getColumnIndex("thumbnailUrl");

    if (newChaptersColumn == -1) newChaptersColumn = cursor.getColumnIndex("num_new_chapters");

      // A non-empty thumbnail URL loads as RGB_565 with the spinner shown until ThumbnailCallback
      // hides it; a null or empty one loads the broken-thumbnail drawable directly.
      String path = cursor.getString(thumbnailColumn);
      if (path != null && !path.isEmpty()) {
        vh.progress.setVisibility(View.VISIBLE);
        ImageLoader.with(this.context).load(path)
            .config(Bitmap.Config.RGB_565)
            .error(R.drawable.broken_thumbnail_large)
            .into(vh.thumbnail, new ThumbnailCallback(vh));
      } else{
        logger.debug2("URL path is empty");
        ImageLoader.with(this.context).load(R.drawable.broken_thumbnail_large)
                .error(R.drawable.broken_thumbnail_large)
                .into(vh.thumbnail, new ThumbnailCallback(vh));
    }

    vh.title.setText(cursor.getString(mangaNameColumn));
    vh.author.setText(cursor.getString(authorColumn));

    int newChapters = cursor.getInt(newChaptersColumn);

    vh.count.setText("" + newChapters);
    // INVISIBLE rather than GONE keeps the badge's space, so a row with 0 new chapters lays out
    // like one with 3.
    vh.count.setVisibility(newChapters > 0 ? View.VISIBLE : View.INVISIBLE);

    // selection mode 1 shows the check boxes
    if (selectionMode == 1) {
      // Checked state is looked up by _id, not position, so it stays with its row when headers
      // shift list positions.
      final int id = cursor.getInt(idColumn);
      boolean isChecked = checkedItems.get(id, false);
      vh.checkBox.setChecked(isChecked);
      vh.checkBox.setVisibility(View.VISIBLE);
    } else {
      vh.checkBox.setVisibility(View.GONE);
    }

    // The cursor stands on the cursor row rather than the list position, so headers do not break
    // the alternation: rows 0, 1, 2 get base, alternate, base.
    if (cursor.getPosition() % 2 == 0) {
      view.setBackgroundResource(R.drawable.bg_manga_list);
    } else {
      view.setBackgroundResource(R.drawable.bg_manga_list_alter);
    }

  }

  /**
   * Builds the header text from the source name and the number of rows counted under that source's
   * header.
   */
  @Override public String getGroupTitle(Object source) {
    String sourceName = (String) source;
    int num = getGroupItemCount(source);
    return String.format(context.getString(R.string.manga_favorite_group_by_source_count_format), sourceName, num);
  }

  public void toggleSelection(int position) {
    Cursor cursor = getCursor();
    if (cursor == null || cursor.isClosed()) return;
    // position is a list position that counts headers; toCursorPosition converts it to the cursor
    // row before the id is read.
    cursor.moveToPosition(toCursorPosition(position));
    final int id = cursor.getInt(idColumn);
    boolean isEnable = checkedItems.get(id, false);
    checkedItems.put(id, !isEnable);
  }

  public void selectAll(boolean enable) {
    Cursor cursor = getCursor();
    if (cursor == null || cursor.isClosed()) return;
    // Starting at -1 makes the first moveToNext land on row 0; the loop leaves the cursor past the
    // last row.
    cursor.moveToPosition(-1);
    while (cursor.moveToNext()) {
      final int id = cursor.getInt(idColumn);
      checkedItems.put(id, enable);
    }
  }

  public int getSelectedCount() {
    int count = 0;
    final int size = checkedItems.size();
    for (int i = 0; i < size; i++) {
      // Only true values count, because deselected ids remain in the array as false.
      if (checkedItems.valueAt(i)) {
        count++;
      }
    }
    return count;
  }

  public List<Object> getSelectedIds() {
    List<Object> ids = new ArrayList<Object>();
    final int size = checkedItems.size();
    for (int i = 0; i < size; i++) {
      if (checkedItems.valueAt(i)) {
        ids.add(checkedItems.keyAt(i));
      }
    }
    return ids;
  }

  public void setSelectionMode(int selectionMode) {
    this.selectionMode = selectionMode;
  }

  static class ViewHolder {
    CheckBox checkBox;
    ImageView thumbnail;
    TextView title;
    TextView author;
    TextView count;
    ProgressBar progress;
  }

  class ThumbnailCallback implements ImageLoadListener {

    private ViewHolder holder;

    public ThumbnailCallback(ViewHolder vh) {
      this.holder = vh;
    }

    @Override public void onSuccess() {
      holder.progress.setVisibility(View.GONE);
    }

    @Override public void onError() {
      holder.progress.setVisibility(View.GONE);
    }
  }
}
