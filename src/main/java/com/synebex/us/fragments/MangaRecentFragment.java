/*
 * Lists the user's recent manga from a database cursor, either as a one-column list (mode 1) or as
 * an auto-fit thumbnail grid (mode 2), with a search box that filters the list as the user types.
 * Each changed search text is stored in query and the loader is restarted. RecentCursorLoader
 * reads that query when it runs, and onCursorLoaded swaps the result into the adapter, picks a
 * placeholder, updates the count text and rebuilds the menu. Tapping a row moves the adapter's
 * shared cursor to that row, records the read time through MarkReadTask and opens PhotoViewer at
 * the stored chapter and page, then puts the cursor back.
 */
package com.synebex.us.fragments;

import android.content.Context;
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

import com.synebex.us.App;
import com.synebex.us.R;
import com.synebex.us.controls.stickygridview.ThumbnailFullRowGridViewItem;
import com.synebex.us.screens.BaseMRFragmentActivity;
import com.synebex.us.screens.EditRecentActivity;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.RecentManga;
import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.lang.ref.WeakReference;

import unnamed.AccountManager;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.AsyncTaskBase;
import unnamed.DaoProvider;
import unnamed.FragmentCursorLoader;
import unnamed.PageRequest;
import unnamed.RecentMangaAdapter;

/**
 * Registers itself as the loader callback, the grid item and header click listener, and the search
 * listener, so all these events arrive at this one instance.
 */
public class MangaRecentFragment extends BaseMRDataFragment implements LoaderManager.LoaderCallbacks,
        AdapterView.OnItemClickListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener,
        StickyGridHeadersGridView.OnHeaderClickListener {

    private RecentMangaAdapter adapter;

    private StickyGridHeadersGridView gridView;

    private View notFoundPlaceholder;
    private View emptyPlaceholder;
    private View emptyPlaceholderLandscape;

    private MenuItem switchMenuItem;
    MenuItem searchMenuItem;
    SearchView searchView;
    /**
     * Set by the first delivered result. From then on loadData restarts the loader instead of
     * initialising it.
     */
    private boolean loaderStarted;
    /**
     * Read from settings under the class's simple name, so the choice outlives the instance. 1 is
     * list and 2 is thumbnails, and toggleViewMode writes the value back.
     */
    private int viewMode = AppSettings.getFragmentViewMode(this.getClass().getSimpleName());

    private TextView countView;
    /**
     * The current search text, or null when there is no filter. The loader reads it at load time,
     * and onCursorLoaded uses it to choose between the empty and the not-found placeholder.
     */
    private String query;
    /**
     * Given the row count after each load, or false and 0 after a load error.
     */
    private ResultListener countListener;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw loader result is cast to Cursor because RecentCursorLoader produces one.
        onCursorLoaded(loader, (Cursor) data);
    }

    public static MangaRecentFragment newInstance() {
        return new MangaRecentFragment();
    }


    /**
     * Needs gridView from onCreateView. Only modes 1 and 2 change the layout. Any other value is
     * stored and passed to the adapter but leaves the grid as it is. Every call logs a tracking
     * event, including the initial call from onActivityCreated.
     */
    private void setViewMode(int viewMode) {

        this.viewMode = viewMode;
        if (adapter != null) {
            adapter.setViewMode(viewMode);
        }
        switch (this.viewMode) {
            case 1:
                // One full-width column with no row spacing or side padding.
                gridView.setColumnWidth(GridView.AUTO_FIT);
                gridView.setNumColumns(1);
                gridView.setVerticalSpacing(0);
                gridView.setPadding(0, 0, 0, 0);
                if (switchMenuItem != null) {
                    switchMenuItem.setIcon(R.drawable.btn_menu_switch_thumbnail);
                }
                AppUtils.trackEvent("View Mode", this.getClass().getSimpleName(), "List", 1);
                break;
            case 2:
                // Column width, row spacing and side padding come from dimension resources, and
                // the column count follows from the available width.
                gridView.setColumnWidth(App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_column_width));
                gridView.setNumColumns(GridView.AUTO_FIT);
                gridView.setVerticalSpacing(App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_row_spacing));
                gridView.setPadding(App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_padding_left), 0,
                        App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_padding_right), 0);
                if (switchMenuItem != null) {
                    switchMenuItem.setIcon(R.drawable.btn_menu_switch_list);
                }
                AppUtils.trackEvent("View Mode", this.getClass().getSimpleName(), "Thumbnail", 1);
                break;
        }
    }

    /**
     * Any mode other than 2 becomes 2, so an unexpected stored value switches to thumbnails. The
     * mode is persisted after setViewMode, so the saved value matches what is shown.
     */
    private void toggleViewMode() {
        if (viewMode == 2) {
            setViewMode(1);
        } else {
            setViewMode(2);
        }
        AppSettings.setFragmentViewMode(this.getClass().getSimpleName(), viewMode);
        gridView.destroyDrawingCache();
        gridView.setAdapter(adapter); //Need to get adapter to reinflate views
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.recent_manga_fragment, container, false);
        // Without this call, onCreateOptionsMenu is not invoked for this fragment.
        this.setHasOptionsMenu(true);


        emptyPlaceholder = root.findViewById(R.id.empty_placeholder);
        emptyPlaceholderLandscape = root.findViewById(R.id.empty_placeholder_landscape);
        notFoundPlaceholder = root.findViewById(R.id.not_found_placeholder);
        gridView = (StickyGridHeadersGridView) root.findViewById(R.id.gridView);
        gridView.setOnItemClickListener(this);
        gridView.setOnHeaderClickListener(this);
        countView = (TextView) root.findViewById(R.id.count);

        // The count label starts hidden. updateCountText only sets its text.
        countView.setVisibility(View.GONE);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Created without a cursor. Rows appear once onCursorLoaded swaps in the loader result.
        adapter = new RecentMangaAdapter(getActivity(), R.layout.recent_manga_item, null,
                0);

        adapter.setViewMode(viewMode);
        gridView.setAdapter(adapter);
        // Applied again after the adapter is attached, so the grid geometry matches the saved
        // mode.
        setViewMode(viewMode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads on every resume. After the first result this restarts the loader, so the query
        // runs again each time the fragment comes back to the front.
        loadData();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.getActivity().setTitle(R.string.actionbar_title_Recent);
        // Clears any existing items first, because this fragment supplies the whole menu.
        menu.clear();
        inflater.inflate(R.menu.edit_search_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_search);

        final MenuItem editMenuItem = menu.findItem(R.id.action_edit);

        // The edit item is hidden while the search field is expanded and shown again when it
        // collapses.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                editMenuItem.setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                editMenuItem.setVisible(true);
                return true;
            }
        });

        switchMenuItem = menu.findItem(R.id.action_switch);
        if (viewMode == 2) {
            switchMenuItem.setIcon(R.drawable.btn_menu_switch_list);
        } else {
            switchMenuItem.setIcon(R.drawable.btn_menu_switch_thumbnail);
        }
        searchView = (SearchView) searchMenuItem.getActionView();
        // With no adapter or no rows, the switch, search and edit items are all hidden and the
        // search listeners are not attached. onCursorLoaded invalidates the menu after loads, so
        // these items follow the current row count.
        if (adapter == null || adapter.getCount() <= 0) {
            switchMenuItem.setVisible(false);
            searchMenuItem.setVisible(false);
            editMenuItem.setVisible(false);
        } else {
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
            switchMenuItem.setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_switch:
                AppUtils.trackEvent("User Actions", this.getClass().getSimpleName(), "action_switch", 1);
                toggleViewMode();
                break;
            case R.id.action_edit:
                AppUtils.trackEvent("User Actions", this.getClass().getSimpleName(), "action_edit", 1);
                launchActivity(EditRecentActivity.class);
                break;
            default:
                // Unhandled items go to the base class, and its answer is returned.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
        // Ignores clicks made before a cursor is loaded or after it has been closed.
        if (adapter == null || adapter.getCursor() == null || adapter.getCursor().isClosed()) {
            return;
        }
        log.debug2(getClass().getSimpleName(), "onItemClick " + itemPosition +" "+id);
        Cursor cursor = adapter.getCursor();
        // The cursor is shared with the adapter, so its position is saved here and put back after
        // the row is read.
        final int position = cursor.getPosition();

        // In list mode, or for a full-row thumbnail item, the click position is the cursor row.
        // Other thumbnail cells sit one row further on; for example, grid position 2 reads row 3.
        // onHeaderClick passes in the full-row item with position 0.
        if (view instanceof ThumbnailFullRowGridViewItem || viewMode == 1) {
            cursor.moveToPosition(itemPosition);
        } else {
            cursor.moveToPosition(itemPosition + 1);
        }
        RecentManga manga = RecentManga.fromCursor(cursor);
        String sourceName;
        // Marks the entry as read now, before the viewer opens.
        recordReadTime(manga);
        BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();
        MangaSource source = null;
        // A failed source lookup is only printed. The viewer still opens, with the source name
        // Unknown.
        try {
            source = AccountManager.getSourceService().getSourceById(manga.getSourceId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        sourceName = source != null? source.getSourceName() : "Unknown";
        // Opens the reader at the chapter and page stored for this recent entry.
        activity.startActivityWithExtras(PhotoViewer.class, "reader_info", new PageRequest(sourceName, manga.getChapId(), manga.getMangaId(), manga.getSourceId(), manga.getCurrentPage(), true));
        cursor.moveToPosition(position); //Restore
    }

    @Override
    public void onHeaderClick(AdapterView<?> parent, View view, long id) {
        log.debug2(getClass().getSimpleName(), "onHeaderClick "+view.getClass().getSimpleName() + " "+ id);
        // Only a full-row thumbnail header does anything. It reads cursor row 0 by reusing
        // onItemClick with position 0.
        if (view instanceof ThumbnailFullRowGridViewItem) {
            onItemClick(parent, view, 0, 0);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds a new RecentCursorLoader, which reads the fragment's current query when it runs.
        return new RecentCursorLoader(this);
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor, such as the one returned for a detached fragment, counts as empty. With
        // no query the empty placeholder shows; with a query the not-found placeholder shows.
        if (cursor == null || cursor.getCount() == 0) {
            if (TextUtils.isEmpty(query)) {
                showEmptyPlaceholder();
            } else {
                showNotFoundPlaceholder();
            }
        } else {
            hidePlaceholders();
        }

        if (countListener != null) {
            countListener.onResult(true, cursor != null ? cursor.getCount() : 0);
        }
        // Records that a result has arrived, so later loadData calls restart the loader.
        loaderStarted = true;
        adapter.swapCursor(cursor);
        updateCountText();
        verifyAdapter();
        // onCreateOptionsMenu clears and re-inflates the whole menu, search item included. The
        // menu is therefore rebuilt only while the search field is iconified, not while a query is
        // open.
        if (searchView != null && searchView.isIconified()) {
            getActivity().invalidateOptionsMenu();
        }
        hideLoading();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only an empty placeholder that is already visible is switched to the variant for the new
        // orientation.
        if (emptyPlaceholder.getVisibility() == View.VISIBLE || emptyPlaceholderLandscape.getVisibility() == View.VISIBLE) {
            showEmptyPlaceholder();
        }
    }

    void showEmptyPlaceholder() {
        // Picks the landscape or portrait variant. The not-found placeholder is left as it is.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            emptyPlaceholder.setVisibility(View.GONE);
            emptyPlaceholderLandscape.setVisibility(View.VISIBLE);
        } else {
            emptyPlaceholder.setVisibility(View.VISIBLE);
            emptyPlaceholderLandscape.setVisibility(View.GONE);
        }
    }

    void showNotFoundPlaceholder() {
        emptyPlaceholder.setVisibility(View.GONE);
        emptyPlaceholderLandscape.setVisibility(View.GONE);
        notFoundPlaceholder.setVisibility(View.VISIBLE);
    }

    void hidePlaceholders() {
        emptyPlaceholder.setVisibility(View.GONE);
        emptyPlaceholderLandscape.setVisibility(View.GONE);
        notFoundPlaceholder.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor when the loader's data is reset.
        adapter.changeCursor(null);
    }

    public void onLoadError(Throwable error) {
        // Placeholders and adapter rows keep their previous state. Only the listener and the
        // loading indicator are updated.
        log.debug("RecentMangaCursorFragment", error.getMessage());
        if (countListener != null) {
            countListener.onResult(false, 0);
        }
        hideLoading();
    }

    @Override
    public void loadData() {
        super.loadData();
        // Skips loading when there is no activity, when it is finishing, or when the fragment is
        // being removed.
        if (getActivity() != null && !getActivity().isFinishing() && !this.isRemoving()) {

            // initLoader would hand back an existing loader's earlier result. Once a result has
            // arrived, restartLoader is used so the query runs again with the current text.
            if (!loaderStarted) {
                getLoaderManager().initLoader(0, null, this);
            } else {
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    @Override
    public void queryData(String queryText) {
        super.queryData(queryText);
        // Stored before loadData because the loader reads query when it runs, not when it is
        // created.
        this.query = queryText;
        loadData();
    }

    /**
     * successful is false after a load error, and total is then 0.
     */
    public interface ResultListener {
        void onResult(boolean successful, int total);
    }

    private void updateCountText() {
        Cursor cursor = adapter.getCursor();

        // A missing cursor and a zero count both show the Nothing text. Otherwise the format
        // string receives the row count, for example 5.
        if (cursor == null) {
            countView.setText(getResources().getString(R.string.manga_recent_count_Nothing));
        } else {
            int total = cursor.getCount();

            if (total <= 0) {
                countView.setText(getResources().getString(R.string.manga_recent_count_Nothing));
            } else {
                countView.setText(String.format(getResources().getString(R.string.manga_recent_count_format), total));
            }
        }
    }

    private void verifyAdapter() {
        if (adapter == null) {
        }
    }

    /**
     * Runs MarkReadTask with the clicked entry, which sets the entry's read time to the current
     * time and saves it.
     */
    private void recordReadTime(RecentManga manga) {
        MarkReadTask task = new MarkReadTask(this);
        task.execute(manga);
    }

    /**
     * Holds the fragment only weakly so a pending load does not keep it alive. With the fragment
     * gone or detached, loadCursor returns null, which onCursorLoaded treats as empty.
     */
    static class RecentCursorLoader extends FragmentCursorLoader {

        private WeakReference<MangaRecentFragment> fragmentRef;

        public RecentCursorLoader(MangaRecentFragment fragment) {
            super(fragment.getActivity());
            fragmentRef = new WeakReference<MangaRecentFragment>(fragment);
        }

        @Override
        public Cursor loadCursor() throws Exception {
            MangaRecentFragment frag = fragmentRef.get();
            if (frag != null && frag.getActivity() != null) {
                return DaoProvider.getInstance().getMangaDao().queryRecentManga(frag.query);
            }

            return null;
        }

        @Override
        public void onError(Throwable error) {
            super.onError(error);
            MangaRecentFragment frag = fragmentRef.get();
            // The error reaches the fragment only while it still has an activity.
            if (frag != null && frag.getActivity() != null) {
                frag.onLoadError(error);
            }
        }
    }

    /**
     * Updates the read time of one RecentManga, which markRead takes as its first parameter.
     */
    static class MarkReadTask extends AsyncTaskBase {
        @Override
        public Object doInBackground(Object[] params) throws Exception {
            return markRead(params);
        }

        public MarkReadTask(MangaRecentFragment fragment) {
            super(fragment);
        }

        public Boolean markRead(Object... params) throws Exception {
            RecentManga manga = (RecentManga) params[0];
            // Milliseconds since the epoch. The entry object is changed in place and then saved.
            manga.setReadTime(System.currentTimeMillis());
            manga.save();
            return true;
        }

        @Override
        public void onError(Throwable error) {
            super.onError(error);
            // The fragment may be gone by the time this runs, so the message is logged only while
            // the fragment is still attached.
            MangaRecentFragment frag = (MangaRecentFragment) getFragment();
            if (frag != null && frag.getActivity() != null) {
                frag.log.debug(error.getMessage());
            }
        }
    }

    /**
     * Called after a search submit to move focus from the search field to the grid.
     */
    public void focusGrid() {
        gridView.requestFocus();
    }

    @Override
    public boolean onClose() {
        // Clearing the text with submit set fires onQueryTextChange with empty text, which resets
        // query to null and reloads the full list. Returning true tells SearchView to skip its own
        // close handling.
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            searchView.setQuery(null, true);
        }
        return true;
    }

    @Override
    public void onDetach() {
        // Clears the search text without submitting and collapses the search item, so the field is
        // not left open when the fragment is detached.
        if (searchView != null && !TextUtils.isEmpty(searchView.getQuery())) {
            searchView.setQuery(null, false);
        }

        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }

        super.onDetach();
    }

    /**
     * Hides the keyboard and moves focus to the grid, since filtering already happened on each
     * text change. Returning false leaves SearchView's default submit handling in place.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        focusGrid();

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text becomes null, so a cleared field and having no filter count as the same
        // state.
        if (TextUtils.isEmpty(newText) == true) {
            newText = null;
        }

        // Nothing to do when no filter was set and none is wanted.
        if (this.query == null && newText == null) {
            return true;
        }

        // Queries only on a change. With query "ab", clearing the field gives null and reloads
        // everything. With query null, typing "a" filters by "a". The same text again does
        // nothing.
        if (this.query == null || this.query.equals(newText) == false) {
            queryData(newText);
        }

        return true;
    }
}
