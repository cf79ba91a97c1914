/*
 * Shows the favorites list with a check box on each row and deletes the selected rows. Each resume
 * starts the loader, the loader runs the favorites query through the DAO, and onLoadFinished hands
 * the cursor to bindCursor, which builds the adapter on the first delivery and swaps the cursor
 * afterwards. Row clicks and the check-all box change the adapter's selection, and
 * updateSelectionUi keeps the delete button and the selected-count text in step with it. The
 * delete button passes the selected ids to a background task that removes them and, on success,
 * finishes the activity with RESULT_OK.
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
import unnamed.FavoriteMangaAdapter;
import unnamed.FragmentCursorLoader;

public class EditFavoriteFragment extends BaseMRDataFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, AdapterView.OnItemClickListener
{
	private ListView listView;
	private TextView countView;
	private TristateCheckBox checkAllBox;
	private TextView selectedTextView;
	private ImageButton actionButton;
	private View bottomBar;
	/**
	 * Null until the first load finishes. Until then updateSelectionUi counts zero selected rows
	 * and keeps the delete button disabled, which is why onClick can use it on the action-button
	 * path.
	 */
	private FavoriteMangaAdapter adapter;
	/**
	 * Becomes true on the first cursor delivery. From then on bindCursor only swaps cursors, and
	 * startLoader restarts the loader instead of initing it, so each later resume runs the query
	 * again.
	 */
	private boolean loaded;

	@Override public void onLoadFinished(Loader loader, Object data) {
		bindCursor(loader, (Cursor) data);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
		View view = inflater.inflate(R.layout.common_cursor_fragment, parent, false);
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		countView = (TextView) view.findViewById(R.id.count);
		// The shared layout has a count line, but this screen hides it and never sets its text.
		countView.setVisibility(View.GONE);
		selectedTextView = (TextView) view.findViewById(R.id.selectedText);
		checkAllBox = (TristateCheckBox) view.findViewById(R.id.checkAll);
		checkAllBox.setOnClickListener(this);
		actionButton = (ImageButton) view.findViewById(R.id.actionBtn);
		actionButton.setOnClickListener(this);
		bottomBar = view.findViewById(R.id.bottomBar);
		bottomBar.setVisibility(View.VISIBLE);
		// Runs before any load, so with no adapter it disables the delete button and shows a count
		// of zero.
		updateSelectionUi();
		return view;
	}

	@Override public void onResume() {
		super.onResume();
		startLoader();
	}

	/**
	 * Toggles one row. The row's own check box flips at once, the adapter records the change, and
	 * the check-all box goes to state 2 if anything is still selected or to 0 if nothing is. The
	 * cursor position is saved first and restored at the end, so the cursor is left where it was.
	 */
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter != null) {
			// Clicks do nothing until a cursor is bound, after a reset has cleared it, or while it
			// is closed.
			if (adapter.getCursor() != null) {
				if (adapter.getCursor().isClosed() == false) {
					Cursor cursor = adapter.getCursor();
					int prevIndex = cursor.getPosition();
					// list positions include headers, so map to the cursor row first
					int arrayPosition = adapter.toCursorPosition(position);
					cursor.moveToPosition(arrayPosition);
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
			// The task's success or error callback dismisses this dialog.
			showProgressDialog(0, R.string.manga_favorite_dialog_title_Delete_Favorites);
			new DeleteFavoritesTask(this).execute(adapter.getSelectedIds());
		} else if (v == checkAllBox && adapter != null) {
			// Check-all cycles between states. From 0, every row is selected and the box goes to
			// 1. From 1, or from 2 (which row clicks set while any row is selected), every row is
			// cleared and the box goes to 0.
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
			// Redraws the list so every visible row shows the bulk change.
			adapter.notifyDataSetChanged();
			updateSelectionUi();
		}
	}

	/**
	 * The id and arguments are ignored, because startLoader only ever uses id 0.
	 */
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		return new FavoritesCursorLoader(this);
	}

	/**
	 * The adapter is created from the first cursor and attached to the list. swapCursor still runs
	 * on that first pass, with the same cursor the adapter was just built with, and hideLoading
	 * ends the loading state on every delivery.
	 */
	public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
		if (loaded == false) {
			loaded = true;
			adapter = new FavoriteMangaAdapter(getActivity(), cursor);
			adapter.setSelectionMode(1);
			listView.setAdapter(adapter);
		}
		adapter.swapCursor(cursor);
		hideLoading();
	}

	public void onLoaderReset(Loader loader) {
		// The null check covers a reset that comes before any load has delivered a cursor.
		if (adapter != null) adapter.changeCursor(null);
	}

	/**
	 * Called from the loader's onError. It only logs and ends the loading state, and the list
	 * keeps whatever it showed before.
	 */
	public void showLoadError(Throwable error) {
		log.debug("EditFavoriteMangaFragment", error.getMessage());
		hideLoading();
	}

	private void startLoader() {
		if (loaded == false) getLoaderManager().initLoader(0, null, this); else getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * The delete button is enabled only while at least one row is selected. For example, with 3
	 * rows checked the button is enabled and the label is built with 3.
	 */
	private void updateSelectionUi() {
		int selectedCount;
		if (adapter == null) selectedCount = 0; else selectedCount = adapter.getSelectedCount();
		if (selectedCount == 0) {
			actionButton.setEnabled(false);
		} else {
			actionButton.setEnabled(true);
		}
		selectedTextView.setText(String.format(getString(R.string.manga_favorite_edit_count_Selected, selectedCount)));
	}

	/**
	 * Holds the fragment only through a weak reference, so a pending load does not keep a
	 * destroyed fragment reachable. Each callback checks that the fragment and its activity still
	 * exist before using them.
	 */
	static class FavoritesCursorLoader extends FragmentCursorLoader
	{
		private WeakReference<EditFavoriteFragment> fragmentRef;

		public FavoritesCursorLoader(EditFavoriteFragment fragment) {
			super(fragment.getActivity());
			fragmentRef = new WeakReference<EditFavoriteFragment>(fragment);
		}

		/**
		 * Returns null instead of querying once the fragment has been collected or detached from
		 * its activity.
		 */
		@Override public Cursor loadCursor() throws Exception {
			EditFavoriteFragment fragment = fragmentRef.get();
			if (fragment != null) {
				Activity activity = fragment.getActivity();
				if (activity != null) return DaoProvider.getInstance().getMangaDao().queryFavorites(null);
			}
			return null;
		}

		/**
		 * Load failures reach showLoadError only while the fragment is still attached.
		 */
		@Override public void onError(Throwable e) {
			super.onError(e);
			EditFavoriteFragment fragment = fragmentRef.get();
			if (fragment != null) {
				Activity activity = fragment.getActivity();
				if (activity != null) fragment.showLoadError(e);
			}
		}
	}

	/**
	 * The overridden base-class hooks only forward to the typed methods below.
	 */
	static class DeleteFavoritesTask extends AsyncTaskBase
	{
		@Override public void onPostExecute(Object result) {
			onFavoritesDeleted((Void) result);
		}

		@Override public Object doInBackground(Object[] params) throws Exception {
			return deleteFavorites(params);
		}

		public DeleteFavoritesTask(EditFavoriteFragment fragment) {
			super(fragment);
		}

		/**
		 * params[0] is the list from adapter.getSelectedIds() that onClick passed to execute. All
		 * of it is removed in one DAO call, and the method always returns null.
		 */
		public Void deleteFavorites(Object... params) throws Exception {
			List<Object> selectedIds = (List<Object>) params[0];
			DaoProvider.getInstance().getMangaDao().removeFavorites(selectedIds);
			return null;
		}

		/**
		 * Acts only if the fragment and its activity still exist. It closes the progress dialog,
		 * reports RESULT_OK to the activity's caller and finishes the activity.
		 */
		public void onFavoritesDeleted(Void unused) {
			super.onPostExecute(unused);
			EditFavoriteFragment fragment = (EditFavoriteFragment) getFragment();
			if (fragment != null) {
				Activity activity = fragment.getActivity();
				if (activity != null) {
					fragment.dismissProgressDialog();
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}
			}
		}

		/**
		 * On failure it logs the message, closes the dialog and finishes the activity without
		 * setting a result, unlike the success path.
		 */
		@Override public void onError(Throwable e) {
			super.onError(e);
			EditFavoriteFragment fragment = (EditFavoriteFragment) getFragment();
			if (fragment != null) {
				Activity activity = fragment.getActivity();
				if (activity != null) {
					fragment.log.debug("EditFavoriteMangaFragment", e.getMessage());
					fragment.dismissProgressDialog();
					activity.finish();
				}
			}
		}
	}

}
