/*
 * Wraps a cursor adapter so that each run of rows sharing a group key is preceded by a header row.
 * rebuildHeaders walks the cursor and records, in a map from list position to key, where each
 * header goes. getCount, view types, getItem, getItemId and getView all use that map to tell
 * headers from rows and to shift a list position back to its cursor row. The map is rebuilt when
 * the cursor reports a change or is swapped, and cleared when it is invalidated.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedHashMap;

public abstract class GroupedCursorAdapter extends BaseCursorAdapter {

  Logger2 logger = CrashlyticsLogger.getInstance();

  private DataSetObserver dataSetObserver = new DataSetObserver() {
    @Override public void onChanged() {
      rebuildHeaders();
    }

    @Override public void onInvalidated() {
      headers.clear();
    }
  };

  /**
   * Layout for header rows; its root must be a TextView, because getView casts the inflated view
   * to one.
   */
  private final int headerLayout;
  private final int groupColumn;
  private final LayoutInflater inflater;
  private LinkedHashMap<Integer, String> headers = new LinkedHashMap<Integer, String>();

  public GroupedCursorAdapter(Context context, Cursor c, int headerLayout, int groupColumn) {
    super(context, c, 0);

    this.headerLayout = headerLayout;
    this.groupColumn = groupColumn;

    inflater = LayoutInflater.from(context);
    if (c != null) {
      rebuildHeaders();
      c.registerDataSetObserver(dataSetObserver);
    }
  }

  protected String formatGroupKey(String groupKey) {
    return groupKey;
  }

  /**
   * Trace for keys A, A, B: row 0 puts header A at 0 and row 2 puts header B at 2+1=3, giving list
   * 0 header A, 1-2 rows 0-1, 3 header B, 4 row 2.
   */
  private void rebuildHeaders() {
    String currentKey = "";
    Cursor c = getCursor();
    headers.clear();

    if (c == null || c.getCount() == 0) {
      return;
    }

    //  Iterate cursor and build headers
    c.moveToPosition(-1);
    int pos = 0;
    int offset = 0;

    while (c.moveToNext()) {
      String key = formatGroupKey(c.getString(groupColumn));
      // A null key never opens a header, and because currentKey starts empty, leading rows with an
      // empty key get none either; a key that recurs after another key gets a second header.
      if (key != null && !currentKey.equals(key)) {
        headers.put(pos + offset, key);
        offset++;
        currentKey = key;
      }
      pos++;
    }
  }

  public String getGroupTitle(Object source) {
    return null;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    View view;
    if (getItemViewType(position) == 1) {
      // getItem returns the cursor moved to this row; when it is null a bare header-layout view is
      // returned instead.
      Cursor cursor = (Cursor) getItem(position);
      if (cursor == null) {
        view = inflater.inflate(headerLayout, null);
      } else {
        final int cp = toCursorPosition(position);
        cursor.moveToPosition(cp);
        view = super.getView(cp, convertView, parent);
      }
    } else {
      // Headers are view type 0, so a recycled convertView reaching this branch was made here and
      // carries a HeaderHolder.
      HeaderHolder holder;
      if (convertView == null) {
        holder = new HeaderHolder();
        view = inflater.inflate(headerLayout, null);
        holder.text = (TextView) view;
        view.setTag(holder);
      } else {
        holder = (HeaderHolder) convertView.getTag();
      }
      final TextView text = holder.text;
      final String source = headers.get(position);
      final String title = getGroupTitle(source);
      // Falls back to the raw key when getGroupTitle returns null, as the base version always
      // does.
      text.setText(title != null ? title : source);
      view = text;
    }

    return view;
  }

  @Override public int getViewTypeCount() {
    return 2;
  }

  @Override public int getCount() {
    // add header count
    return super.getCount() + headers.size();
  }

  @Override public boolean isEnabled(int position) {
    // only cursor rows are enabled, headers are not
    return getItemViewType(position) == 1;
  }

  /**
   * Header positions map to position + 1, so getItemViewType sees a mismatch and reports 0 for
   * headers and 1 for rows.
   */
  public int getHeaderAdjustedPosition(int position) {
    return headers.containsKey(position) ? position + 1 : position;
  }

  /**
   * Subtracts the number of headers before position: with headers at 0 and 3, position 4 passes
   * both and gives 2, while position 1 stops at 3 and gives 0.
   */
  public int toCursorPosition(int position) {
    int cursorPosition = position;
    int headerIndex = 0;
    for (Integer headerPosition : headers.keySet()) {
      if (position <= headerPosition) {
        break;
      }
      headerIndex++;
    }
    return cursorPosition - headerIndex;
  }

  /**
   * Counts list positions from just after the source's header to just before the next header, or
   * to the last position; with headers at 0 (A) and 3 (B) and 5 items, A spans 1-2 for 2 rows and
   * B spans 4-4 for 1.
   */
  public int getGroupItemCount(Object source) {
    if (headers.containsValue(source)) {
      int startPosition = -1;
      int endPosition = -1;
      for (Integer position : headers.keySet()) {
        if (headers.get(position).equals(source)) {
          startPosition = position + 1;
        } else if (startPosition != -1) {
          endPosition = position - 1;
          break;
        }
      }

      endPosition = endPosition == -1 ? getCount() - 1 : endPosition;
      return (endPosition - startPosition) + 1;
    }

    return 0;
  }

  public int getCursorCount() {
    return super.getCount();
  }

  @Override public Object getItem(int position) {
    if (getItemViewType(position) == 1) {
      final int cp = toCursorPosition(position);
      return super.getItem(cp);
    }
    return super.getItem(position);
  }

  @Override public long getItemId(int position) {
    if (getItemViewType(position) == 1) {
      final int cp = toCursorPosition(position);
      return super.getItemId(cp);
    }
    return super.getItemId(position);
  }

  @Override public int getItemViewType(int position) {
    return (position == getHeaderAdjustedPosition(position)) ? 1 : 0;
  }

  /**
   * Unlike swapCursor, this closes the outgoing cursor after the swap.
   */
  @Override public void changeCursor(Cursor cursor) {
    Cursor old = swapCursor(cursor);
    if (old != null) {
      old.close();
    }
  }

  /**
   * Unregister from the outgoing cursor first so its notifications stop rebuilding headers.
   * Rebuild only after super.swapCursor, because rebuildHeaders reads the new cursor; a null
   * cursor leaves no headers.
   */
  @Override public Cursor swapCursor(Cursor newCursor) {
    if (getCursor() != null) {
      getCursor().unregisterDataSetObserver(dataSetObserver);
    }
    Cursor old = super.swapCursor(newCursor);
    rebuildHeaders();
    if (newCursor != null) {
      newCursor.registerDataSetObserver(dataSetObserver);
    }
    notifyDataSetChanged();
    return old;
  }

  public LayoutInflater getInflater() {
    return inflater;
  }

  public static class HeaderHolder {
    public TextView text;
  }
}
