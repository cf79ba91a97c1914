/*
 * Shows recently read chapters from a cursor, one row per cursor row, with thumbnail, manga title,
 * chapter name, time since reading and an optional check box. bindView resolves column indexes on
 * first use and caches them, and selection is kept by row _id. toggleSelection and selectAll read
 * the id column, so they depend on a row having been bound first. There are no headers, so list
 * positions equal cursor positions.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.synebex.us.R;

import java.util.ArrayList;
import java.util.List;

public class RecentChaptersAdapter extends ResourceCursorAdapter {

  private static final Logger2 logger = CrashlyticsLogger.getInstance();

  private int idColumn = -1;

  private int mangaNameColumn = -1;
  private int chapterNameColumn = -1;
  private int readTimeColumn = -1;
  private int thumbnailColumn = -1;

  private int selectionMode;

  private Context context;
  /**
   * Maps row _id to checked state; deselected ids stay as false entries.
   */
  private SparseBooleanArray checkedItems;

  public RecentChaptersAdapter(Context context, int layoutId, Cursor c, int flags) {
    super(context, layoutId, c, flags);
    this.context = context;
    // getCount, 0 for a null cursor, only sets the initial capacity; the array grows as ids are
    // added.
    checkedItems = new SparseBooleanArray(getCount());
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    ViewHolder vh = (ViewHolder) view.getTag();

    if (vh == null) {
      vh = new ViewHolder();
      vh.checkBox = (CheckBox) view.findViewById(R.id.item_check);
      vh.thumbnail = (ImageView) view.findViewById(R.id.item_thumbnail);
      vh.title = (TextView) view.findViewById(R.id.item_title);
      vh.subtitle = (TextView) view.findViewById(R.id.item_subtitle);
      vh.secondSubtitle = (TextView) view.findViewById(R.id.item_subtitle2);
      vh.progress = (ProgressBar) view.findViewById(R.id.thumb_progress);
      view.setTag(vh);
    }

    // Each index is looked up once; later cursors must use the same column names at the same
    // indexes.
    if (idColumn == -1) {
      idColumn = cursor.getColumnIndex("_id");
    }
    if (mangaNameColumn == -1) {
      mangaNameColumn = cursor.getColumnIndex("manga_name");
    }
    if (chapterNameColumn == -1) {
      chapterNameColumn = cursor.getColumnIndex("chap_name");
    }
    if (readTimeColumn == -1) {
      readTimeColumn = cursor.getColumnIndex("read_time");
    }
    if (thumbnailColumn == -1) {
      thumbnailColumn = cursor.getColumnIndex("thumbnail");
    }

    String path = cursor.getString(thumbnailColumn);

    // A non-empty thumbnail path loads as RGB_565 with the spinner shown until ThumbnailCallback
    // hides it; a null or empty one loads the broken-thumbnail drawable.
    if (path != null && !path.isEmpty()) {
      vh.progress.setVisibility(View.VISIBLE);
      ImageLoader.with(this.context).load(path).config(Bitmap.Config.RGB_565).error(R.drawable.broken_thumbnail_large)
          .into(vh.thumbnail, new ThumbnailCallback(vh));
    } else {
      logger.debug2("URL path is empty");
      ImageLoader.with(this.context).load(R.drawable.broken_thumbnail_large).error(R.drawable.broken_thumbnail_large)
          .into(vh.thumbnail, new ThumbnailCallback(vh));
    }

    vh.title.setText(cursor.getString(mangaNameColumn));
    vh.subtitle.setText(cursor.getString(chapterNameColumn));

    final long readTime = cursor.getLong(readTimeColumn);
    // read_time is treated as epoch milliseconds: a read 90,000 ms ago gives 90 seconds for the
    // formatter.
    final long ellapsedInSec = (System.currentTimeMillis() - readTime) / 1000;
    vh.secondSubtitle.setText(HumanDateFormatter.formatElapsedTime(context, ellapsedInSec));

    // selection mode 1 shows the check boxes
    if (selectionMode == 1) {
      // Lookup by _id keeps each row's check with its data when positions change.
      final int id = cursor.getInt(idColumn);
      boolean isChecked = checkedItems.get(id, false);
      vh.checkBox.setChecked(isChecked);
      vh.checkBox.setVisibility(View.VISIBLE);
    } else {
      vh.checkBox.setVisibility(View.GONE);
    }

    // Rows alternate backgrounds by cursor position: 0 base, 1 alternate, 2 base.
    if (cursor.getPosition() % 2 == 0) {
      view.setBackgroundResource(R.drawable.bg_manga_list);
    } else {
      view.setBackgroundResource(R.drawable.bg_manga_list_alter);
    }

  }

  public void toggleSelection(int position) {
    Cursor cursor = getCursor();
    if (cursor == null || cursor.isClosed()) return;
    // position maps straight to the cursor row, since no header offset applies.
    cursor.moveToPosition(position);
    final int id = cursor.getInt(idColumn);
    boolean isEnable = checkedItems.get(id, false);
    checkedItems.put(id, !isEnable);
  }

  public void selectAll(boolean enable) {
    Cursor cursor = getCursor();
    if (cursor == null || cursor.isClosed()) return;
    // -1 makes the first moveToNext land on row 0.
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
      // Only true entries count, since deselected ids remain as false.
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
    TextView subtitle, secondSubtitle;
    ProgressBar progress;
  }

  class ThumbnailCallback implements ImageLoadListener {

    private ViewHolder holder;

    public ThumbnailCallback(ViewHolder vh) {
      this.holder = vh;
    }

    /**
     * Both outcomes hide the spinner shown before loading.
     */
    @Override public void onSuccess() {
      holder.progress.setVisibility(View.GONE);
    }

    @Override public void onError() {
      holder.progress.setVisibility(View.GONE);
    }
  }
}
