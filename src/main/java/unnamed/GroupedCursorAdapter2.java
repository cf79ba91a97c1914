/*
 * Works out sticky-grid headers by scanning the cursor once for runs of equal group-column values
 * and keeping each run's key and size in parallel lists. The scan runs in the constructor and
 * again in swapCursor, before observers are told of the change. getHeaderView renders a header
 * from getGroupTitle or the raw key, and newView and bindView hand rows to the subclass hooks.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticky-grid twin of {@link GroupedCursorAdapter}: each run of rows sharing a group-column
 * value gets a header, which StickyGridHeadersGridView draws, so list positions are plain cursor
 * rows. Subclasses build and bind the rows.
 */
public abstract class GroupedCursorAdapter2 extends BaseCursorAdapter implements StickyGridHeadersBaseAdapter {
    private final int headerLayout;
    private final int groupColumn;
    private final LayoutInflater inflater;
    /**
     * groupCounts.get(i) is the number of rows under groupKeys.get(i), and the counts sum to the
     * cursor's row count.
     */
    private final List<String> groupKeys = new ArrayList<String>();
    private final List<Integer> groupCounts = new ArrayList<Integer>();

    public GroupedCursorAdapter2(Context context, Cursor c, int headerLayout, int groupColumn) {
        super(context, c, 0);
        this.headerLayout = headerLayout;
        this.groupColumn = groupColumn;
        inflater = LayoutInflater.from(context);
        rebuildGroups(c);
    }

    public abstract View createItemView(Context context, Cursor cursor, ViewGroup parent);

    public abstract void bindItemView(View view, Context context, Cursor cursor);

    /** The header text for a group; null shows the raw key. */
    public String getGroupTitle(Object groupKey, int itemCount) {
        return null;
    }

    /** Keys are read in cursor order; as in GroupedCursorAdapter a null key joins the current run. */
    private void rebuildGroups(Cursor c) {
        groupKeys.clear();
        groupCounts.clear();
        if (c == null) {
            return;
        }
        // Rewinds first; the scan leaves the cursor past its last row.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            // The key is read as a string from the column index given to the constructor.
            String key = c.getString(groupColumn);
            int last = groupKeys.size() - 1;
            // Keys A, A, null, B, A give A(3), B(1), A(1): equal keys merge only when adjacent,
            // and a null in the first row starts a group with a null key.
            if (last < 0 || (key != null && !key.equals(groupKeys.get(last)))) {
                groupKeys.add(key);
                groupCounts.add(1);
            } else {
                groupCounts.set(last, groupCounts.get(last) + 1);
            }
        }
    }

    /** The groups are rebuilt before super tells the observers, which then read them. */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        rebuildGroups(newCursor);
        return super.swapCursor(newCursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return createItemView(context, cursor, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindItemView(view, context, cursor);
    }

    @Override
    public int getNumHeaders() {
        return groupKeys.size();
    }

    @Override
    public int getCountForHeader(int header) {
        // header runs from 0 to getNumHeaders() - 1.
        return groupCounts.get(header);
    }

    /** The header layout's root must be a TextView. */
    @Override
    public View getHeaderView(int header, View convertView, ViewGroup parent) {
        // A recycled convertView is used as it is, so every header shares the one layout.
        TextView view = (TextView) (convertView != null ? convertView : inflater.inflate(headerLayout, parent, false));
        String key = groupKeys.get(header);
        String title = getGroupTitle(key, groupCounts.get(header));
        view.setText(title != null ? title : key);
        return view;
    }
}
