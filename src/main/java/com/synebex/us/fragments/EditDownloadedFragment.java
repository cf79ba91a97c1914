/*
 * Loads the downloads through MangaDownloadFragment.DownloadsLoader into a grouped cursor adapter.
 * All selection goes through the package-private hooks isDownloaded, createAdapter, toggleItem,
 * setAllChecked, getCheckedCount and getCheckedIds. The action button passes the checked manga ids
 * and the isDownloaded flag to RemoveDownloadsTask. Its removeDownloads collects the matching task
 * ids for each manga and cancels them in one call.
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

import com.synebex.us.App;
import com.synebex.us.R;
import com.synebex.us.controls.TristateCheckBox;

import java.util.ArrayList;
import java.util.List;

import unnamed.AsyncTaskBase;
import unnamed.DownloadManager;
import unnamed.DownloadStatus;
import unnamed.DownloadedMangaAdapter;
import unnamed.GroupedCursorAdapter;
import unnamed.OrmliteMangaCacheService;

/**
 * Edits the downloaded manga (hosted by edit_downloaded_activity): multi-select with check-all;
 * the action button removes the checked manga's downloaded chapters, rows and page files, then
 * finishes with RESULT_OK. EditDownloadingFragment does the same for the manga being downloaded.
 */
public class EditDownloadedFragment extends BaseMRDataFragment implements LoaderManager.LoaderCallbacks<Cursor>,
    View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView listView;
    private TristateCheckBox checkAll;
    private TextView selectedText;
    private ImageButton actionButton;
    /**
     * Typed as GroupedCursorAdapter, but the hooks cast it to DownloadedMangaAdapter, so
     * createAdapter here must return that type.
     */
    GroupedCursorAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_cursor_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // This screen shows no total, so the count view is hidden.
        view.findViewById(R.id.count).setVisibility(View.GONE);
        selectedText = (TextView) view.findViewById(R.id.selectedText);
        checkAll = (TristateCheckBox) view.findViewById(R.id.checkAll);
        checkAll.setOnClickListener(this);
        actionButton = (ImageButton) view.findViewById(R.id.actionBtn);
        actionButton.setOnClickListener(this);
        view.findViewById(R.id.bottomBar).setVisibility(View.VISIBLE);
        refreshSelection();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void loadData() {
        // The first load creates the loader; later loads restart it for a fresh query.
        if (adapter == null) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /** Whether this screen edits the downloaded manga (true) or the downloading ones. */
    boolean isDownloaded() {
        return true;
    }

    GroupedCursorAdapter createAdapter(Cursor cursor) {
        DownloadedMangaAdapter downloaded = new DownloadedMangaAdapter(getActivity(), cursor);
        downloaded.setSelectionMode(1);
        return downloaded;
    }

    void toggleItem(int position) {
        ((DownloadedMangaAdapter) adapter).toggleItem(position);
    }

    void setAllChecked(boolean checked) {
        ((DownloadedMangaAdapter) adapter).setAllChecked(checked);
    }

    int getCheckedCount() {
        return ((DownloadedMangaAdapter) adapter).getCheckedCount();
    }

    List<Object> getCheckedIds() {
        return ((DownloadedMangaAdapter) adapter).getCheckedIds();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader gets the same isDownloaded flag that onClick later passes to removeDownloads.
        return new MangaDownloadFragment.DownloadsLoader(getActivity(), isDownloaded());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            if (adapter == null) {
                // Built once, on the first non-null cursor; later loads only swap the cursor.
                adapter = createAdapter(cursor);
                listView.setAdapter(adapter);
            } else {
                adapter.swapCursor(cursor);
            }
        }
        refreshSelection();
        hideLoading();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without an open cursor, a position would not map to a row, so the click is ignored.
        if (adapter == null || adapter.getCursor() == null || adapter.getCursor().isClosed()) return;
        ((CheckBox) view.findViewById(R.id.item_check)).toggle();
        toggleItem(position);
        refreshSelection();
        // 2: partially checked, 0: unchecked
        checkAll.setTristate(getCheckedCount() > 0 ? 2 : 0);
    }

    @Override
    public void onClick(View v) {
        if (v == actionButton) {
            showProgressDialog(0, R.string.download_remove_dialog_title);
            // The checked manga ids are read on the UI thread; the dialog stays up until
            // onAfterExecute.
            new RemoveDownloadsTask(this).execute(getCheckedIds(), isDownloaded());
        } else if (v == checkAll && adapter != null) {
            // 0: unchecked checks all; 1 (checked) and 2 (partial) uncheck all.
            boolean check = checkAll.getTristate() == 0;
            setAllChecked(check);
            checkAll.setTristate(check ? 1 : 0);
            adapter.notifyDataSetChanged();
            refreshSelection();
        }
    }

    private void refreshSelection() {
        // Before the first load there is no adapter, and calling getCheckedCount would fail on it,
        // so the count is 0 and the button stays disabled.
        int checkedCount = adapter == null ? 0 : getCheckedCount();
        actionButton.setEnabled(checkedCount > 0);
        selectedText.setText(getString(R.string.download_chapters_edit_count_selected, checkedCount));
    }

    /**
     * Cancels the download tasks of the given manga that are done (downloaded) or not, which
     * removes their rows and page files (a running one stops and deletes its files).
     */
    static void removeDownloads(List<Object> mangaIds, boolean downloaded) throws Exception {
        List<Long> taskIds = new ArrayList<Long>();
        for (Object mangaId : mangaIds) {
            // Each id must be an Integer, or the cast throws; each manga's cursor is closed in
            // finally even if reading fails.
            Cursor cursor = OrmliteMangaCacheService.getInstance(App.getAppContext()).queryDownloadsByManga((Integer) mangaId);
            try {
                while (cursor.moveToNext()) {
                    // Keeps only the rows whose success state equals the flag. Example: one
                    // successful row and one other row; downloaded true takes the first id, false
                    // takes the second.
                    if (DownloadStatus.isSuccess(cursor.getInt(cursor.getColumnIndex("status"))) == downloaded) {
                        taskIds.add(cursor.getLong(cursor.getColumnIndex("id")));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // One cancel call covers all the selected manga; with no matching rows, an empty array is
        // passed.
        DownloadManager.getInstance().cancel(taskIds.toArray(new Long[taskIds.size()]));
    }

    static class RemoveDownloadsTask extends AsyncTaskBase<EditDownloadedFragment, Void> {
        RemoveDownloadsTask(EditDownloadedFragment fragment) {
            super(fragment);
        }

        @Override
        public Void doInBackground(Object... params) throws Exception {
            // The params order matches onClick: checked manga ids, then the flag.
            removeDownloads((List<Object>) params[0], (Boolean) params[1]);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            EditDownloadedFragment fragment = getFragment();
            if (fragment != null && fragment.getActivity() != null) {
                // Finishes with RESULT_OK once the removal has run.
                fragment.getActivity().setResult(Activity.RESULT_OK);
                fragment.getActivity().finish();
            }
        }

        @Override
        public void onError(Throwable throwable) {
            EditDownloadedFragment fragment = getFragment();
            if (fragment != null) {
                fragment.log.error("EditDownloadedFragment", throwable.getMessage());
            }
        }

        @Override
        public void onAfterExecute() {
            EditDownloadedFragment fragment = getFragment();
            if (fragment != null && fragment.getActivity() != null) {
                // Dismisses the dialog shown by onClick once the task ends.
                fragment.dismissProgressDialog();
            }
        }
    }
}
