/*
 * Loads the chapter rows through a cursor loader into a ChapterCursorAdapter, which holds the
 * checked state. The selection count, the action button and the check-all box are refreshed from
 * that adapter after every change. The action button passes the checked ids and titles to a
 * background task that checks the manga DAO, then queues them through DownloadManager. Afterwards
 * the task either finishes the activity or shows the limit toast.
 */
package com.synebex.us.fragments;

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
import android.widget.Toast;

import com.synebex.us.R;
import com.synebex.us.controls.MRSectionView;
import com.synebex.us.controls.TristateCheckBox;

import java.util.List;

import unnamed.AsyncTaskBase;
import unnamed.ChapterCursorAdapter;
import unnamed.CrashlyticsLogger;
import unnamed.DaoProvider;
import unnamed.DownloadManager;
import unnamed.FragmentCursorLoader;

/**
 * Lists the manga's chapters that are neither downloaded nor queued, with checkboxes, and queues
 * the checked ones for download, then finishes the activity. The free-download limit
 * (MangaDao.isDownloadMangaAllowed) is checked first; when it refuses, nothing is queued.
 * setMangaId, setSourceId and setMangaName must be called before the first load.
 */
public class DownloadChaptersFragment extends BaseMRDataFragment implements LoaderManager.LoaderCallbacks<Cursor>,
    View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView listView;
    private MRSectionView sectionView;
    private TristateCheckBox checkAll;
    private TextView selectedText;
    private TextView countText;
    private ImageButton actionButton;

    private int mangaId;
    private int sourceId;
    private String mangaName;

    private ChapterCursorAdapter adapter;

    /**
     * Copies mangaId when created, so a later setMangaId takes effect only when restartLoader
     * builds a fresh loader.
     */
    static class ChapterCursorLoader extends FragmentCursorLoader {
        private final int mangaId;

        ChapterCursorLoader(DownloadChaptersFragment fragment) {
            super(fragment.getActivity());
            mangaId = fragment.mangaId;
        }

        @Override
        public Cursor loadCursor() throws Exception {
            return DaoProvider.getInstance().getDownloadDao().queryByMangaId(mangaId);
        }

        @Override
        public void onError(Throwable throwable) {
            // Load errors are only logged, at debug level.
            CrashlyticsLogger.getInstance().debug("DownloadChapterFragment", throwable.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_cursor_fragment, container, false);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        sectionView = (MRSectionView) view.findViewById(R.id.sectionView);
        sectionView.setListView(listView);
        countText = (TextView) view.findViewById(R.id.count);
        selectedText = (TextView) view.findViewById(R.id.selectedText);
        checkAll = (TristateCheckBox) view.findViewById(R.id.checkAll);
        checkAll.setOnClickListener(this);
        actionButton = (ImageButton) view.findViewById(R.id.actionBtn);
        actionButton.setImageResource(android.R.drawable.stat_sys_download_done);
        actionButton.setOnClickListener(this);
        view.findViewById(R.id.bottomBar).setVisibility(View.VISIBLE);

        // Runs before any load, with a null adapter, so the button starts disabled and the
        // selected count shows 0.
        refreshSelection();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so chapters queued or downloaded elsewhere in the meantime drop
        // out of the list.
        loadData();
    }

    @Override
    public void loadData() {
        // The first load creates the loader; later loads restart it, which calls onCreateLoader
        // again with the current mangaId.
        if (adapter == null) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ChapterCursorLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            // The adapter is built once, on the first non-null cursor; later cursors only replace
            // its cursor through swapCursor.
            if (adapter == null) {
                adapter = new ChapterCursorAdapter(getActivity(), R.layout.manga_chapter_item, cursor, 0);
                adapter.setViewMode(1);
                listView.setAdapter(adapter);
                sectionView.setSectionIndexer(adapter);
            } else {
                adapter.swapCursor(cursor);
            }
            // Sections are rebuilt for each new cursor so the section view's index matches the
            // current rows.
            adapter.buildSections();
            sectionView.refreshSections();
        }
        // With a null cursor and no adapter yet, the count shows 0 chapters.
        countText.setText(getString(R.string.download_chapters_edit_count, mangaName, adapter == null ? 0 : adapter.getCount()));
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
        // The row's checkbox and the adapter's checked state are flipped separately; the selection
        // count and the queued ids are read from the adapter.
        adapter.toggleItem(position);
        refreshSelection();
        // 2: partially checked, 0: unchecked
        checkAll.setTristate(adapter.getCheckedCount() > 0 ? 2 : 0);
    }

    @Override
    public void onClick(View v) {
        if (v == actionButton) {
            showProgressDialog(0, R.string.download_chapters_dialog_title);
            // The checked ids and titles are read on the UI thread and passed in this order, which
            // doInBackground relies on; the dialog stays up until onAfterExecute.
            new DownloadChaptersTask(this).execute(adapter.getCheckedIds(), adapter.getCheckedTitles());
        } else if (v == checkAll && adapter != null) {
            // 0: unchecked checks all; 1 (checked) and 2 (partial) uncheck all.
            boolean check = checkAll.getTristate() == 0;
            adapter.setAllChecked(check);
            checkAll.setTristate(check ? 1 : 0);
            adapter.notifyDataSetChanged();
            refreshSelection();
        }
    }

    private void refreshSelection() {
        int checkedCount = adapter == null ? 0 : adapter.getCheckedCount();
        // The action is enabled only when at least one chapter is checked.
        actionButton.setEnabled(checkedCount > 0);
        selectedText.setText(getString(R.string.download_chapters_edit_count_selected, checkedCount));
    }

    public void setMangaId(int manga_id) {
        mangaId = manga_id;
    }

    public void setSourceId(int source_id) {
        sourceId = source_id;
    }

    public void setMangaName(String manga_name) {
        mangaName = manga_name;
    }

    /**
     * Queues the checked chapters (params: ids, titles) unless the free-download limit refuses
     * the manga; the result says whether they were queued.
     */
    static class DownloadChaptersTask extends AsyncTaskBase<DownloadChaptersFragment, Boolean> {
        private final int sourceId;
        private final int mangaId;

        DownloadChaptersTask(DownloadChaptersFragment fragment) {
            super(fragment);
            // Copies the ids at construction, so the task uses the values set when the button was
            // pressed.
            sourceId = fragment.sourceId;
            mangaId = fragment.mangaId;
        }

        @Override
        public Boolean doInBackground(Object... params) throws Exception {
            // When the DAO refuses, nothing is queued, and false makes onPostExecute show the
            // limit toast instead of finishing.
            if (!DaoProvider.getInstance().getMangaDao().isDownloadMangaAllowed(mangaId)) {
                return false;
            }
            DownloadManager.getInstance().enqueueChapters(sourceId, mangaId, (List) params[0], (List<String>) params[1]);
            return true;
        }

        @Override
        public void onPostExecute(Boolean queued) {
            DownloadChaptersFragment fragment = getFragment();
            // The fragment may have been detached while the task ran; then there is no activity to
            // finish or to show a toast on.
            if (fragment == null || fragment.getActivity() == null) return;
            if (queued) {
                fragment.getActivity().finish();
            } else {
                Toast.makeText(fragment.getActivity(), R.string.download_limit_reached, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(Throwable throwable) {
            // Failures are only logged, at warn level.
            CrashlyticsLogger.getInstance().warn("Failed to queue chapters: " + throwable.getMessage());
        }

        @Override
        public void onAfterExecute() {
            // Dismisses the dialog shown by onClick once the task ends.
            DownloadChaptersFragment fragment = getFragment();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.dismissProgressDialog();
            }
        }
    }
}
