/*
 * Runs two cursor loaders side by side, one for downloaded manga and one for downloading manga,
 * and shows whichever one the radio tabs pick in a single list. Each result goes to its own
 * grouped adapter. showList then attaches the current tab's adapter, writes both counts into the
 * tab labels and refreshes the menu, so Edit shows only when the current tab has rows. Both lists
 * load on every resume. While the fragment is resumed, a local broadcast receiver reloads them
 * whenever a task-level status arrives. A tap opens either the progress screen or the info screen.
 */
package com.synebex.us.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.synebex.us.R;
import com.synebex.us.screens.DownloadProgressActivity;
import com.synebex.us.screens.EditDownloadedActivity;
import com.synebex.us.screens.EditDownloadingActivity;
import com.synebex.us.screens.MangaInfoActivity;
import com.zalsavel.mangarock.android.lib.downloads.DownloadReceiver;

import unnamed.DaoProvider;
import unnamed.DownloadedMangaAdapter;
import unnamed.DownloadingMangaAdapter;
import unnamed.FragmentCursorLoader;
import unnamed.GroupedCursorAdapter;

/**
 * The main screen's Downloads section: the downloaded manga (grouped by source) and the manga
 * being downloaded or queued, one list at a time under two tabs. They load on each resume; a task
 * that ends reloads them.
 */
public class MangaDownloadFragment extends BaseMRDataFragment implements LoaderManager.LoaderCallbacks<Cursor>,
    AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    private ListView listView;
    private RadioButton downloadedTab;
    private RadioButton downloadingTab;
    private DownloadedMangaAdapter downloadedAdapter;
    private DownloadingMangaAdapter downloadingAdapter;
    /**
     * False shows the downloaded list; onCheckedChanged sets this flag from the tab that is
     * checked.
     */
    private boolean showDownloading;

    /**
     * Registered only between onResume and onPause, so it triggers loadData only while the
     * fragment is resumed.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Task-level reports have no page (request 0); 192 only counts pages.
            if (intent.getLongExtra("request_id", 0) == 0 && intent.getIntExtra("status", 192) != 192) {
                // Example: a report with request_id 0 and status 200 reloads both lists, while one
                // with request_id 7, or one with status 192, is ignored.
                loadData();
            }
        }
    };

    /**
     * Loads the downloaded manga (MangaDao.queryByName) or the downloading ones (queryFavorites).
     */
    static class DownloadsLoader extends FragmentCursorLoader {
        /**
         * True for loader 0 only, because onCreateLoader derives it from the loader id.
         */
        private final boolean downloaded;

        DownloadsLoader(Context context, boolean downloaded) {
            super(context);
            this.downloaded = downloaded;
        }

        @Override
        public Cursor loadCursor() throws Exception {
            return downloaded ? DaoProvider.getInstance().getMangaDao().queryByName(null)
                : DaoProvider.getInstance().getMangaDao().queryFavorites();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.manga_download_fragment, container, false);
        // Without this call the fragment's onCreateOptionsMenu would not run.
        setHasOptionsMenu(true);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // The placeholder shows whenever the attached adapter is empty or null, for example before
        // the first load of a tab.
        listView.setEmptyView(view.findViewById(R.id.empty_placeholder));
        downloadedTab = (RadioButton) view.findViewById(R.id.tab_downloaded);
        downloadingTab = (RadioButton) view.findViewById(R.id.tab_downloading);
        ((RadioGroup) view.findViewById(R.id.tabs)).setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered before loading, so a task that ends while the load is running
        // still triggers another reload.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
            new IntentFilter(DownloadReceiver.ACTION_REQUEST_STATUS));
        loadData();
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, so no broadcast reaches a paused fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void loadData() {
        super.loadData();
        // A detached or departing fragment skips loading; onCreateLoader also needs getActivity to
        // be non-null.
        if (getActivity() == null || isRemoving()) return;

        // Loader 0 reads the downloaded manga, loader 1 the downloading ones.
        for (int id = 0; id < 2; id++) {
            // On first use initLoader creates the loader through onCreateLoader. After that
            // restartLoader forces a fresh query, because initLoader would only hand back the
            // cached cursor.
            if (getLoaderManager().getLoader(id) == null) {
                getLoaderManager().initLoader(id, null, this);
            } else {
                getLoaderManager().restartLoader(id, null, this);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader id 0 gives downloaded = true and id 1 gives false.
        return new DownloadsLoader(getActivity(), id == 0);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A failed load delivers null and keeps the previous rows.
        if (cursor != null) {
            // The loader id decides which adapter receives the cursor; each adapter is created on
            // its first cursor.
            if (loader.getId() == 0) {
                if (downloadedAdapter == null) {
                    downloadedAdapter = new DownloadedMangaAdapter(getActivity(), cursor);
                } else {
                    downloadedAdapter.swapCursor(cursor);
                }
            } else if (downloadingAdapter == null) {
                downloadingAdapter = new DownloadingMangaAdapter(getActivity(), cursor);
            } else {
                downloadingAdapter.swapCursor(cursor);
            }
        }
        // Runs even for a null cursor, so the labels and menu still update and the loading view is
        // hidden.
        showList();
        hideLoading();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Lets go of the cursor the loader is about to close and keeps the adapter so the next
        // result can be swapped in.
        GroupedCursorAdapter adapter = loader.getId() == 0 ? downloadedAdapter : downloadingAdapter;
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other checked id, including the downloaded tab, selects the downloaded list.
        showDownloading = checkedId == R.id.tab_downloading;
        showList();
    }

    /**
     * Shows the current tab's list and the counts of both.
     */
    private void showList() {
        GroupedCursorAdapter adapter = showDownloading ? downloadingAdapter : downloadedAdapter;
        // Setting the same adapter again is skipped, because setAdapter resets the list's scroll
        // position.
        if (listView.getAdapter() != adapter) {
            // This can be null before that tab's first load; the list then shows its empty view.
            listView.setAdapter(adapter);
        }
        downloadedTab.setText(getString(R.string.downloads_tab_downloaded, count(downloadedAdapter)));
        downloadingTab.setText(getString(R.string.downloads_tab_downloading, count(downloadingAdapter)));
        // Makes onCreateOptionsMenu run again, so the Edit item follows the current tab's count.
        getActivity().invalidateOptionsMenu();
    }

    private static int count(GroupedCursorAdapter adapter) {
        // A missing adapter or a reset cursor counts as 0, for example before loader 1 has
        // delivered anything.
        return adapter == null || adapter.getCursor() == null ? 0 : adapter.getCursorCount();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().setTitle(R.string.sidemenu_section_My_Manga__Downloads);

        // The menu is cleared first so its items don't pile up each time it is invalidated.
        menu.clear();
        inflater.inflate(R.menu.edit_search_menu, menu);
        menu.findItem(R.id.action_search).setVisible(false);
        // Editing needs something to edit in the current tab.
        menu.findItem(R.id.action_edit).setVisible(count(showDownloading ? downloadingAdapter : downloadedAdapter) > 0);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            // The edit screen matches the current tab. The item is only visible while that tab's
            // count is above 0.
            launchActivity(showDownloading ? EditDownloadingActivity.class : EditDownloadedActivity.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupedCursorAdapter adapter = (GroupedCursorAdapter) listView.getAdapter();
        Cursor cursor = adapter.getCursor();
        // After a reset the cursor is gone or closed, so the tap is ignored.
        if (cursor == null || cursor.isClosed()) return;

        // List positions count the group headers, so map to the cursor row first.
        cursor.moveToPosition(adapter.toCursorPosition(position));
        // Columns are read by name, so the downloading query must supply name and the downloaded
        // query must supply source_id.
        int mangaId = cursor.getInt(cursor.getColumnIndex("_id"));
        if (showDownloading) {
            launchActivity(DownloadProgressActivity.class, "manga_id", mangaId, "manga_name",
                cursor.getString(cursor.getColumnIndex("name")));
        } else {
            // Opens the info screen on its chapters tab, with downloaded_mode set to 1.
            launchActivity(MangaInfoActivity.class, "manga_id", mangaId, "source_id",
                cursor.getInt(cursor.getColumnIndex("source_id")), "current_tab", "chapters", "downloaded_mode", 1);
        }
    }
}
