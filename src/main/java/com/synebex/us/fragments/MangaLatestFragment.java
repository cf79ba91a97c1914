/*
 * Shows the latest updates of one manga source in a sticky-header grid that switches between a
 * one-column list and a thumbnail grid, with a search box and a slide-in filter panel. loadData
 * starts a LatestLoader with the cached sources and source; the task fills any missing one from
 * the source manager, loads a cursor in the background, copies the resolved values back in
 * onSyncDone and hands the cursor to onCursorLoaded, which swaps it into the adapter. An empty
 * result with no query instead calls refresh, which runs a SourceChangeLoader that fetches updates
 * from the server before loading again, one at a time under the refreshing flag. Search text is
 * applied through QueryHandler after a 200 ms delay. Closing the filter saves the source, status
 * and sort order and reloads.
 */
package com.synebex.us.fragments;

import android.content.Context;
import android.database.Cursor;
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
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.synebex.us.App;
import com.synebex.us.R;
import com.synebex.us.screens.BaseMRFragmentActivity;
import com.synebex.us.screens.BaseMRSlidingActivity;
import com.synebex.us.screens.MangaInfoActivity;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AccountManager;
import unnamed.LatestUpdateAdapter;
import unnamed.FilterPrefs;
import unnamed.AsyncTaskBase;
import unnamed.AppSettings;
import unnamed.AppUtils;

public class MangaLatestFragment extends BaseMRDataFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener,
        MangaFilterFragment.FilterCloseListener {

    /**
     * Null until the first LatestLoader resolves it in onSyncDone, which only fills it while it is
     * still null; handed to the filter panel when that panel is first created.
     */
    private List<MangaSource> sources;              // cached sources
    /**
     * Source whose list is shown. It is set by each LatestLoader in onSyncDone and by hideFilter,
     * and read by both loaders. updateCountText does nothing while it is null.
     */
    private MangaSource source;                     // cached source
    /**
     * True after onActivityCreated and after the filter selects a different source; cleared in
     * onCursorLoaded. While true, loadData shows the loading indicator and onLoadError empties the
     * list.
     */
    private boolean needsReload;                    // needs to be reloaded

    /**
     * 1 is the list layout and 2 is the thumbnail grid, stored per fragment class name.
     * setViewMode leaves the layout untouched for any other value, and toggleViewMode turns any
     * value other than 2 into 2.
     */
    private int viewMode = AppSettings.getFragmentViewMode(getClass().getSimpleName());
    private MenuItem switchMenuItem;
    private StickyGridHeadersGridView gridView;

    private TextView countView;

    private LatestUpdateAdapter adapter;

    MangaFilterFragment filterFragment;

    MenuItem searchMenuItem;
    SearchView searchView;
    /**
     * Applies the search text 200 ms after it changes; see onQueryTextChange.
     */
    QueryHandler queryHandler = new QueryHandler(this);
    private String query;

    /**
     * Set by refresh and cleared when a SourceChangeLoader ends, so refresh calls made meanwhile
     * return at once.
     */
    private AtomicBoolean refreshing = new AtomicBoolean(false);

    /**
     * Needs gridView, so it only runs from onCreateView onward. The adapter and the menu item may
     * not exist yet on that first call, which is why both are checked for null.
     */
    private void setViewMode(int viewMode) {
        this.viewMode = viewMode;

        if (adapter != null)
            adapter.setViewMode(viewMode);

        switch (this.viewMode) {

            // For list view mode
            case 1:
                // One full-width column with no spacing or padding gives a plain list.
                gridView.setColumnWidth(GridView.AUTO_FIT);
                gridView.setNumColumns(1);
                gridView.setVerticalSpacing(0);
                gridView.setPadding(0, 0, 0, 0);

                // Update menu icon
                if (switchMenuItem != null)
                    switchMenuItem.setIcon(R.drawable.btn_menu_switch_thumbnail);

                // Reported every time a mode is applied, including the restore in onCreateView,
                // not only on a user switch.
                AppUtils.trackEvent("View Mode", getClass().getSimpleName(), "List", 1);
                break;

            // For grid view mode
            case 2:
                // Columns of a fixed dimen width, as many as fit across the view.
                gridView.setColumnWidth(App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_column_width));
                gridView.setNumColumns(GridView.AUTO_FIT);
                gridView.setVerticalSpacing(App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_row_spacing));
                gridView.setPadding(App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_padding_left),
                        0,
                        App.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_padding_right),
                        0);

                // Update menu icon
                if (switchMenuItem != null)
                    switchMenuItem.setIcon(R.drawable.btn_menu_switch_list);

                AppUtils.trackEvent("View Mode", getClass().getSimpleName(), "Thumbnail", 1);
                break;
        }
    }

    /**
     * Flips between the two modes and saves the choice under the class name, so the next instance
     * starts in it.
     */
    private void toggleViewMode() {
        if (viewMode == 2)
            setViewMode(1);
        else
            setViewMode(2);

        // Set view mode config
        AppSettings.setFragmentViewMode(getClass().getSimpleName(), viewMode);

        // Setting the same adapter again makes the grid rebuild its item views for the new mode,
        // and dropping the drawing cache stops the old rendering from showing.
        gridView.destroyDrawingCache();
        gridView.setAdapter(adapter);
    }

    public static MangaLatestFragment newInstance() {
        return new MangaLatestFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_cursor_grid_fragment, container, false);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);

        gridView = (StickyGridHeadersGridView) view.findViewById(R.id.gridView);
        gridView.setOnItemClickListener(this);

        countView = (TextView) view.findViewById(R.id.count);
        // The count line starts hidden; its click handler does nothing in any state.
        countView.setVisibility(View.GONE);
        countView.setOnClickListener(this);

        // Applies the saved mode to the grid now. The adapter does not exist yet and gets the mode
        // in onActivityCreated.
        setViewMode(viewMode);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts without a cursor; the first one arrives through onCursorLoaded.
        adapter = new LatestUpdateAdapter(getActivity(), R.layout.latest_update_item,
                R.layout.header_row_item, null, 0);
        adapter.setViewMode(viewMode);

        gridView.setAdapter(adapter);

        // Makes the first loadData show the loading indicator.
        needsReload = true;
    }

    @Override
    public void onDestroyView() {
        BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();

        // Remove filter fragment
        if (filterFragment != null && !activity.isFinishing()) {
            try {
                FragmentTransaction transaction = activity.getSupportFragmentManager()
                        .beginTransaction();
                transaction.remove(filterFragment);
                transaction.commit();
            } catch (IllegalStateException e) {
                log.debug("MangaLatestFragment", "Removing filter dialog failed: " + e.getMessage());
            }
        }

        // Restores the touch mode that showFilter changed to 2.
        if (activity instanceof BaseMRSlidingActivity) {
            ((BaseMRSlidingActivity) activity).setTouchModeAbove(1);
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            // Detaches the last cursor from the adapter when the fragment is destroyed.
            adapter.changeCursor(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.getActivity().setTitle(R.string.actionbar_title_Catalog_Latest_Updates);

        // Clears items already in the menu before inflating this fragment's own.
        menu.clear();
        inflater.inflate(R.menu.all_mangas_menu, menu);

        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        // Menu item switch
        switchMenuItem = menu.findItem(R.id.action_switch);
        // The icon shows the mode a tap switches to: the list icon while the grid is shown, and
        // the reverse.
        if (viewMode == 2)
            switchMenuItem.setIcon(R.drawable.btn_menu_switch_list);
        else
            switchMenuItem.setIcon(R.drawable.btn_menu_switch_thumbnail);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter:
                AppUtils.trackEvent("User Actions", getClass().getSimpleName(), "action_filter", 1);
                showFilter();
                return true;

            case R.id.action_refresh:
                AppUtils.trackEvent("User Actions", getClass().getSimpleName(), "action_refresh", 1);
                refresh(true);
                return true;

            case R.id.action_switch:
                AppUtils.trackEvent("User Actions", getClass().getSimpleName(), "action_switch", 1);
                toggleViewMode();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        // Back closes an open filter panel and is consumed; otherwise the base class decides.
        if (filterFragment != null && filterFragment.isVisible()) {
            hideFilter();
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    public void onFilterClosed() {
        hideFilter();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null && adapter.getCursor() != null && !adapter.getCursor().isClosed()) {
            // Get manga id
            Cursor cursor = adapter.getCursor();
            // The adapter's cursor is shared with the grid, so its position is saved and restored
            // around the lookup. For example, a tap at position 3 moves to row 3, reads _id and
            // source_id, opens the manga's chapters tab and moves back.
            int currentPosition = cursor.getPosition();
            cursor.moveToPosition(position);
            ((BaseMRFragmentActivity) getActivity()).startActivityWithExtras(MangaInfoActivity.class,
                    "manga_id", cursor.getInt(cursor.getColumnIndex("_id")),
                    "source_id", cursor.getInt(cursor.getColumnIndex("source_id")),
                    "current_tab", "chapters");
            cursor.moveToPosition(currentPosition);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == countView && gridView != null && adapter != null && adapter.getCount() > 0) {
        }
    }

    /**
     * Receives the cursor from either loader. refreshNeeded comes from the result's reload flag,
     * and SourceChangeLoader always passes false, so its result never starts another refresh from
     * here.
     */
    public void onCursorLoaded(Cursor cursor, boolean refreshNeeded) {
        adapter.changeCursor(cursor);
        // Runs after the swap so the count is read from the new cursor.
        updateCountText();

        // Update number of latest update here
        if (cursor != null)
            AppSettings.setNumberOfLatestUpdates(cursor.getCount());

        // From here on a later load runs without the indicator, and a failed load keeps the
        // current list.
        needsReload = false;
        this.loading = true;
        hideLoading();

        // Refresh when requested and no query is set
        if (refreshNeeded && TextUtils.isEmpty(query))
            refresh(true);
    }

    /**
     * Shows a toast and keeps the list, unless a reload was pending (first load or a new source),
     * in which case the list is emptied.
     */
    public void onLoadError(Throwable e) {
        log.info("MangaLatestFragment", e.getMessage());
        showToast(getString(R.string.latest_update_failed), Toast.LENGTH_SHORT);
        updateCountText();
        if (needsReload)
            adapter.changeCursor(null);
        hideLoading();
    }

    @Override
    public void loadData() {
        super.loadData();

        // Returns quietly once the activity is finishing or the fragment is being removed.
        if (getActivity() == null || getActivity().isFinishing() || isRemoving())
            return;

        // Without a pending reload the list stays visible while new data loads.
        if (needsReload) {
            setLoading(true);
        }

        // Passes the cached sources and source. Either one may be null, and then it is filled from
        // the source manager in doInBackground.
        new LatestLoader(this).execute(sources, source);
    }

    @Override
    public void queryData(String text) {
        super.queryData(text);

        // Stored before loading because both loaders read fragment.query when they build their
        // query.
        this.query = text;
        loadData();
    }

    /**
     * showDialog only controls the progress dialog; hideLoading dismisses it again when the load
     * ends.
     */
    public void refresh(boolean showDialog) {
        // Only one SourceChangeLoader runs at a time. The flag is cleared in that loader's
        // onPostExecute and onError.
        if (getActivity() == null || getActivity().isFinishing() || refreshing.get())
            return;

        // Set before the task starts, so a second refresh made meanwhile returns early.
        refreshing.set(true);
        if (showDialog)
            showProgressDialog(R.string.actionbar_title_Catalog_Latest_Updates, R.string.manga_list_dialog_Loading_Latest_Updates, false);
        new SourceChangeLoader(this).execute(source);
    }

    /**
     * The panel is built once, with the current source, sources and saved status and sort order,
     * and is only shown again on later calls. Touch mode 2 is set while it is open.
     */
    void showFilter() {
        BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();

        if (filterFragment == null) {
            filterFragment = MangaFilterFragment.newInstance(1);
            filterFragment.setSelectedSource(source);
            filterFragment.setSources(sources);
            filterFragment.setStatus(FilterPrefs.getStatus());
            filterFragment.setSortOrder(FilterPrefs.getSortOrder());
            filterFragment.setCloseListener(this);
            activity.addFragment(filterFragment, R.anim.slide_in_top, 0, false);
        } else {
            activity.showFragment(filterFragment, R.anim.slide_in_top, 0);
        }

        if (activity instanceof BaseMRSlidingActivity) {
            ((BaseMRSlidingActivity) activity).setTouchModeAbove(2);
        }
    }

    /**
     * Only a non-null selected source saves anything and reloads; if none is selected, the panel
     * just hides and the touch mode stays at 2.
     */
    void hideFilter() {
        // Hide filter
        BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();
        activity.hideFragment(filterFragment, 0, R.anim.slide_out_top);

        // Save state
        MangaSource selectedSource = filterFragment.getSelectedSource();
        if (selectedSource != null) {
            // True when no source is set yet or the ids differ. For example, ids 5 then 7 cause a
            // reload with the indicator, save 7 and clear the chosen categories; 5 then 5 only
            // saves status and sort order and reloads without the indicator.
            if (source == null || source != null && source.getId() != selectedSource.getId()) {
                needsReload = true;
                AppSettings.setMangaSource(selectedSource.getId());
                FilterPrefs.setSelectedCategories(null);
            }
            source = selectedSource;
            FilterPrefs.setStatus(filterFragment.getStatus());
            FilterPrefs.setSortOrder(filterFragment.getSortOrder());

            loadData();

            if (activity instanceof BaseMRSlidingActivity)
                ((BaseMRSlidingActivity) activity).setTouchModeAbove(1);
        }
    }

    /**
     * Takes focus away from the search box after a submit.
     */
    public void focusGrid() {
        gridView.requestFocus();
    }

    /**
     * With an open cursor, shows the source name with the row count, in a plural found-form while
     * a query is set; without one it shows only the name.
     */
    private void updateCountText() {
        if (source == null)
            return;

        if (adapter != null && adapter.getCursor() != null && !adapter.getCursor().isClosed()) {
            int count = adapter.getCount();
            if (TextUtils.isEmpty(query))
                countView.setText(String.format(getString(R.string.latest_update_list_count_format), source.getSourceName(), count));
            else {
                countView.setText(getResources().getQuantityString(R.plurals.latest_found_format, count, source.getSourceName(), count));
            }
        } else {
            countView.setText(source.getSourceName());
        }
    }

    @Override
    public boolean onClose() {
        // Setting an empty query with submit on fires onQueryTextChange, so the list reloads
        // without a filter. Returning true stops SearchView from its default clear-and-collapse
        // handling.
        if (!TextUtils.isEmpty(searchView.getQuery()))
            searchView.setQuery(null, true);
        return true;
    }

    @Override
    public void onDetach() {
        // Clears the text without submitting, so leaving the screen starts no new load.
        if (searchView != null && !TextUtils.isEmpty(searchView.getQuery()))
            searchView.setQuery(null, false);
        if (searchMenuItem != null)
            searchMenuItem.collapseActionView();
        super.onDetach();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query is already applied by onQueryTextChange; submit only hides the keyboard and
        // moves focus to the grid.
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        focusGrid();

        // Returning false leaves SearchView's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        String query = newText;
        // Empty text counts as no query, so clearing the box matches a query of null.
        if (TextUtils.isEmpty(newText))
            query = null;

        // Compares against the last applied query; null to null or equal text posts nothing.
        if ((this.query == null && query != null) || (this.query != null && !this.query.equals(query))) {
            // Each change posts a new message. For "a" at 0 ms and "ab" at 100 ms, messages are
            // due at 200 and 300 ms; the first one runs, removes the second and applies "ab".
            queryHandler.sendEmptyMessageDelayed(0, 200);
        }

        return true;
    }

    /**
     * Holds the fragment through a weak reference, so a queued message does not keep it reachable;
     * a cleared reference just skips the message.
     */
    static class QueryHandler extends Handler {
        WeakReference<MangaLatestFragment> fragmentRef;

        public QueryHandler(MangaLatestFragment fragment) {
            this.fragmentRef = new WeakReference<MangaLatestFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Drops later queued messages, since this run already reads the newest text.
                    removeMessages(0);
                    MangaLatestFragment fragment = null;
                    if (fragmentRef != null)
                        fragment = fragmentRef.get();

                    if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                        // Reads the current box text instead of anything in the message, so the
                        // latest typing is applied.
                        String text = fragment.searchView.getQuery().toString();
                        if (TextUtils.isEmpty(text))
                            text = null;

                        fragment.queryData(text);
                    }

                    break;
            }
        }
    }

    /**
     * The public fields carry the sources and source resolved in doInBackground over to
     * onSyncDone.
     */
    static class LatestLoader extends AsyncTaskBase<MangaLatestFragment, CursorResult> {
        public List<MangaSource> sources;
        public MangaSource source;

        public LatestLoader(MangaLatestFragment fragment) {
            super(fragment);
        }

        @Override
        public CursorResult doInBackground(Object... params) throws Exception {
            // Inputs
            sources = (List<MangaSource>) params[0];
            source = (MangaSource) params[1];
            // Uses the source manager only for values the fragment has not cached yet.
            if (sources == null) {
                sources = AccountManager.getSourceManager().getSources();
            }
            if (source == null) {
                source = AccountManager.getSourceManager().getCurrentSource();
            }

            MangaLatestFragment fragment = getFragment();
            // Returns no result once the fragment or its activity is gone.
            if (fragment == null || fragment.getActivity() == null)
                return null;

            // Loading
            fragment.log.info("MangaLatestFragment", "source = " + source.getSourceName());
            fragment.log.info("MangaLatestFragment", "country = " + AccountManager.getCountry());
            fragment.log.info("MangaLatestFragment", "status = " + FilterPrefs.getStatus());
            fragment.log.info("MangaLatestFragment", "sort = " + FilterPrefs.getSortOrder());
            fragment.log.info("MangaLatestFragment", "query = " + fragment.query);

            // Filters by the saved status and sort order and by the query read from the fragment
            // when the task runs.
            return AccountManager.getDataSource().loadLatest(
                    source.getId(),
                    AccountManager.getCountry(),
                    false,
                    FilterPrefs.getStatus(),
                    FilterPrefs.getSortOrder(),
                    fragment.query);
        }

        /**
         * Keeps an existing sources list, but always replaces the source with the one this load
         * used.
         */
        @Override
        public void onSyncDone() {
            super.onSyncDone();

            MangaLatestFragment fragment = getFragment();
            if (fragment == null || fragment.getActivity() == null)
                return;

            if (fragment.sources == null)
                fragment.sources = this.sources;
            fragment.source = this.source;
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);

            MangaLatestFragment fragment = getFragment();
            if (fragment == null || fragment.getActivity() == null)
                return;

            fragment.onLoadError(e);
        }

        @Override
        public void onPostExecute(CursorResult result) {
            super.onPostExecute(result);

            MangaLatestFragment fragment = getFragment();
            if (fragment == null || fragment.getActivity() == null) {
                // The screen has gone, so no adapter takes the cursor.
                if (result != null)
                    result.cursor.close();
                return;
            }

            // If the return size is 0, always do the loading, whose cursor replaces this empty one
            if (result.cursor.getCount() <= 0 && TextUtils.isEmpty(fragment.query)) {
                // This cursor never reaches the adapter, so it is closed here. With a query set,
                // an empty cursor goes to onCursorLoaded and shows zero matches instead.
                result.cursor.close();
                fragment.refresh(true);
            } else
                fragment.onCursorLoaded(result.cursor, result.reload);
        }
    }

    /**
     * Fetches the source's updates from the server, then loads the latest list the same way
     * LatestLoader does. The fetch uses the source passed to execute, while the load and the log
     * read fragment.source.
     */
    static class SourceChangeLoader extends AsyncTaskBase<MangaLatestFragment, CursorResult> {
        public SourceChangeLoader(MangaLatestFragment fragment) {
            super(fragment);
        }

        @Override
        public CursorResult doInBackground(Object... params) throws Exception {
            MangaSource source = (MangaSource) params[0];

            MangaLatestFragment fragment = getFragment();
            if (fragment == null || fragment.getActivity() == null)
                return null;

            fragment.log.info("MangaLatestFragment", "source = " + fragment.source.getSourceName());
            fragment.log.info("MangaLatestFragment", "country = " + AccountManager.getCountry());
            fragment.log.info("MangaLatestFragment", "status = " + FilterPrefs.getStatus());
            fragment.log.info("MangaLatestFragment", "sort = " + FilterPrefs.getSortOrder());
            fragment.log.info("MangaLatestFragment", "query = " + fragment.query);

            // The source's updates are fetched from the server before its latest list is loaded.
            AccountManager.getDataSource().fetchUpdates(source.getId(), AccountManager.getCountry());

            return AccountManager.getDataSource().loadLatest(
                    fragment.source.getId(),
                    AccountManager.getCountry(),
                    false,
                    FilterPrefs.getStatus(),
                    FilterPrefs.getSortOrder(),
                    fragment.query);
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);

            MangaLatestFragment fragment = getFragment();
            if (fragment == null || fragment.getActivity() == null)
                return;

            // Closes the dialog, reports the error and clears the flag so refresh can run again.
            fragment.dismissProgressDialog();
            fragment.onLoadError(e);
            fragment.refreshing.set(false);
        }

        @Override
        public void onPostExecute(CursorResult result) {
            super.onPostExecute(result);

            MangaLatestFragment fragment = getFragment();
            if (fragment == null || fragment.getActivity() == null) {
                // The screen has gone, so no adapter takes the cursor.
                if (result != null)
                    result.cursor.close();
                return;
            }

            fragment.dismissProgressDialog();
            // Passes false so this result is shown as it is, even when empty, and no further
            // refresh follows.
            fragment.onCursorLoaded(result.cursor, false);
            fragment.refreshing.set(false);
        }
    }

    /**
     * Pairs a loaded cursor with the flag that decides whether onCursorLoaded refreshes
     * afterwards. If the cursor is not handed to the adapter, its receiver closes it.
     */
    public static class CursorResult {
        /**
         * Forwarded to onCursorLoaded as refreshNeeded.
         */
        public boolean reload;
        public Cursor cursor;

        public CursorResult(Cursor cursor, boolean reload) {
            this.cursor = cursor;
            this.reload = reload;
        }
    }

    @Override
    public void hideLoading() {
        // Any hidden loading state also dismisses a refresh dialog that may still be open.
        dismissProgressDialog();
        super.hideLoading();
    }
}
