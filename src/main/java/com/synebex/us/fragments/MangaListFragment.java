/*
 * Shows the mangas of one catalog source in a grid that can be searched and filtered, laid out
 * either as a one-column list or as a thumbnail grid. Loading runs on background tasks: loadData
 * starts a SourceLoadTask, which finds the source list and the current source and queries the
 * catalog into a cursor for onCursorLoaded. When that source is not stored yet, loadMangaList runs
 * a CursorLoadTask, which imports the catalog and then queries it. Search text reaches queryData
 * after a short delay through QueryHandler, and queryData also sets up a footer banner that offers
 * a search across sources. The filter panel saves its choices to FilterPrefs, and every query
 * reads them from there.
 */
package com.synebex.us.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.synebex.us.App;
import com.synebex.us.R;
import com.synebex.us.controls.MRSectionView;
import com.synebex.us.dialogs.IOSAlertDialog;
import com.synebex.us.screens.BaseMRFragmentActivity;
import com.synebex.us.screens.BaseMRSlidingActivity;
import com.synebex.us.screens.MRCrossSearchActivity;
import com.synebex.us.screens.MangaInfoActivity;
import com.zalsavel.mangarock.android.lib.downloads.BackgroundService;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.tasks.SyncMangasTask;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AccountManager;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.AsyncTaskBase;
import unnamed.CrashlyticsLogger;
import unnamed.DaoProvider;
import unnamed.FilterPrefs;
import unnamed.Logger2;
import unnamed.MangaGridCursorAdapter;

/**
 * The fragment itself listens for grid taps, count-label taps, search text and close events, and
 * the filter panel's close.
 */
public class MangaListFragment extends BaseMRDataFragment implements View.OnClickListener,
	android.widget.SearchView.OnQueryTextListener, AdapterView.OnItemClickListener,
	android.widget.SearchView.OnCloseListener, MangaFilterFragment.FilterCloseListener {

	/**
	 * Static so that the nested task classes, which hold no fragment reference of their own, can
	 * log through it too.
	 */
	static Logger2 LOG = CrashlyticsLogger.getInstance();

	/**
	 * Set in onCreateOptionsMenu, so these stay null until the menu is built; setViewMode checks
	 * switchItem for that reason.
	 */
	MenuItem searchItem;
	SearchView searchView;
	private MenuItem switchItem;

	StickyGridHeadersGridView gridView;
	MRSectionView sectionView;
	TextView countView;

	/**
	 * Created in onActivityCreated with no cursor. onCursorLoaded swaps a cursor in and onDestroy
	 * lets it go.
	 */
	MangaGridCursorAdapter adapter;

	MangaFilterFragment filterFragment;
	/**
	 * Null until SourceLoadTask's onSyncDone fills it or hideFilter sets it, and the same holds
	 * for sources; a null source or list makes the next SourceLoadTask look it up.
	 */
	MangaSource mangaSource;
	List<MangaSource> sources;

	/**
	 * True while a fresh list is due, at first start or after a source change; onCursorLoaded
	 * clears it, and onLoadError empties the grid while it is set.
	 */
	boolean needsReload;
	/**
	 * Read from the setting saved under this class's simple name, so a new instance opens in the
	 * mode last chosen.
	 */
	private int viewMode = AppSettings.getFragmentViewMode(getClass().getSimpleName());

	/**
	 * refreshing guards loadMangaList and cursorLoading guards loadData, so at most one
	 * CursorLoadTask or SourceLoadTask is started through each of them at a time.
	 */
	private AtomicBoolean refreshing = new AtomicBoolean(false);
	private AtomicBoolean cursorLoading = new AtomicBoolean(false);
	/** A load was asked for while one ran (a new search or source): it runs when that one ends. */
	private boolean reloadPending;

	/**
	 * Built in onCreateView; its Retry button calls loadMangaList again.
	 */
	IOSAlertDialog errorDialog;
	/**
	 * Null when the search box is empty. The tasks' catalog queries and updateCountText read it.
	 */
	String query;
	QueryHandler queryHandler = new QueryHandler(this);

	/**
	 * Footer banner views and the two text colours for its button, which use the enabled colour or
	 * the no-result colour.
	 */
	RelativeLayout footerBanner;
	Button continueSearchButton;
	TextView notEnoughKeywordsView;
	int continueTextColor;
	int noResultTextColor;

	// View modes: 1 = list, 2 = thumbnail
	private void setViewMode(int viewMode) {
		// The mode is stored first so that the menu icon and the saved setting match it. Any value
		// other than 1 or 2 leaves the grid layout, icon and tracking untouched.
		this.viewMode = viewMode;

		if (adapter != null) {
			adapter.setViewType(viewMode);
		}
		switch(this.viewMode) {
		case 1:
			// List mode uses one full-width column with no spacing or padding.
			gridView.setColumnWidth(GridView.AUTO_FIT);
			gridView.setNumColumns(1);
			gridView.setVerticalSpacing(0);
			gridView.setPadding(0, 0, 0, 0);

			if (switchItem != null) {
				// The icon shows the mode a tap will switch to, not the current one.
				switchItem.setIcon(R.drawable.btn_menu_switch_thumbnail);
			}
			AppUtils.trackEvent("View Mode", getClass().getSimpleName(), "List", 1);
			break;
		case 2:
			// Thumbnail mode fits as many columns of the dimension width as the grid holds.
			gridView.setColumnWidth(App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_column_width));
			gridView.setNumColumns(GridView.AUTO_FIT);
			gridView.setVerticalSpacing(App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_row_spacing));
			gridView.setPadding(
				App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_padding_left),
				App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_padding_top),
				App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_padding_right),
				App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_padding_bottom)
			);
			if (switchItem != null) {
				switchItem.setIcon(R.drawable.btn_menu_switch_list);
			}
			AppUtils.trackEvent("View Mode", getClass().getSimpleName(), "Thumbnail", 1);
			break;
		}
	}

	@SuppressLint("NewApi")
	private void toggleViewMode() {
		// Any mode other than 2 turns into 2, so an unknown stored value lands on thumbnails.
		if (viewMode == 2) {
			setViewMode(1);
		}
		else {
			setViewMode(2);
		}

		AppSettings.setFragmentViewMode(getClass().getSimpleName(), viewMode);

		// Setting the adapter again makes the grid rebuild every row with the new view type, and
		// dropping the drawing cache keeps a bitmap of the old layout from showing.
		gridView.destroyDrawingCache();
		gridView.setAdapter(adapter);
	}

	public static MangaListFragment newInstance() {
		return new MangaListFragment();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// setHasOptionsMenu makes the host call onCreateOptionsMenu for this fragment.
		View result = inflater.inflate(R.layout.common_cursor_grid_fragment, container, false);
		setHasOptionsMenu(true);

		gridView = (StickyGridHeadersGridView) result.findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);

		sectionView = (MRSectionView) result.findViewById(R.id.sectionView);
		sectionView.setListView(gridView);

		countView = (TextView) result.findViewById(R.id.count);
		countView.setOnClickListener(this);

		// Inflated without a parent; it only enters the grid as the adapter's header view in
		// showSearchFooter.
		footerBanner = (RelativeLayout) inflater.inflate(R.layout.search_across_sources_footer_banner, null, false);
		continueSearchButton = (Button) footerBanner.findViewById(R.id.btnContinueSearch);
		Typeface typeface = App.getBoldTypeface();
		// Colours are read through the activity, so this needs the fragment to be attached.
		continueTextColor = getActivity().getResources().getColor(R.color.button_continue_textColor);
		noResultTextColor = getActivity().getResources().getColor(R.color.noresult_textColor);
		continueSearchButton.setTypeface(typeface);
		continueSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cross-source screen gets the current search text, the current source's ID to
				// search from, and the view mode to open in; it reads mangaSource, so a source
				// must be loaded by then.
				Intent searchIntent = new Intent(getActivity().getApplicationContext(), MRCrossSearchActivity.class);
				searchIntent.putExtra("search-across-sources-keywords", searchView.getQuery().toString());
				searchIntent.putExtra("search-across-sources-localsourceid", mangaSource.getId());
				searchIntent.putExtra("search-across-sources-view-mode", viewMode);
				startActivity(searchIntent);
			}
		});
		notEnoughKeywordsView = (TextView) footerBanner.findViewById(R.id.tvNotEnoughKeywords);
		notEnoughKeywordsView.setTypeface(typeface);
		// The grid draws its headers itself and passes a tap on one without focusable views as a
		// header click, so the footer's button is reached that way.
		continueSearchButton.setFocusable(false);
		gridView.setOnHeaderClickListener(new StickyGridHeadersGridView.OnHeaderClickListener() {
			@Override
			public void onHeaderClick(AdapterView<?> parent, View header, long id) {
				// Only taps on the banner count, and only while its button is enabled, so a
				// disabled button stays inert here too.
				if (header == footerBanner && continueSearchButton.isEnabled()) {
					continueSearchButton.performClick();
				}
			}
		});

		buildErrorDialog();
		return result;
	}

	@Override
	public void onDestroyView() {
		// The filter panel lives in the activity's fragment manager, so it is removed here unless
		// the whole activity is finishing; a commit after the state is saved throws
		// IllegalStateException, which is only logged.
		BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();
		if (filterFragment != null && !activity.isFinishing()) {
			try {
				FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
				transaction.remove(filterFragment);
				transaction.commit();
			}
			catch (IllegalStateException e) {
				LOG.warn("MangaListFragment", "Removing filter dialog failed: " + e.getMessage());
			}
		}
		// Undoes the touch mode 2 that showFilter sets while the panel shows.
		if (activity instanceof BaseMRSlidingActivity) {
			((BaseMRSlidingActivity) activity).setTouchModeAbove(1);
		}
		super.onDestroyView();
	}

	// Releases the adapter's cursor
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.changeCursor(null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Init a dummy adapter
		adapter = new MangaGridCursorAdapter(getActivity(), R.layout.manga_row_item, null, 0);
		// The view type is set before the grid takes the adapter, so the first rows use the saved
		// mode; setViewMode then applies the matching grid layout.
		adapter.setViewType(viewMode);
		gridView.setAdapter(adapter);
		sectionView.setSectionIndexer(adapter);
		setViewMode(viewMode);

		// Reload manga
		needsReload = true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared first, so items left by another fragment don't mix with this one's.
		getActivity().setTitle(R.string.actionbar_title_Catalog_All_Manga);
		menu.clear();
		inflater.inflate(R.menu.all_mangas_menu, menu);

		searchItem = menu.findItem(R.id.action_search);
		switchItem = menu.findItem(R.id.action_switch);

		// Mirrors the icon choice in setViewMode, which may run before the menu exists.
		if (this.viewMode == 2) {
			switchItem.setIcon(R.drawable.btn_menu_switch_list);
		}
		else {
			switchItem.setIcon(R.drawable.btn_menu_switch_thumbnail);
		}

		// The search box is the search item's action view; this fragment handles both its text and
		// its close.
		searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True marks the item as handled; unknown items go to the base class.
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.action_filter:
			AppUtils.trackEvent("User Actions", getClass().getSimpleName(), "action_filter", 1);
			showFilter();
			break;

		case R.id.action_refresh:
			AppUtils.trackEvent("User Actions", getClass().getSimpleName(), "action_refresh", 1);
			refreshMangas();
			break;

		case R.id.action_switch:
			AppUtils.trackEvent("User Actions", getClass().getSimpleName(), "action_switch", 1);
			toggleViewMode();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public boolean onBackPressed() {
		boolean result = false;
		// Back closes a visible filter panel first and is consumed; otherwise the base class
		// decides.
		if (filterFragment != null && filterFragment.isVisible()) {
			hideFilter();
			result = true;
		}
		else {
			result = super.onBackPressed();
		}

		return result;
	}

	@Override
	public void onFilterClosed() {
		hideFilter();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps before a cursor arrives do nothing.
		if (adapter != null && adapter.getCursor() != null) {
			Cursor cursor = adapter.getCursor();
			// The cursor is moved to the tapped row to read its _id and then put back, so the
			// adapter's own position is unchanged; for example, a tap on position 5 opens the
			// manga in row 5 together with the current source's ID.
			int oldPosition = cursor.getPosition();
			cursor.moveToPosition(position);
			((BaseMRFragmentActivity) getActivity()).startActivityWithExtras(MangaInfoActivity.class,
				new Serializable[]{"manga_id",
				cursor.getInt(cursor.getColumnIndex("_id")),
				"source_id",
				mangaSource.getId()});
			cursor.moveToPosition(oldPosition);
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping the count label scrolls back to the top, but only when there are rows.
		if (v == countView) {
			if (gridView != null && adapter != null && adapter.getCount() > 0) {
				gridView.setSelection(0);
			}
		}
	}

	public void onCursorLoaded(Cursor cursor) {
		LOG.debug("MRCursorLoader", "onLoadFinished");

		// Swaps in the new cursor; the section mode follows the sort order so the side index
		// matches the row order.
		adapter.changeCursor(cursor);
		adapter.setSectionMode(FilterPrefs.getSortOrder());
		sectionView.refreshSections();

		needsReload = false;
		// loading stays true once a list has shown, so later loadData calls skip the loading
		// indicator unless hideFilter cleared it for a new source.
		loading = true;

		updateCountText();

		hideLoading();
	}

	public void onLoadError(Throwable error) {
		// While a fresh list is due, the grid is emptied rather than left showing the earlier
		// rows.
		updateCountText();

		if (needsReload) {
			adapter.changeCursor(null);
		}

		hideLoading();
	}

	public void focusGridView() {
		gridView.requestFocus();
	}

	@Override
	public void loadData() {
		// Nothing loads once the activity is finishing or the fragment is being removed.
		super.loadData();
		if (getActivity() != null && !getActivity().isFinishing() && !isRemoving()) {
            // Only one SourceLoadTask runs at a time. The flag is cleared in that task's
            // onPostExecute or onError, and a load asked for meanwhile follows in onAfterExecute.
            if (!cursorLoading.get()) {
                cursorLoading.set(true);
                // The indicator shows only on the first load or after a source change, not on
                // every search keystroke.
                if (!loading || needsReload) {
                    setLoading(true);
                }
                // Passes the current list and source; either may be null, and the task then looks
                // it up.
                new SourceLoadTask(this).execute(sources, mangaSource);
            }
            else {
                reloadPending = true;
            }
		}
	}

	private void loadMangaList() {
		// Ignores a retry or second call while a CursorLoadTask is still running. The flag is
		// cleared in that task's onPostExecute or onError.
		if (!refreshing.get()) {
			refreshing.set(true);

			// A still-open error dialog is closed before retrying, and a modal progress dialog
			// replaces the inline loading indicator while the catalog imports.
			if (errorDialog != null && errorDialog.isDialogResumed()) {
				errorDialog.dismiss(getActivity());
			}

			hideLoading();
			showProgressDialog(R.string.actionbar_title_Catalog_All_Manga, R.string.manga_list_dialog_Loading_Manga_List, false);

			new CursorLoadTask(this).execute(mangaSource);
		}
	}

    private void clearSearch() {
        // Removes the banner from the grid and hides it when the search is cleared.
        adapter.setHeaderView(null);
        footerBanner.setVisibility(View.GONE);
    }

	private void showSearchFooter(boolean enabled) {
		// Setting the adapter again makes the grid pick up the new header row.
		adapter.setHeaderView(footerBanner);
		gridView.setAdapter(adapter);

		footerBanner.setVisibility(View.VISIBLE);
		continueSearchButton.setEnabled(enabled);
		continueSearchButton.setTextColor(enabled ? continueTextColor : noResultTextColor);
	}

    @Override
    public void queryData(String query) {
        super.queryData(query);

		// Until SourceLoadTask has filled sources, a search is neither stored nor run.
		if (sources != null) {
			if (query == null) {
				clearSearch();
			}
			else {
				// With more than one source the button needs at least 3 characters after trimming:
				// "on" disables it and shows the hint, while "one" enables it. With a single
				// source the banner shows with the button disabled.
				if (sources.size() > 1) {
					showSearchFooter(true);
					boolean enabled = query.trim().length() >= 3;
					continueSearchButton.setEnabled(enabled);
					continueSearchButton.setTextColor(enabled ? continueTextColor : noResultTextColor);
					notEnoughKeywordsView.setVisibility(enabled? View.GONE : View.VISIBLE);
					// The grid sizes the footer's row by the footer's last measure, so the footer is
					// measured again now that the hint shows or hides.
					footerBanner.measure(View.MeasureSpec.makeMeasureSpec(gridView.getWidth(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				}
				else {
					showSearchFooter(false);
				}
			}

			// Stored before loadData, because the task's query reads this field.
			this.query = query;
			loadData();
		}
    }

	public void refreshMangas() {
		// Nothing happens before a source is known; otherwise a modal dialog shows while
		// MangaSyncTask updates the source, and that task reloads the list when it ends.
		if (getActivity() != null && !getActivity().isFinishing() && mangaSource != null) {
			showProgressDialog(R.string.actionbar_title_Catalog_All_Manga, R.string.manga_list_dialog_Loading_Manga_List, false);
			new MangaSyncTask(this).execute(mangaSource);
		}
	}

	void showFilter() {
		BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();

		// The panel is made once and reused, so later opens keep its last selections.
		if (filterFragment == null) {
			filterFragment = MangaFilterFragment.newInstance(0);

			filterFragment.setSelectedSource(mangaSource);
			filterFragment.setSources(sources);
			filterFragment.setStatus(FilterPrefs.getStatus());
			filterFragment.setSortOrder(FilterPrefs.getSortOrder());
			filterFragment.setSelectedCategories(FilterPrefs.getSelectedCategories());
			filterFragment.setCloseListener(this);

			activity.addFragment(filterFragment, R.anim.slide_in_top, 0, false);
		}
		else {
			activity.showFragment(filterFragment, R.anim.slide_in_top, 0);
		}

		// Touch mode 2 while the panel shows; hideFilter and onDestroyView set it back to 1.
		if (activity instanceof BaseMRSlidingActivity) {
			((BaseMRSlidingActivity) activity).setTouchModeAbove(2);
		}
	}

	void hideFilter() {
		BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();
		// When the panel has no selected source, nothing is saved or reloaded.
		activity.hideFragment(filterFragment, 0, R.anim.slide_out_top);

		MangaSource source = filterFragment.getSelectedSource();
		if (source != null) {
			// With no current source yet, the picked one is adopted, so the ID check below finds
			// no change.
			if (mangaSource == null) {
				mangaSource = source;
			}

			if (source != null) {
				// A different ID marks a new source. For example, with source 3 loaded and source
				// 7 picked, loading turns false, needsReload turns true, 7 is saved as the app's
				// source, and a sync task starts after the load.
				if (mangaSource.getId() != source.getId()) {
					loading = false;
					needsReload = true;
					AppSettings.setMangaSource(source.getId());
				}

				// Status, sort and categories are saved on each close with a source, and the next
				// query reads them.
				FilterPrefs.setStatus(filterFragment.getStatus());
				FilterPrefs.setSortOrder(filterFragment.getSortOrder());
				FilterPrefs.setSelectedCategories(filterFragment.getSelectedCategories());

				// Must be set before loadData(), which loads whatever mangaSource holds.
				mangaSource = source;
				loadData();

				if (needsReload) {
					// Updates the app's data if it's necessary (the source ID was changed)
					new SyncLatestUpdateTask(this).execute();
				}
			}

			if (activity instanceof BaseMRSlidingActivity) {
				((BaseMRSlidingActivity) activity).setTouchModeAbove(1);
			}
		}
	}

	private void updateCountText() {
		// Without a source the label is left as it is; without a cursor it shows only the source
		// name.
		if (mangaSource == null) {
			return;
		}
		if (adapter == null || adapter.getCursor() == null) {
			countView.setText(mangaSource.getSourceName());
			return;
		}

		int mangaCount = adapter.getCount();
		// With no search it shows the source and its total. With a search the count is passed
		// twice: once to pick the plural form and once as a format argument.
		if (TextUtils.isEmpty(query)) {
			countView.setText(String.format(getResources().getString(R.string.manga_list_MangaSource_has_d_manga),
				mangaSource.getSourceName(),
				mangaCount));
		}
		else {
			countView.setText(getResources().getQuantityString(R.plurals.manga_found_format,
				mangaCount, mangaSource.getSourceName(), mangaCount));
		}
	}

	private void buildErrorDialog() {
		IOSAlertDialog.IOSAlertBuilder alertBuilder = new IOSAlertDialog.IOSAlertBuilder(getActivity());
		// Cancel only closes the dialog; Retry runs loadMangaList.
		alertBuilder.setMessageRes(R.string.manga_list_loading_failed_content).setTitleRes(R.string.manga_list_loading_failed_title);
		alertBuilder.setPositiveButtonRes(R.string.common_Retry, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMangaList();
			}
		});
		alertBuilder.setNegativeButtonRes(R.string.common_Cancel, null);

		errorDialog = alertBuilder.build(IOSAlertDialog.DialogSize.DYNAMIC);
	}

	@Override
	public boolean onClose() {
		// Clearing with submit true fires onQueryTextChange, which reloads the full list.
		// Returning true tells SearchView the close was handled, so its own default close handling
		// is skipped.
		if (!TextUtils.isEmpty(searchView.getQuery())) {
            searchView.setQuery(null, true);
		}
		return true;
	}

    @Override
    public void onDetach() {
        // Clears the text without submitting and collapses the search, so the next attach starts
        // with an empty box.
        if (searchView != null && !TextUtils.isEmpty(searchView.getQuery())) {
            searchView.setQuery(null, false);
        }

        if (searchItem != null) {
            searchItem.collapseActionView();
        }
        super.onDetach();
    }

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Hide the keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Returning false leaves the submit to SearchView's default handling; the list already
        // follows the typed text.
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

		focusGridView();
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Empty text counts as null, so clearing the box matches a null query and nothing is sent
		// when both are null.
		if (TextUtils.isEmpty(newText)) {
			newText = null;
		}
		if (query != null || newText != null) {
			if (query == null || !query.equals(newText)) {
				// Each change that differs from the stored query queues a message 200 ms later.
				// The first one to fire reads the box as it is then and drops the rest, so typing
				// "a" then "ab" quickly runs a single search for "ab".
				queryHandler.sendEmptyMessageDelayed(0, 200);
			}
		}
		return true;
	}

	//============================================================
	// Static CursorLoadTask
	//============================================================

	static class CursorLoadTask extends AsyncTaskBase<MangaListFragment, Cursor> {

		public CursorLoadTask(MangaListFragment target) {
			super(target);
		}

		@Override
		public Cursor doInBackground(Object... params) throws Exception {
			// Returns null when the fragment or its activity is gone, and onPostExecute then has
			// nothing to close.
			MangaListFragment target = getFragment();
			if (target != null && target.getActivity() != null) {
				MangaSource mangaSource = (MangaSource) params[0];
				Cursor cursor = AccountManager.getCatalogDao().queryMangas(
					mangaSource,
					AccountManager.getCountry(),
					FilterPrefs.getStatus(),
					FilterPrefs.getSelectedCategories(),
					FilterPrefs.getSortOrder(),
					target.query);

				boolean sourceExists = AccountManager.getSourceDao().hasSource(mangaSource.getId());
				// A closed or empty cursor, or a source not stored yet, triggers an import of that
				// source's catalog and a second query; for example, a first visit that finds 0
				// rows imports the catalog and queries again.
				if (cursor.isClosed() || cursor.getCount() <= 0 || !sourceExists) {
					if (!cursor.isClosed()) {
						cursor.close();
					}
					AccountManager.getCatalogDao().importMangas(mangaSource, AccountManager.getCountry());
					cursor = AccountManager.getCatalogDao().queryMangas(
						mangaSource,
						AccountManager.getCountry(),
						FilterPrefs.getStatus(),
						FilterPrefs.getSelectedCategories(),
						FilterPrefs.getSortOrder(),
						target.query);
				}
				return cursor;
			}

			return null;
		}

		@Override
		public void onPostExecute(Cursor result) {
			super.onPostExecute(result);
			MangaListFragment target = getFragment();
			// The progress dialog closes before the list shows. refreshing is cleared here only
			// while the screen is alive.
			if (target != null && target.getActivity() != null && !target.getActivity().isFinishing()) {
				target.dismissProgressDialog();
				target.onCursorLoaded(result);
				target.refreshing.set(false);
			}
			else if (result != null) {
				// The screen has gone, so no adapter takes the cursor.
				result.close();
			}
		}

		@Override
		public void onError(Throwable error) {
			super.onError(error);
			MangaListFragment target = getFragment();
			if (target != null && target.getActivity() != null && !target.getActivity().isFinishing()) {
				target.dismissProgressDialog();
				// refreshing is cleared so the dialog's Retry can start loadMangaList again.
				target.errorDialog.show(target.getActivity());
				target.refreshing.set(false);
			}
		}
	}

	//============================================================
	// Static SourceLoadTask
	//============================================================

	static class SourceLoadTask extends AsyncTaskBase<MangaListFragment, Cursor> {
		/**
		 * Filled in doInBackground with the looked-up values, so that onSyncDone can copy them to
		 * the fragment.
		 */
		public List<MangaSource> sourceList;
		public MangaSource mangaSource;
		boolean noSourceFound;

		public SourceLoadTask(MangaListFragment target) {
			super(target);
		}

		@Override
		public void onSyncDone() {
			super.onSyncDone();
			MangaListFragment target = getFragment();
			if (target != null && target.getActivity() != null) {
				// Sources and the current source are copied back only the first time, so a source
				// picked while this load ran stays for the load that follows.
				if (target.sources == null) {
					target.sources = sourceList;
				}
				if (target.mangaSource == null) {
					target.mangaSource = mangaSource;
				}
			}
		}

		@Override
		public Cursor doInBackground(Object... params) throws Exception {
			// Same order as loadData passes them: the source list first, then the current source.
			sourceList = (List<MangaSource>) params[0];
			mangaSource = (MangaSource) params[1];

			MangaListFragment target = getFragment();
			if (target != null && target.getActivity() != null) {
				if (sourceList == null) {
					sourceList = AccountManager.getSourceDao().getSources();
				}
				if (mangaSource == null) {
					mangaSource = AccountManager.getSourceDao().getCurrentSource();
				}
				LOG.debug("MangaListFragment", "source = " + mangaSource.getSourceName());
				LOG.debug("MangaListFragment", "country = " + AccountManager.getCountry());
				LOG.debug("MangaListFragment", "status = " + String.valueOf(FilterPrefs.getStatus()));
				LOG.debug("MangaListFragment", "sort = " + String.valueOf(FilterPrefs.getSortOrder()));
				LOG.debug("MangaListFragment", "query = " + target.query);

				// When the source is not stored yet, no cursor is returned, and onPostExecute switches to
				// loadMangaList, which imports the catalog first.
				noSourceFound = !AccountManager.getSourceDao().hasSource(mangaSource.getId());
				// If the manga source does not exist yet, the manga list is loaded later instead of queried here.
				return noSourceFound ? null :
					AccountManager.getCatalogDao().queryMangas(
						mangaSource,
						AccountManager.getCountry(),
						FilterPrefs.getStatus(),
						FilterPrefs.getSelectedCategories(),
						FilterPrefs.getSortOrder(),
						target.query);
			}

			return null;
		}

		@Override
		public void onPostExecute(Cursor result) {
			super.onPostExecute(result);
			MangaListFragment target = getFragment();
			if (target != null && target.getActivity() != null) {
				// Cleared before either branch, so a loadData started from here or from
				// onAfterExecute is not turned into another pending reload.
				target.cursorLoading.set(false);
				if (noSourceFound) {
					target.loadMangaList();
				}
				else {
					target.onCursorLoaded(result);
				}
			}
			else if (result != null) {
				// The screen has gone, so no adapter takes the cursor.
				result.close();
			}
		}

		@Override
		public void onError(Throwable error) {
			super.onError(error);
			MangaListFragment target = getFragment();
			if (target != null && target.getActivity() != null) {
				target.cursorLoading.set(false);
				target.onLoadError(error);
			}
		}

		@Override
		public void onAfterExecute() {
			super.onAfterExecute();
			MangaListFragment target = getFragment();
			// loadData makes its own checks on the activity and removal, so only the fragment
			// reference is checked here.
			if (target != null && target.reloadPending) {
				target.reloadPending = false;
				target.loadData();
			}
		}
	}

	//============================================================
	// Static SyncLatestUpdateTask
	//============================================================

	static class SyncLatestUpdateTask extends AsyncTaskBase<MangaListFragment, Void> {

		public SyncLatestUpdateTask(MangaListFragment target) {
			super(target);
		}

		@Override
		public Void doInBackground(Object... args) throws Exception {
			// Only one SyncMangasTask is kept in the queue: it is saved, and the background
			// service is asked to schedule queued tasks.
			if (!AccountManager.getTaskQueue().hasSyncMangasTask()) {
				SyncMangasTask task = new SyncMangasTask();
				AccountManager.getTaskQueue().saveTask(task);

				Intent intent = new Intent(App.getAppContext(), BackgroundService.class);
				intent.setAction("com.zalsavel.mangarock.android.lib.downloads.ACTION_SCHEDULE_TASK");
				App.getAppContext().startService(intent);
			}
			return null;
		}

		@Override
		public void onError(Throwable error) {
			super.onError(error);
			// A failed sync is only logged; the list already shown stays.
			LOG.warn("SyncLatestUpdate", "failed to sync latest update " + error.getMessage());
		}

	}

	//============================================================
	// Static MangaSyncTask
	//============================================================

	static class MangaSyncTask extends AsyncTaskBase<MangaListFragment, Void> {

		public MangaSyncTask(MangaListFragment target) {
			super(target);
		}

		@Override
		public Void doInBackground(Object... params) throws Exception {
			MangaSource mangaSource = (MangaSource) params[0];
			// Fetches updates for this source starting from its last update. onPostExecute then reloads
			// the list.
			DaoProvider.getInstance().getMangaDao().updateMangas(AccountManager.getCountry(), mangaSource.getId(), mangaSource.getLastUpdate());
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			MangaListFragment target = getFragment();
			if (target != null && target.getActivity() != null) {
				target.dismissProgressDialog();
				target.loadData();
			}
		}

		@Override
		public void onError(Throwable error) {
			super.onError(error);
			MangaListFragment target = getFragment();
			if (target != null && target.getActivity() != null) {
				// On failure the dialog closes but the list is not reloaded.
				LOG.debug(error.getMessage());
				target.dismissProgressDialog();
			}
		}
	}

	//============================================================
	// Static QueryHandler
	//============================================================

	static class QueryHandler extends Handler {
		/**
		 * A weak reference lets a queued delayed message run without keeping a destroyed fragment
		 * alive.
		 */
		WeakReference<MangaListFragment> fragmentRef;

		public QueryHandler(MangaListFragment fragment) {
			fragmentRef = new WeakReference<MangaListFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MangaListFragment fragment;
			switch (msg.what) {
			case 0:
				// Drops other queued search messages, so one search runs per burst of typing; the
				// text is read from the search box when handled, not carried in the message.
				removeMessages(0);

				if (fragmentRef != null) {
					fragment = fragmentRef.get();
				}
				else {
					fragment = null;
				}

				if (fragment != null) {
					if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
						String query = fragment.searchView.getQuery().toString();
						fragment.queryData(TextUtils.isEmpty(query) ? null : query);
					}
				}

				break;

			default:
				break;
			}
		}
	}
}
