/*
 * Shows downloaded manga grouped by source name, each row with a thumbnail, title,
 * downloaded/total chapter count and an optional checkbox. bindView resolves columns lazily and
 * falls back to a second name when the first is missing, so cursors that name columns differently
 * still bind. Thumbnails load through ImageLoader, and a ThumbnailCallback hides the row's
 * progress bar when loading ends. Selection state lives in a sparse map of ids, shared by
 * toggleItem, setAllChecked and the getters.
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

public class DownloadedMangaAdapter extends GroupedCursorAdapter {
	private int idColumn = -1;
	private int nameColumn = -1;
	private int numDownloadedColumn = -1;
	private int totalChaptersColumn = -1;
	private int thumbnailUrlColumn = -1;
	private int selectionMode;

	private SparseBooleanArray checkedIds;

	public DownloadedMangaAdapter(Context context, Cursor c) {
		// Needs a non-null cursor; the index of the sourceName column picks the grouping value.
		super(context, c, R.layout.header_row_item, c.getColumnIndex("sourceName"));

		checkedIds = new SparseBooleanArray(c.getCount());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflating with a null parent means the layout's root layout params are not applied.
		return getInflater().inflate(R.layout.manga_downloaded_item, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		DownloadedViewHolder holder = (DownloadedViewHolder)view.getTag();
		if (holder == null) {
			holder = new DownloadedViewHolder();
			holder.checkBox = (CheckBox)view.findViewById(R.id.item_check);
			holder.thumbnail = (ImageView)view.findViewById(R.id.item_thumbnail);
			holder.title = (TextView)view.findViewById(R.id.item_title);
			holder.subtitle = (TextView)view.findViewById(R.id.item_subtitle);
			holder.progress = (ProgressBar)view.findViewById(R.id.thumb_progress);

			view.setTag(holder);
		}

		// manga_id is tried before _id, and the first index found is kept for all later rows.
		if (idColumn == -1) {
			idColumn = cursor.getColumnIndex("manga_id");
		}

		if (idColumn == -1) {
			idColumn = cursor.getColumnIndex("_id");
		}

		if (nameColumn == -1) {
			nameColumn = cursor.getColumnIndex("manga_name");
		}

		if (nameColumn == -1) {
			nameColumn = cursor.getColumnIndex("name");
		}
		if (numDownloadedColumn == -1) {
			numDownloadedColumn = cursor.getColumnIndex("num_downloaded");
		}
		if (totalChaptersColumn == -1) {
			totalChaptersColumn = cursor.getColumnIndex("total_chapters");
		}
		if (totalChaptersColumn == -1) {
			totalChaptersColumn = cursor.getColumnIndex("totalChapters");
		}
		if (thumbnailUrlColumn == -1) {
			thumbnailUrlColumn = cursor.getColumnIndex("thumbnailUrl");
		}
		if (thumbnailUrlColumn == -1) {
			thumbnailUrlColumn = cursor.getColumnIndex("thumbnailUrl");
		}

		holder.title.setText(cursor.getString(nameColumn));
		// The format string takes the downloaded count first, then the total, both read as ints.
		holder.subtitle.setText(String.format(
			context.getString(R.string.download_downloaded_format),
			cursor.getInt(numDownloadedColumn),
			cursor.getInt(totalChaptersColumn)
		));

		String path = cursor.getString(thumbnailUrlColumn);
		// Only a non-empty path shows the progress bar. RGB_565 uses half the memory of ARGB_8888
		// per pixel.
		if (path != null && !path.isEmpty()) {
			holder.progress.setVisibility(View.VISIBLE);
			ImageLoader.with(this.context)
				.load(path)
				.config(Bitmap.Config.RGB_565)
				.error(R.drawable.broken_thumbnail_large)
				.into(holder.thumbnail, new ThumbnailCallback(holder));
		} else {
			logger.debug2("URL path is empty");
			ImageLoader.with(this.context).load(R.drawable.broken_thumbnail_large)
				.error(R.drawable.broken_thumbnail_large)
				.into(holder.thumbnail, new ThumbnailCallback(holder));
		}

		// selectionMode 1 shows the checkbox with the state stored for this row's id; any other
		// value hides it.
		if (selectionMode == 1) {
			int itemId = cursor.getInt(idColumn);
			boolean checked = checkedIds.get(itemId, false);
			holder.checkBox.setChecked(checked);
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}

		if (cursor.getPosition() % 2 == 0) {
			view.setBackgroundResource(R.drawable.bg_manga_list);
		} else {
			view.setBackgroundResource(R.drawable.bg_manga_list_alter);
		}
	}

	@Override
	public String getGroupTitle(Object data) {
		String groupBy = (String)data;
		int count = getGroupItemCount(data);
		String title = String.format(
			context.getString(R.string.manga_downloaded_group_by_source_count_format),
			groupBy, count
		);
		return title;
	}

	public void toggleItem(int pos) {
		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed()) {
			// Maps the list position through toCursorPosition before moving the cursor; idColumn
			// must already be resolved by bindView.
			pos = toCursorPosition(pos);
			cursor.moveToPosition(pos);
			int itemId = cursor.getInt(idColumn);
			boolean checked = checkedIds.get(itemId, false);
			checkedIds.put(itemId, !checked);
		}
	}

	/**
	 * Marks every row of the current cursor; ids not in the cursor keep their state.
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
	 * Reads the map directly rather than walking the cursor, so ids come out in ascending key
	 * order and include checked ids no longer in the cursor.
	 */
	public List<Object> getCheckedIds() {
		List<Object> checkedList = new ArrayList<Object>();

		int total = checkedIds.size();
		for (int i = 0; i < total; ++i) {
			if (checkedIds.valueAt(i)) {
				checkedList.add(checkedIds.keyAt(i));
			}
		}

		return checkedList;
	}

	public void setSelectionMode(int selectionMode) {
		this.selectionMode = selectionMode;
	}

	static class DownloadedViewHolder {
		ImageView thumbnail;
		TextView title;
		TextView subtitle;
		CheckBox checkBox;
		ProgressBar progress;

		private DownloadedViewHolder() {}
	}

	/**
	 * Hides the progress bar of the holder it was created for on both outcomes, since the bar only
	 * marks a load in progress.
	 */
	class ThumbnailCallback implements ImageLoadListener {
		private DownloadedViewHolder holder;

		public ThumbnailCallback(DownloadedViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void onSuccess() {
			holder.progress.setVisibility(View.GONE);
		}

		@Override
		public void onError() {
			holder.progress.setVisibility(View.GONE);
		}
	}
}
