/*
 * Shows the recent-manga list with a check box on each row and deletes the selected entries.
 * onActivityCreated binds a cursorless adapter to the list, and each resume calls loadData, so the
 * DAO query runs again. bindCursor swaps the new cursor in and refreshes the count line. Row
 * clicks and the check-all box change the adapter's selection, and updateSelectionUi keeps the
 * delete button and the selected-count label in step. The delete button passes the selected ids to
 * a background task that removes them and then finishes the activity.
 */
package com.synebex.us.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.controls.TristateCheckBox;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.AsyncTaskBase;
import unnamed.DaoProvider;
import unnamed.FragmentCursorLoader;
import unnamed.RecentChaptersAdapter;

/**
 * Editable recent-manga list. Its adapter exists before any load, the loader is driven from
 * loadData, and a count line is shown.
 */
public class EditRecentFragment extends BaseMRDataFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, AdapterView.OnItemClickListener
{
	private ListView listView;
	private TextView countView;
	private TristateCheckBox checkAllBox;
	private TextView selectedTextView;
	private ImageButton actionButton;
	private View bottomBar;
	/**
	 * Created in onActivityCreated, which runs after onCreateView. The null check in
	 * updateSelectionUi therefore matters only for its first call, from onCreateView.
	 */
	private RecentChaptersAdapter adapter;
	private boolean loaded;

	@Override public void onLoadFinished(Loader loader, Object data) {
		bindCursor(loader, (Cursor) data);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
		View view = inflater.inflate(R.layout.common_cursor_fragment, parent, false);
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		countView = (TextView) view.findViewById(R.id.count);
		selectedTextView = (TextView) view.findViewById(R.id.selectedText);
		checkAllBox = (TristateCheckBox) view.findViewById(R.id.checkAll);
		checkAllBox.setOnClickListener(this);
		actionButton = (ImageButton) view.findViewById(R.id.actionBtn);
		actionButton.setOnClickListener(this);
		bottomBar = view.findViewById(R.id.bottomBar);
		bottomBar.setVisibility(View.VISIBLE);
		updateSelectionUi();
		return view;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter starts with a null cursor, so the list stays empty until the first
		// bindCursor swaps real data in.
		adapter = new RecentChaptersAdapter(getActivity(), R.layout.recent_manga_item, null, 0);
		adapter.setSelectionMode(1);
		listView.setAdapter(adapter);
	}

	@Override public void onResume() {
		super.onResume();
		// loadData is overridden below to init or restart the loader, so every resume
		// re-queries.
		loadData();
	}

	/**
	 * Toggles one row. The cursor's position is saved, the cursor moves to the clicked position,
	 * and both the row's check box and the adapter's selection flip. Check-all then goes to 2
	 * while anything is selected or to 0 when nothing is. The saved position is restored at the
	 * end so the cursor is left where it was.
	 */
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter != null) {
			// The adapter's cursor is null until the first load, so clicks before then do nothing.
			if (adapter.getCursor() != null) {
				if (adapter.getCursor().isClosed() == false) {
					Cursor cursor = adapter.getCursor();
					int prevIndex = cursor.getPosition();
					cursor.moveToPosition(position);
					CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_check);
					checkBox.toggle();
					adapter.toggleSelection(position);
					updateSelectionUi();
					int selectedCount = adapter.getSelectedCount();
					if (selectedCount > 0) checkAllBox.setTristate(2); else checkAllBox.setTristate(0);
					cursor.moveToPosition(prevIndex);
				}
			}
		}
	}

	public void onClick(View v) {
		if (v == actionButton) {
			// The delete task's success or error callback dismisses this dialog.
			showProgressDialog(0, R.string.manga_recent_dialog_title_Delete_Recent_Manga);
			new DeleteRecentTask(this).execute(adapter.getSelectedIds());
		} else if (v == checkAllBox) {
			// From state 0, every row is selected and the box moves to 1. From 1, or from 2 (which
			// row clicks set while any row is selected), every row is cleared and the box returns
			// to 0.
			switch (checkAllBox.getTristate()) {
			case 0:
				adapter.selectAll(true);
				checkAllBox.setTristate(1);
				break;
			case 1:
				adapter.selectAll(false);
				checkAllBox.setTristate(0);
				break;
			case 2:
				adapter.selectAll(false);
				checkAllBox.setTristate(0);
				break;
			}
			// Redraws the list so every visible row reflects the bulk change.
			adapter.notifyDataSetChanged();
			updateSelectionUi();
		}
	}

	/**
	 * The id and arguments are ignored, because loadData only ever uses id 0.
	 */
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		return new RecentCursorLoader(this);
	}

	public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
		// Set on every delivery. The first one switches later loadData calls from initLoader
		// to restartLoader.
		loaded = true;
		adapter.swapCursor(cursor);
		// Runs after the swap so the count is read from the new cursor.
		updateCountText();
		hideLoading();
	}

	public void onLoaderReset(Loader loader) {
		// The adapter already exists here, because the loader is only started from onResume, after
		// onActivityCreated.
		adapter.changeCursor(null);
	}

	/**
	 * Only logs and ends the loading state. The list and the count line keep what they showed
	 * before.
	 */
	public void showLoadError(Throwable error) {
		log.debug("EditRecentMangaFragment", error.getMessage());
		hideLoading();
	}

	@Override public void loadData() {
		// This override only starts the loader: init the first time, restart afterwards.
		if (loaded == false) getLoaderManager().initLoader(0, null, this); else getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Shows the empty text both when there is no cursor and when the cursor has zero rows.
	 * Otherwise it fills the format with the row count; for example, 12 rows give the format
	 * applied to 12.
	 */
	private void updateCountText() {
		Cursor cursor = adapter.getCursor();
		if (cursor == null) {
			countView.setText(getResources().getString(R.string.manga_recent_count_Nothing));
		} else {
			int count = cursor.getCount();
			if (count <= 0) countView.setText(getResources().getString(R.string.manga_recent_count_Nothing)); else countView.setText(String.format(getResources().getString(R.string.manga_recent_count_format), count));
		}
	}

	/**
	 * Enables delete only for a non-empty selection. Before the adapter exists, or when nothing is
	 * picked, the count is 0 and the button stays disabled.
	 */
	private void updateSelectionUi() {
		int selectedCount;
		if (adapter == null) selectedCount = 0; else selectedCount = adapter.getSelectedCount();
		if (selectedCount == 0) {
			actionButton.setEnabled(false);
		} else {
			actionButton.setEnabled(true);
		}
		selectedTextView.setText(String.format(getString(R.string.manga_recent_edit_count_Selected, selectedCount)));
	}

	/**
	 * Keeps only a weak reference to the fragment so a running query does not hold it in memory.
	 * loadCursor returns null once the fragment or its activity is gone.
	 */
	static class RecentCursorLoader extends FragmentCursorLoader
	{
		private WeakReference<EditRecentFragment> fragmentRef;

		public RecentCursorLoader(EditRecentFragment fragment) {
			super(fragment.getActivity());
			fragmentRef = new WeakReference<EditRecentFragment>(fragment);
		}

		@Override public Cursor loadCursor() throws Exception {
			EditRecentFragment fragment = fragmentRef.get();
			if (fragment != null) {
				Activity activity = fragment.getActivity();
				if (activity != null) return DaoProvider.getInstance().getMangaDao().queryRecentManga(null);
			}
			return null;
		}

		/**
		 * Load failures reach showLoadError only while the fragment is still attached.
		 */
		@Override public void onError(Throwable e) {
			super.onError(e);
			EditRecentFragment fragment = fragmentRef.get();
			if (fragment != null) {
				Activity activity = fragment.getActivity();
				if (activity != null) fragment.showLoadError(e);
			}
		}
	}

	/**
	 * The overridden base-class hooks only forward to the typed methods below.
	 */
	static class DeleteRecentTask extends AsyncTaskBase
	{
		@Override public void onPostExecute(Object result) {
			onRecentDeleted((Void) result);
		}

		@Override public Object doInBackground(Object[] params) throws Exception {
			return deleteRecent(params);
		}

		public DeleteRecentTask(EditRecentFragment fragment) {
			super(fragment);
		}

		/**
		 * params[0] is the selected-id list that onClick passed to execute. It is removed in one
		 * DAO call, and the method always returns null.
		 */
		public Void deleteRecent(Object... params) throws Exception {
			List<Object> selectedIds = (List<Object>) params[0];
			DaoProvider.getInstance().getMangaDao().removeRecent(selectedIds);
			return null;
		}

		/**
		 * On success it closes the dialog and finishes the activity without setting a result code.
		 */
		public void onRecentDeleted(Void result) {
			super.onPostExecute(result);
			EditRecentFragment fragment = (EditRecentFragment) getFragment();
			if (fragment != null) {
				Activity activity = fragment.getActivity();
				if (activity != null) {
					fragment.dismissProgressDialog();
					activity.finish();
				}
			}
		}

		/**
		 * On failure it logs, closes the dialog and also finishes the activity, so the screen
		 * closes whether or not the delete worked.
		 */
		@Override public void onError(Throwable e) {
			super.onError(e);
			EditRecentFragment fragment = (EditRecentFragment) getFragment();
			if (fragment != null) {
				Activity activity = fragment.getActivity();
				if (activity != null) {
					fragment.log.debug("EditRecentMangaFragment", e.getMessage());
					fragment.dismissProgressDialog();
					activity.finish();
				}
			}
		}
	}

}
