/*
 * Shows manga being downloaded, grouped by the total_queuing value into a downloading section and
 * a queuing section. Each row has a thumbnail, title, downloading and queued counts and an
 * optional checkbox. bindView resolves column indexes once and loads thumbnails through
 * ImageLoader, with a ThumbnailCallback hiding the progress bar. Selection is a sparse map of _id
 * values shared by toggleItem, setAllChecked and the getters, and getGroupTitle turns each group
 * value into a section title.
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

public class DownloadingMangaAdapter extends GroupedCursorAdapter {
	/**
	 * -1 means not yet looked up; bindView fills each index from the first cursor it binds.
	 */
	private int idColumn = -1;
	private int nameColumn = -1;
	private int thumbnailUrlColumn = -1;
	private int numDownloadingColumn = -1;
	private int numQueuingColumn = -1;

	private SparseBooleanArray checkedIds;

	private int selectionMode;

	public DownloadingMangaAdapter(Context context, Cursor c) {
		// Needs a non-null cursor; the total_queuing column supplies the group value.
		super(context, c, R.layout.header_row_item, c.getColumnIndex("total_queuing"));

		checkedIds = new SparseBooleanArray(c.getCount());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return getInflater().inflate(R.layout.manga_downloading_item, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		DownloadingViewHolder holder = (DownloadingViewHolder)view.getTag();
		if (holder == null) {
			holder = new DownloadingViewHolder();
			holder.checkBox = (CheckBox)view.findViewById(R.id.item_check);
			holder.thumbnail = (ImageView)view.findViewById(R.id.item_thumbnail);
			holder.title = (TextView)view.findViewById(R.id.item_title);
			holder.numDownloads = (TextView)view.findViewById(R.id.item_num_downloads);
			holder.numQueue = (TextView)view.findViewById(R.id.item_num_queue);
			holder.progress = (ProgressBar)view.findViewById(R.id.thumb_progress);

			view.setTag(holder);
		}

		if (idColumn == -1) {
			idColumn = cursor.getColumnIndex("_id");
		}
		if (nameColumn == -1) {
			nameColumn = cursor.getColumnIndex("name");
		}
		if (thumbnailUrlColumn == -1) {
			thumbnailUrlColumn = cursor.getColumnIndex("thumbnailUrl");
		}
		if (numDownloadingColumn == -1) {
			numDownloadingColumn = cursor.getColumnIndex("num_downloading");
		}
		if (numQueuingColumn == -1) {
			numQueuingColumn = cursor.getColumnIndex("num_queuing");
		}

		holder.title.setText(cursor.getString(nameColumn));

		String path = cursor.getString(thumbnailUrlColumn);
		// With an empty path, the broken-thumbnail drawable is loaded and the progress bar is not
		// shown.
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

		// Both counts are shown as plain integers from the row.
		holder.numDownloads.setText(String.valueOf(cursor.getInt(numDownloadingColumn)));
		holder.numQueue.setText(String.valueOf(cursor.getInt(numQueuingColumn)));

		// selectionMode 1 shows the checkbox with the stored state for this _id; other values hide
		// it.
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
		String title;
		// The group value arrives as a String and is parsed as an int, so a non-numeric value
		// throws NumberFormatException. 0 titles the downloading section, 1 the queuing section,
		// and any other value gets an empty title.
		int groupBy = Integer.valueOf((String)data);
		switch (groupBy) {
			case 0:
				title = context.getString(R.string.download_downloading_section_downloading);
				break;
			case 1:
				title = context.getString(R.string.download_downloading_section_queuing);
				break;
			default:
				title = "";
				break;
		}
		return title;
	}

	public void toggleItem(int pos) {
		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed()) {
			// Converts the list position with toCursorPosition; idColumn must already have been
			// set by bindView.
			pos = toCursorPosition(pos);
			cursor.moveToPosition(pos);
			int itemId = cursor.getInt(idColumn);
			boolean checked = checkedIds.get(itemId, false);
			checkedIds.put(itemId, !checked);
		}
	}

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
	 * Counts true entries in the map, not rows in the cursor.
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
	 * Ids come out in ascending key order, straight from the map.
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

	static class DownloadingViewHolder {
		ImageView thumbnail;
		TextView title;
		TextView numDownloads;
		TextView numQueue;
		CheckBox checkBox;
		ProgressBar progress;

		private DownloadingViewHolder() {}
	}

	/**
	 * Hides the row's progress bar on both success and error.
	 */
	class ThumbnailCallback implements ImageLoadListener {
		private DownloadingViewHolder holder;

		public ThumbnailCallback(DownloadingViewHolder holder) {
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
