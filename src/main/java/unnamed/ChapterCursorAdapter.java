/*
 * Binds chapter rows from a cursor with _id, title and read columns, and keeps a checkbox
 * selection in a sparse map keyed by row id. bindView looks up each column index the first time it
 * needs it, then draws either a selection layout or a read/unread layout depending on viewMode.
 * toggleItem, setAllChecked and the checked getters all share that map, so marks persist across
 * rebinding. buildSections derives fast-scroll labels from the row count, and the SectionIndexer
 * methods serve them.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.synebex.us.R;

import java.util.ArrayList;
import java.util.List;

public class ChapterCursorAdapter extends ResourceCursorAdapter implements SectionIndexer {
	/**
	 * Each index starts at -1 and is looked up once from the first cursor seen; a later cursor
	 * keeps the indexes found for the first.
	 */
	private int idColumn = -1;
	private int titleColumn = -1;
	private int readColumn = -1;
	private List<ChapterSectionEntry> sections;
	/**
	 * Maps a chapter _id to its checked state, so marks follow the id rather than the row
	 * position.
	 */
	private SparseBooleanArray checkedIds;
	/**
	 * 1 selects the checkbox layout; any other value shows read/unread colouring.
	 */
	private int viewMode;

	/**
	 * While null, no row gets the NEW label.
	 */
	private List<Integer> newChapterIds;

	public ChapterCursorAdapter(Context context, int layout, Cursor cursor, int flags) {
		super(context, layout, cursor, flags);

		// The cursor must be non-null here; its row count is only an initial capacity for the map.
		checkedIds = new SparseBooleanArray(cursor.getCount());
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ChapterViewHolder holder = (ChapterViewHolder)view.getTag();
		if (holder == null) {
			holder = new ChapterViewHolder();
			holder.checkBox = (CheckBox)view.findViewById(R.id.item_check);
			holder.title = (TextView)view.findViewById(R.id.item_title);
			holder.status = (TextView)view.findViewById(R.id.item_status);
			view.setTag(holder);
		}

		if (idColumn == -1) {
			idColumn = cursor.getColumnIndex("_id");
		}

		if (titleColumn == -1) {
			titleColumn = cursor.getColumnIndex("title");
		}

		if (readColumn == -1) {
			readColumn = cursor.getColumnIndex("read");
		}

		holder.title.setText(cursor.getString(titleColumn));
		// In mode 1, rows alternate two backgrounds by position parity and show the checkbox with
		// the state stored for their id.
		if (viewMode == 1) {
			if (cursor.getPosition() % 2 == 0) {
				view.setBackgroundResource(R.drawable.bg_manga_list);
			} else {
				view.setBackgroundResource(R.drawable.bg_manga_list_alter);
			}
			holder.title.setTextColor(context.getResources().getColor(R.color.black));
			int itemId = cursor.getInt(idColumn);
			boolean checked = checkedIds.get(itemId, false);
			holder.checkBox.setChecked(checked);
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			// A read value of 1 picks the read colour; any other value, including 0, counts as
			// unread.
			int read = cursor.getInt(readColumn);
			if (read == 1) {
				holder.title.setTextColor(context.getResources().getColor(R.color.chapter_text_read));
			} else {
				holder.title.setTextColor(context.getResources().getColor(R.color.chapter_text_unread));
			}
			holder.checkBox.setVisibility(View.GONE);
		}

		// Cleared first because views are recycled; otherwise a NEW label from an earlier row
		// would stay visible.
		holder.status.setText("");
		if (newChapterIds != null) {
			int chapterId = cursor.getInt(idColumn);
			if (newChapterIds.contains(chapterId)) {
				holder.status.setText(R.string.common_NEW);
			}
		}
	}

	public void setNewChapterIds(List<Integer> newChapterIds) {
		this.newChapterIds = newChapterIds;
	}

	/**
	 * pos is a cursor position, and the cursor is left there. idColumn must already have been
	 * resolved by bindView or a getter, since this method does not look it up.
	 */
	public void toggleItem(int pos) {
		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed()) {
			cursor.moveToPosition(pos);
			int itemId = cursor.getInt(idColumn);
			boolean checked = checkedIds.get(itemId, false);
			checkedIds.put(itemId, !checked);
		}
	}

	/**
	 * Marks every row of the current cursor; ids already in the map but absent from the cursor
	 * keep their state.
	 */
	public void setAllChecked(boolean value) {
		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed()) {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				int itemId = cursor.getInt(idColumn);
				checkedIds.put(itemId, value);
			}
		}
	}

	/**
	 * Counts true entries in the map rather than rows in the cursor.
	 */
	public int getCheckedCount() {
		int count = 0;

		int total = checkedIds.size();
		for (int i = 0; i < total; ++ i) {
			if (checkedIds.valueAt(i)) {
				count ++;
			}
		}

		return count;
	}

	/**
	 * Walks from the last row to the first, so ids come out in reverse cursor order. A non-empty
	 * cursor is left at position 0.
	 */
	public List<Object> getCheckedIds() {
		List<Object> checkedList = new ArrayList<Object>();

		Cursor cursor = getCursor();
		int count = cursor.getCount();
		if (idColumn == -1) {
			idColumn = cursor.getColumnIndex("_id");
		}

		for (int i = count - 1; i >= 0; --i) {
			cursor.moveToPosition(i);
			int itemId = cursor.getInt(idColumn);
			boolean checked = checkedIds.get(itemId, false);
			if (checked) {
				checkedList.add(itemId);
			}
		}

		return checkedList;
	}

	/**
	 * Uses the same reverse walk as getCheckedIds, so the two lists line up index for index.
	 */
	public List<String> getCheckedTitles() {
		List<String> checkedList = new ArrayList<String>();

		Cursor cursor = getCursor();
		int count = cursor.getCount();
		if (idColumn == -1) {
			idColumn = cursor.getColumnIndex("_id");
		}
		if (titleColumn == -1) {
			titleColumn = cursor.getColumnIndex("title");
		}

		for (int i = count - 1; i >= 0; --i) {
			cursor.moveToPosition(i);
			int itemId = cursor.getInt(idColumn);
			boolean checked = checkedIds.get(itemId, false);
			if (checked) {
				checkedList.add(cursor.getString(titleColumn));
			}
		}

		return checkedList;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// An index past the end maps to position 0.
		return sectionIndex >= sections.size() ? 0 : sections.get(sectionIndex).position;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		if (sections == null) {
			return null;
		}
		int total = sections.size();
		String[] data = new String[total];
		for (int i = 0; i < total; ++i) {
			data[i] = sections.get(i).label;
		}
		return data;

	}

	public void buildSections() {
		// The section step grows by 50 until there are at most 10 sections
		int defSize = 50;
		int resultSize = 10;
		Cursor cursor = getCursor();
		if (cursor == null) {
			sections = null;
		} else {
			// Example with 237 rows: 237/50 is 4, so the step stays 50. Entries are "237"@0, then
			// start 230 gives "230"@7, "180"@57, "130"@107, "80"@157 and "30"@207, then "1"@236.
			int totalSize = cursor.getCount();
			if (totalSize <= defSize) {
				sections = null;
			} else {
				int size = defSize;
				while (totalSize / size > resultSize) {
					size += defSize;
				}
				sections = new ArrayList<ChapterSectionEntry>();

				int count = 10;
				ChapterSectionEntry entry = new ChapterSectionEntry();
				entry.label = String.valueOf(totalSize);
				entry.position = 0;
				sections.add(entry);
				// When the count is a multiple of 10, start would equal the count and repeat the
				// first label, so one step is taken off instead. With 600 rows the step grows to
				// 100 and the labels are 600, 500, ..., 100, 1.
				int start = totalSize % count == 0 ? totalSize - size : totalSize / count * count;
				while (start > 0) {
					entry = new ChapterSectionEntry();
					entry.label = String.valueOf(start);
					entry.position = totalSize - start;
					sections.add(entry);
					start -= size;
				}
				entry = new ChapterSectionEntry();
				entry.label = "1";
				entry.position = totalSize - 1;
				sections.add(entry);
			}
		}
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	static class ChapterViewHolder {
		CheckBox checkBox;
		TextView title;
		TextView status;

		private ChapterViewHolder() {}
	}

	static class ChapterSectionEntry {
		String label;
		int position;

		private ChapterSectionEntry() {}
	}
}
