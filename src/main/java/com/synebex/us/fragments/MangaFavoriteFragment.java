/*
 * Lists the user's favorite manga from the local database through a cursor loader, in list or
 * thumbnail mode, filtered by a search query. loadData starts the loader with initLoader on a
 * view's first load and restartLoader afterwards. FavoritesCursorLoader queries with the current
 * query, and onCursorLoaded picks a placeholder, reports the count, builds or swaps the adapter
 * and reapplies the view mode. Refresh, and an OK result from EditFavoriteActivity, run
 * SyncFavoritesTask, which syncs and then calls loadData. Search text changes go through
 * queryData, which stores the query and reloads.
 */
package com.synebex.us.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.synebex.us.App;
import com.synebex.us.R;
import com.synebex.us.screens.BaseMRFragmentActivity;
import com.synebex.us.screens.EditFavoriteActivity;
import com.synebex.us.screens.MangaInfoActivity;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import unnamed.AccountManager;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.AsyncTaskBase;
import unnamed.DaoProvider;
import unnamed.FavoriteGridAdapter;
import unnamed.FragmentCursorLoader;

public class MangaFavoriteFragment extends BaseMRDataFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener
{
	static class FavoritesCursorLoader extends FragmentCursorLoader
	{
		/**
		 * Weak, so the loader does not keep the fragment alive; each use checks for a cleared
		 * reference or a detached activity.
		 */
		private WeakReference<MangaFavoriteFragment> fragmentRef;

		public FavoritesCursorLoader(MangaFavoriteFragment fragment)
		{
			super(fragment.getActivity());
			fragmentRef = new WeakReference(fragment);
		}

		@Override
		public Cursor loadCursor() throws Exception
		{
			MangaFavoriteFragment fragment = fragmentRef.get();
			// Returns no cursor once the fragment is gone or detached.
			if (fragment == null || fragment.getActivity() == null) return null;
			// This reads the query at load time. queryData sets it before restarting the
			// loader.
			return DaoProvider.getInstance().getMangaDao().queryFavorites(fragment.query);
		}

		@Override
		public void onError(Throwable throwable)
		{
			super.onError(throwable);
			MangaFavoriteFragment fragment = fragmentRef.get();
			if (fragment == null || fragment.getActivity() == null) return;
			fragment.onLoadError(throwable);
		}
	}

	static class SyncFavoritesTask extends AsyncTaskBase
	{
		public SyncFavoritesTask(MangaFavoriteFragment ownerRef)
		{
			super(ownerRef);
		}

		@Override
		public void onPostExecute(Object result)
		{
			// Routes the untyped callback to onSuccess.
			onSuccess((Void) result);
		}

		@Override
		public Object doInBackground(Object[] params) throws Exception
		{
			return runSync(params);
		}

		public Void runSync(Object... params) throws Exception
		{
			// Once the sync finishes, onSuccess calls loadData so the cursor reflects the synced
			// rows.
			AccountManager.getMangaManager().syncFavorites();
			return null;
		}

		public void onSuccess(Void value)
		{
			super.onPostExecute(value);
			MangaFavoriteFragment owner = (MangaFavoriteFragment) getFragment();

			if (owner != null && owner.getActivity() != null && !owner.getActivity().isFinishing())
			{
				owner.dismissProgressDialog();
				owner.loadData();
			}
		}

		@Override
		public void onError(Throwable e)
		{
			super.onError(e);
			MangaFavoriteFragment owner = (MangaFavoriteFragment) getFragment();

			if (owner != null && owner.getActivity() != null && !owner.getActivity().isFinishing())
			{
				owner.dismissProgressDialog();
				// On failure the current grid is left as it was.
				Toast.makeText(owner.getActivity(), owner.getString(R.string.favorite_sync_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}

	public interface CountListener
	{
		/**
		 * expected is true with the cursor's row count after a load, and false with 0 after a load
		 * error.
		 */
		void onCountChanged(boolean expected, int count);
	}

	MenuItem searchItem;
	SearchView searchView;
	private MenuItem switchItem;
	private View emptyPlaceholder;
	private View emptyPlaceholderLandscape;
	private View notFoundPlaceholder;
	private StickyGridHeadersGridView gridView;
	private FavoriteGridAdapter adapter;
	private TextView countView;

	/**
	 * Reset in onCreateView; shared with loadData and onCursorLoaded.
	 */
	private boolean adapterCreated;

	/**
	 * Null when there is no search; onQueryTextChange turns empty text into null.
	 */
	private String query;
	private CountListener countListener;
	/**
	 * Read at construction from settings keyed by the class's simple name, and written back under
	 * the same key by toggleViewMode. 1 is list and 2 is thumbnail; any other value leaves the
	 * grid layout untouched in setViewMode.
	 */
	private int viewMode = AppSettings.getFragmentViewMode(getClass().getSimpleName());

	public static MangaFavoriteFragment newInstance()
	{
		return new MangaFavoriteFragment();
	}

	private void setViewMode(int viewMode)
	{
		this.viewMode = viewMode;

		// Null until the first load has finished.
		if (adapter != null)
		{
			adapter.setViewMode(viewMode);
		}

		switch (this.viewMode)
		{
			// List mode
			case 1:
				gridView.setColumnWidth(GridView.AUTO_FIT);
				gridView.setNumColumns(1);
				gridView.setVerticalSpacing(0);
				gridView.setPadding(0, 0, 0, 0);

				if (switchItem != null)
				{
					switchItem.setIcon(R.drawable.btn_menu_switch_thumbnail);
				}

				// setViewMode also runs at the end of every load, so this event is sent on each
				// load as well as on each toggle.
				AppUtils.trackEvent("View Mode", getClass().getSimpleName(), "List", 1);
				break;

			// Thumbnail mode
			case 2:
				gridView.setColumnWidth(App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_column_width));
				// AUTO_FIT lets the grid fit as many columns as the width allows
				gridView.setNumColumns(GridView.AUTO_FIT);
				gridView.setVerticalSpacing(App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_row_spacing));
				gridView.setPadding(App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_padding_left), 0, App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_padding_right), 0);

				if (switchItem != null)
				{
					switchItem.setIcon(R.drawable.btn_menu_switch_list);
				}

				AppUtils.trackEvent("View Mode", getClass().getSimpleName(), "Thumbnail", 1);
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View rootView = inflater.inflate(R.layout.manga_favorite_fragment, container, false);

		setHasOptionsMenu(true);

		emptyPlaceholder = rootView.findViewById(R.id.empty_placeholder);
		emptyPlaceholderLandscape = rootView.findViewById(R.id.empty_placeholder_landscape);
		notFoundPlaceholder = rootView.findViewById(R.id.not_found_placeholder);

		gridView = (StickyGridHeadersGridView) rootView.findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);

		countView = (TextView) rootView.findViewById(R.id.count);
		// Hidden here, and no path in this fragment makes it visible.
		countView.setVisibility(View.GONE);

		// A new view has a new grid, which the next load gives an adapter of its own.
		adapterCreated = false;

		return rootView;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		onCursorLoaded(loader, cursor);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		getActivity().setTitle(R.string.actionbar_title_Favorites);

		menu.clear();
		inflater.inflate(R.menu.edit_search_menu, menu);

		searchItem = menu.findItem(R.id.action_search);
		final MenuItem editItem = menu.findItem(R.id.action_edit);
		// Hides edit while the search field is expanded and shows it again on collapse.
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
		{
			@Override
			public boolean onMenuItemActionExpand(MenuItem item)
			{
				editItem.setVisible(false);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item)
			{
				editItem.setVisible(true);
				return true;
			}
		});

		MenuItem refreshItem = menu.findItem(R.id.action_refresh);
		switchItem = menu.findItem(R.id.action_switch);

		// The icon shows the mode a tap switches to: thumbnail mode shows the list icon.
		if (viewMode == 2)
		{
			switchItem.setIcon(R.drawable.btn_menu_switch_list);
		} else
		{
			switchItem.setIcon(R.drawable.btn_menu_switch_thumbnail);
		}

		searchView = (SearchView) searchItem.getActionView();

		// With no items, switch, search and edit are hidden and no search listeners are attached.
		// onCursorLoaded rebuilds the menu after each load, so this is checked again then.
		if (adapter == null || adapter.getCount() <= 0)
		{
			switchItem.setVisible(false);
			searchItem.setVisible(false);
			editItem.setVisible(false);
		} else
		{
			refreshItem.setVisible(true);
			switchItem.setVisible(true);
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean r = false;

		switch (item.getItemId())
		{
			case R.id.action_refresh:
				syncFavorites();
				r = true;
				break;

			case R.id.action_switch:
				toggleViewMode();
				r = true;
				break;
			case R.id.action_edit:
				AppUtils.trackEvent("User Actions", getClass().getSimpleName(), "action_edit", 1);
				// Request code 1 is matched in onActivityResult, which resyncs on RESULT_OK.
				launchActivityForResult(1, EditFavoriteActivity.class, new Serializable[0]);
				r = true;
				break;

			default:
				r = super.onOptionsItemSelected(item);
				break;
		}

		return r;
	}

	private void toggleViewMode()
	{
		// Any mode other than 2 goes to thumbnail: 2 becomes 1, and 1 becomes 2.
		if (viewMode == 2)
		{
			setViewMode(1);
		} else
		{
			setViewMode(2);
		}

		// Saved after setViewMode has updated the field, so the new mode is the one stored.
		AppSettings.setFragmentViewMode(getClass().getSimpleName(), viewMode);

		// Rebind the adapter so the grid redraws in the new mode
		gridView.destroyDrawingCache();
		gridView.setAdapter(adapter);
	}

	private void syncFavorites()
	{
		AppUtils.trackEvent("User Actions", getClass().getSimpleName(), "syncFavorite", 1);
		showProgressDialog("", getString(R.string.manga_list_dialog_Loading_Latest_Updates));

		SyncFavoritesTask task = new SyncFavoritesTask(this);
		task.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case 1:
					syncFavorites();
					break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// Ignores taps made while there is no open cursor, such as during a reload.
		if (this.adapter == null || this.adapter.getCursor() == null || this.adapter.getCursor().isClosed()) return;

		Cursor cursor = this.adapter.getCursor();
		// The cursor belongs to the adapter, so its position is saved here and restored after the
		// row is read.
		int currentPosition = cursor.getPosition();
		cursor.moveToPosition(position);

		// _id and source_id are the favorites query's columns for the manga and its source.
		int mangaId = cursor.getInt(cursor.getColumnIndex("_id"));
		int sourceId = cursor.getInt(cursor.getColumnIndex("source_id"));
		((BaseMRFragmentActivity) getActivity()).startActivityWithExtras(MangaInfoActivity.class,
				new Serializable[]{"manga_id", mangaId, "source_id", sourceId, "current_tab", "chapters"});

		cursor.moveToPosition(currentPosition);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The id is not checked; loadData uses id 0 only.
		return new FavoritesCursorLoader(this);
	}

	public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor)
	{
		// An empty result shows the no-favorites placeholder when there is no query, and the
		// not-found view when there is one. For example, a query "abc" with 0 rows shows not
		// found.
		if (cursor == null || cursor.getCount() == 0)
		{
			if (TextUtils.isEmpty(query))
			{
				updateEmptyPlaceholder();
			} else
			{
				showNotFound();
			}
		} else
		{
			hidePlaceholders();
		}

		if (countListener != null)
		{
			countListener.onCountChanged(true, cursor.getCount());
		}

		// The adapter is built on the first load of each view. Later loads swap its cursor. The
		// same flag makes loadData choose between initLoader and restartLoader.
		if (!adapterCreated)
		{
			adapter = new FavoriteGridAdapter(getActivity(), cursor);
			adapter.setViewMode(viewMode);
			gridView.setAdapter(adapter);
			adapterCreated = true;
		} else
		{
			adapter.swapCursor(cursor);
		}

		checkAdapterReady();

		// The menu is rebuilt only while search is collapsed, so an open search field is not
		// rebuilt as the user types.
		if (searchView != null && searchView.isIconified())
		{
			getActivity().invalidateOptionsMenu();
		}

		// Reapplies the grid layout for the current mode after the adapter is set.
		setViewMode(viewMode);
		hideLoading();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (emptyPlaceholder.getVisibility() == View.VISIBLE || emptyPlaceholderLandscape.getVisibility() == View.VISIBLE)
		{
			updateEmptyPlaceholder();
		}
	}

	void updateEmptyPlaceholder()
	{
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			emptyPlaceholder.setVisibility(View.GONE);
			emptyPlaceholderLandscape.setVisibility(View.VISIBLE);
		} else
		{
			emptyPlaceholder.setVisibility(View.VISIBLE);
			emptyPlaceholderLandscape.setVisibility(View.GONE);
		}
	}

	void showNotFound()
	{
		emptyPlaceholder.setVisibility(View.GONE);
		emptyPlaceholderLandscape.setVisibility(View.GONE);
		notFoundPlaceholder.setVisibility(View.VISIBLE);
	}

	void hidePlaceholders()
	{
		emptyPlaceholder.setVisibility(View.GONE);
		emptyPlaceholderLandscape.setVisibility(View.GONE);
		notFoundPlaceholder.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		if (adapter != null)
		{
			// Detaches the cursor the loader is resetting from the adapter.
			adapter.changeCursor(null);
		}
	}

	public void onLoadError(Throwable throwable)
	{
		log.error("MangaFavoriteFragment", throwable.getMessage());

		if (countListener != null)
		{
			countListener.onCountChanged(false, 0);
		}

		hideLoading();
	}

	@Override
	public void loadData()
	{
		super.loadData();

		// super.loadData still runs when the fragment is detached, finishing or being removed;
		// only the loader start is skipped.
		if (getActivity() == null || getActivity().isFinishing() || isRemoving()) return;

		// On a new view, initLoader may hand back the existing loader's last result, which then
		// builds the new adapter. Later calls restart it so the query runs again with the current
		// query or after a sync.
		if (!adapterCreated)
		{
			getLoaderManager().initLoader(0, null, this);
		} else
		{
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public void queryData(String query)
	{
		super.queryData(query);
		this.query = query;
		loadData();
	}

	private void checkAdapterReady()
	{
		if (adapter == null)
		{
		}
	}

	public void focusGrid()
	{
		gridView.requestFocus();
	}

	@Override
	public boolean onClose()
	{
		// Clearing with submit set fires onQueryTextChange with empty text, which sets the query
		// to null and reloads every favorite.
		if (!TextUtils.isEmpty(searchView.getQuery()))
		{
			searchView.setQuery(null, true);
		}
		return true;
	}

	@Override
	public void onDetach()
	{
		if (searchView != null && !TextUtils.isEmpty(searchView.getQuery()))
		{
			// Cleared without submitting, so detaching does not start a reload.
			searchView.setQuery(null, false);
		}

		if (searchItem != null)
		{
			searchItem.collapseActionView();
		}

		super.onDetach();
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		focusGrid();
		// False lets the SearchView apply its default submit handling; filtering already follows
		// each text change.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newQuery)
	{
		// Treats empty text and null as the same query.
		if (TextUtils.isEmpty(newQuery))
		{
			newQuery = null;
		}

		// Reloads only on a real change. For example, null to "" stays null and does nothing,
		// while "ab" to "abc" reloads.
		if ((query == null && newQuery != null) || (query != null && !query.equals(newQuery)))
		{
			queryData(newQuery);
		}

		return true;
	}
}
