/*
 * Binds manga rows from a cursor into grid items, either thumbnail tiles or list rows depending on
 * viewType, and builds fast-scroll sections by rank or by first letter. newView picks the item
 * class and remembers the parent. bindView fills in the thumbnail, title, author and status icon.
 * setSectionMode reads the current cursor, so it must run after a cursor is set; the
 * SectionIndexer methods then serve its labels. The sticky-header methods expose one optional
 * header view in the second of two header sections.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.controls.stickygridview.RowGridViewItem;
import com.synebex.us.controls.stickygridview.ThumbnailGridViewItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class MangaGridCursorAdapter extends ResourceCursorAdapter implements SectionIndexer, StickyGridHeadersBaseAdapter {
	static Logger2 log = CrashlyticsLogger.getInstance();

	private int nameColumn = -1;
	private int authorColumn = -1;
	private int statusColumn = -1;
	private int idColumn = -1;
	private int sourceIdColumn = -1;
	private List<MangaSectionEntry> sections;
	private Context context;
	private ViewGroup parentView;
	/**
	 * 2 selects thumbnail tiles and any other value selects row items; 1 also turns on alternating
	 * backgrounds.
	 */
	private int viewType = 2;

	/**
	 * While null, the grid gets no header sections.
	 */
	private View headerView = null;

	public MangaGridCursorAdapter(Context context, int layout, Cursor cursor, int flags) {
		super(context, layout, cursor, flags);

		this.context = context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Stored so that bindView can build a fresh item when it is handed a view that is not a
		// MangaGridItem.
		if (parent != parentView) {
			parentView = parent;
		}
		return viewType == 2
				? new ThumbnailGridViewItem(context, parent)
				: new RowGridViewItem(context, parent);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (idColumn == -1) {
			idColumn = cursor.getColumnIndex("_id");
		}

		if (sourceIdColumn == -1) {
			sourceIdColumn = cursor.getColumnIndex("source_id");
		}

		if (nameColumn == -1) {
			nameColumn = cursor.getColumnIndex("name");
		}
		if (authorColumn == -1) {
			authorColumn = cursor.getColumnIndex("author");
		}
		if (statusColumn == -1) {
			statusColumn = cursor.getColumnIndex("status");
		}

		int sourceId = 0;
		int mangaId = 0;
		View v;
		// The cast below requires each view from newView to be a MangaGridItem.
		if (view instanceof MangaGridItem) {
			v = view;
		} else {
			v = newView(context, cursor, parentView);
		}

		MangaGridItem gridItem = (MangaGridItem)v;
		gridItem.setParentWidth(ViewGroup.LayoutParams.MATCH_PARENT);

		sourceId = cursor.getInt(sourceIdColumn);
		mangaId = cursor.getInt(idColumn);

		// The thumbnail address comes from the source and manga ids, not from a cursor column.
		String mangaURL = AppUtils.getThumbnailUrl(sourceId, mangaId);

		gridItem.loadThumbnail(mangaURL, this.context);
		gridItem.setTitle(cursor.getString(nameColumn));
		gridItem.setSubTitle(cursor.getString(authorColumn));
		// status 1 shows the closed-book icon; any other value shows the open book.
		if (cursor.getInt(statusColumn) == 1) {
			gridItem.setStatusDrawable(R.drawable.ic_book_closed);
		} else {
			gridItem.setStatusDrawable(R.drawable.ic_book);
		}

		// viewType 1 alternates backgrounds by position parity; other types use a transparent
		// background.
		if (viewType == 1) {
			if (cursor.getPosition() % 2 == 0) {
				v.setBackgroundResource(R.drawable.bg_manga_list);
			} else {
				v.setBackgroundResource(R.drawable.bg_manga_list_alter);
			}
		} else {
			v.setBackgroundResource(R.color.transparent);
		}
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

	public void setSectionMode(int sectionMode) {
		// 0 builds rank sections and 1 builds letter sections; any other value leaves the existing
		// sections untouched.
		switch (sectionMode) {
			case 0:
				buildRankSections();
				break;
			case 1:
				buildAlphabetSections();
				break;
			default:
				break;
		}
	}

	private void buildAlphabetSections() {
		Cursor cursor = getCursor();
		if (cursor == null) {
			sections = null;
		} else {
			int totalSize = cursor.getCount();
			if (totalSize <= 0) {
				sections = null;
			} else {
				int offset = -1;
				int nameColumn = cursor.getColumnIndex("name");
				sections = new ArrayList<MangaSectionEntry>();
				cursor.moveToPosition(0);
				String name = cursor.getString(nameColumn);
				name = name.toUpperCase();
				char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
				// "#" is added only when the first row's name is empty or starts outside A–Z;
				// non-letter names further down get no section.
				if (name.isEmpty() || "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(name.charAt(0)) < 0) {
					MangaSectionEntry entry = new MangaSectionEntry();
					entry.label = "#";
					entry.key = "#";
					entry.position = 0;
					sections.add(entry);
				}

				// A letter that is not found keeps the last offset
				for (char ch : chars) {
					String startChar = Character.toString(ch);
					for (int i = offset + 1; i < totalSize; ++i) {
						cursor.moveToPosition(i);
						name = cursor.getString(nameColumn).toUpperCase();
						if (name.startsWith(startChar)) {
							MangaSectionEntry entry = new MangaSectionEntry();
							entry.label = startChar;
							entry.key = startChar;
							entry.position = i;
							sections.add(entry);
							offset = i;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Expects rows in ascending rank and starts a new section whenever rank/1000 rises. For
	 * example, ranks 1 to 2500 in order give label "1" with key "1 - 999" at 0, "1k" with key
	 * "1000 - 1999" at 999, and "2k" with key "2000 - " at 1999. The last key stays open-ended.
	 */
	private void buildRankSections() {
		Cursor cursor = getCursor();
		if (cursor == null) {
			sections = null;
		} else {
			int totalSize = cursor.getCount();
			if (totalSize <= 0) {
				sections = null;
			} else {
				int rankColumn = cursor.getColumnIndex("rank");
				sections = new ArrayList<MangaSectionEntry>();
				int lastSection = -1;
				for (int i = 0; i < totalSize; ++i) {
					cursor.moveToPosition(i);
					int rank = cursor.getInt(rankColumn);
					int thousand = rank / 1000;
					if (thousand > lastSection) {
						if (sections.size() > 0) {
							MangaSectionEntry lastEntry = sections.get(sections.size() - 1);
							// Steps back one row to read the rank that closes the previous
							// section's key.
							cursor.moveToPosition(i - 1);
							int lastRank = cursor.getInt(rankColumn);
							lastEntry.key += String.valueOf(lastRank);
						}
						MangaSectionEntry entry =new MangaSectionEntry();
						if (thousand > 0) {
							entry.label = String.valueOf(thousand) + "k";
						} else {
							entry.label = String.valueOf(rank);
						}
						entry.key = String.valueOf(rank) + " - ";
						entry.position = i;
						sections.add(entry);
						lastSection = thousand;
					}
				}
			}
		}
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	public void setHeaderView(View view) {
		headerView = view;
	}

	@Override
	public int getCountForHeader(int section) {
		// With a header set, section 0 holds every item and section 1 holds none.
		return headerView != null && section == 0 ? getCount() : 0;
	}

	@Override
	public int getNumHeaders() {
		return headerView != null ? 2 : 0;
	}

	/**
	 * Section 1 always gets the shared headerView, and a different recycled view passed in is
	 * hidden. Other sections get a hidden zero-size View and never reuse headerView, so they
	 * cannot hide the shared header. (The grid measures its sticky header with an unspecified
	 * height, which only a plain View answers with 0.)
	 */
	@Override
	public View getHeaderView(int section, View view, ViewGroup parent) {
		log.debug2("getHeaderView " + section);
		if (section == 1) {
			if (view != null && view != headerView) {
				view.setVisibility(View.GONE);
			}
			view = headerView;
		} else {
			if (view == null || view == headerView) {
				view = new View(context);
				view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
			}
			view.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * label is what getSections returns, key is the rank-range text, and position is the first row
	 * of the section.
	 */
	static class MangaSectionEntry {
		String key;
		String label;
		int position;

		private MangaSectionEntry() {}
	}
}
