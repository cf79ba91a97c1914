/*
 * Shows one manga's chapters in a checkable list and deletes the checked ones. onResume calls
 * loadData, which starts or restarts loader 0. ChapterCursorLoader queries that manga's chapters
 * off the main thread, and onLoadFinished passes the cursor to bindCursor, which creates the
 * adapter once and swaps cursors after that. Row clicks and the tristate check-all box change the
 * adapter's checked set, and refreshSelection keeps the action button and the selected count in
 * step. The action button runs DeleteChaptersTask under a progress dialog, and on success the task
 * finishes the activity.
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

import com.synebex.us.R;
import com.synebex.us.controls.MRSectionView;
import com.synebex.us.controls.TristateCheckBox;
import com.synebex.us.screens.BaseMRFragmentActivity;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.AccountManager;
import unnamed.AsyncTaskBase;
import unnamed.ChapterCursorAdapter;
import unnamed.DaoProvider;
import unnamed.FragmentCursorLoader;
import unnamed.CrashlyticsLogger;

public class DeleteChaptersFragment extends BaseMRDataFragment implements LoaderManager.LoaderCallbacks,
    View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView listView;
    private MRSectionView sectionView;

    private TristateCheckBox checkAll;
    private TextView selectedText;
    private TextView countText;
    private ImageButton actionButton;

    private View bottomBar;

    /**
     * The loader reads this, so setMangaId has to run before the first load.
     */
    private int mangaId;
    private int sortMode;
    private String mangaName;
    /**
     * Chooses between creating and swapping the adapter in bindCursor, and between initLoader and
     * restartLoader in loadData.
     */
    private boolean adapterCreated;

    private ChapterCursorAdapter adapter;

    /**
     * Holds the fragment weakly so a running query does not keep it alive. When the fragment or
     * its activity is gone, the loader yields a null cursor instead.
     */
    static class ChapterCursorLoader extends FragmentCursorLoader {
        private WeakReference<DeleteChaptersFragment> fragmentRef;

        public ChapterCursorLoader(DeleteChaptersFragment fragment) {
            super(fragment.getActivity());

            fragmentRef = new WeakReference<DeleteChaptersFragment>(fragment);
        }

        @Override
        public Cursor loadCursor() throws Exception {
            DeleteChaptersFragment fragment = fragmentRef.get();

            if (fragment != null && fragment.getActivity() != null) {
                return DaoProvider.getInstance().getChapterDao().getChapters(fragment.mangaId, true, false);
            }

            return null;
        }

        @Override
        public void onError(Throwable throwable) {
            super.onError(throwable);

            DeleteChaptersFragment fragment = fragmentRef.get();

            // Errors are passed on only while the fragment is attached.
            if (fragment != null && fragment.getActivity() != null) {
                fragment.showError(throwable);
            }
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
        actionButton.setOnClickListener(this);

        bottomBar = view.findViewById(R.id.bottomBar);
        bottomBar.setVisibility(View.VISIBLE);

        // The adapter is still null here, so the count is 0 and the action button starts disabled.
        refreshSelection();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume this starts loader 0; on later resumes it restarts it and the list
        // reloads.
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores clicks before data is bound or after the cursor is closed.
        if (adapter == null || adapter.getCursor() == null || adapter.getCursor().isClosed()) {
            return;
        }

        Cursor cursor = adapter.getCursor();
        // Saves the cursor position and restores it below, so moving to the clicked row leaves the
        // adapter's cursor where it was.
        int cursorPosition = cursor.getPosition();
        cursor.moveToPosition(position);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_check);
        // The visible checkbox is toggled directly so the row updates without a full redraw, and
        // the adapter keeps the matching state.
        checkBox.toggle();
        adapter.toggleItem(position);
        refreshSelection();

        // 2: partially checked, 0: unchecked
        if (adapter.getCheckedCount() > 0) {
            // Any checked row gives the partial state, even when every row is checked by hand.
            checkAll.setTristate(2);
        } else {
            checkAll.setTristate(0);
        }

        cursor.moveToPosition(cursorPosition);
    }

    @Override
    public void onClick(View v) {
        if (v == actionButton) {
            // Enabled only when refreshSelection found checked rows, so the adapter is not null
            // here.
            showProgressDialog(0, R.string.delete_chapters_dialog_title);
            DeleteChaptersTask deleteTask = new DeleteChaptersTask(this);
            // Passes ids and titles; the task reads only the ids.
            deleteTask.execute(adapter.getCheckedIds(), adapter.getCheckedTitles());
        } else if (v == checkAll && adapter != null) {
            // 0: unchecked, 1: checked, 2: partially checked
            switch (checkAll.getTristate()) {
            case 0:
                adapter.setAllChecked(true);
                checkAll.setTristate(1);
                break;
            case 1:
                adapter.setAllChecked(false);
                checkAll.setTristate(0);
                break;
            case 2:
                // A partial selection is cleared, not completed: one click from state 2 leaves
                // nothing checked.
                adapter.setAllChecked(false);
                checkAll.setTristate(0);
                break;
            }
            // Redraws the rows so their checkboxes match the new all-checked or all-clear state.
            adapter.notifyDataSetChanged();
            refreshSelection();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ChapterCursorLoader(this);
    }

    public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
        if (!adapterCreated) {
            // View mode 1 is set once, when the adapter is first created.
            adapter = new ChapterCursorAdapter(getActivity(), R.layout.manga_chapter_item, cursor, 0);
            adapter.setViewMode(1);
            listView.setAdapter(adapter);
            sectionView.setSectionIndexer(adapter);
            adapterCreated = true;
        } else {
            adapter.swapCursor(cursor);
        }

        // The section index is rebuilt for each new cursor so the side index matches the current
        // rows.
        adapter.buildSections();
        sectionView.refreshSections();

        updateCountText();
        // Removes the loading overlay once the data is shown.
        hideLoading();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        bindCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Unbinds the adapter from the cursor the loader is releasing.
        adapter.changeCursor(null);
    }

    public void showError(Throwable e) {
        log.debug("DownloadChapterFragment", e.getMessage());
    }

    @Override
    public void loadData() {
        if (!adapterCreated) {
            // The id 0 must match between initLoader and restartLoader so the same loader is
            // reused.
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }

    }

    private void refreshSelection() {

        // Before the adapter exists, the count is 0.
        int checkedCount = (adapter == null ? 0 : adapter.getCheckedCount());
        // Enables the action button exactly when one or more rows are checked.
        if (checkedCount == 0) {
            actionButton.setEnabled(false);
        } else {
            actionButton.setEnabled(true);
        }

        selectedText.setText(String.format(getString(R.string.download_chapters_edit_count_selected, checkedCount)));
    }

    private void updateCountText() {
        // Shows the manga name and the number of rows currently in the adapter.
        int count = (adapter == null ? 0 : adapter.getCount());
        countText
            .setText(String.format(getString(R.string.delete_chapters_edit_count, mangaName, count)));
    }

    public void setMangaId(int manga_id) {
        mangaId = manga_id;
    }

    /**
     * Read by updateCountText, so it needs to be set before data is bound.
     */
    public void setMangaName(String manga_name) {
        mangaName = manga_name;
    }

    public void setSortMode(int sort_mode) {
        sortMode = sort_mode;
    }

    /**
     * Deletes the checked chapters off the main thread while the progress dialog from onClick is
     * showing. Success closes the screen, and a failure only logs warnings.
     */
    static class DeleteChaptersTask extends AsyncTaskBase<DeleteChaptersFragment, Void> {
        public DeleteChaptersTask(DeleteChaptersFragment fragment) {
            super(fragment);
        }

        @Override
        public Void doInBackground(Object... params) throws Exception {
            // params[0] is the id list from getCheckedIds; the titles in params[1] are not read.
            List checkedIds = (List) params[0];
            AccountManager.getInstance().deleteChapters(checkedIds);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            DeleteChaptersFragment fragment = getFragment();
            // Finishes the activity only if it still exists and is not already finishing.
            if (fragment != null && fragment.getActivity() != null
                && !fragment.getActivity().isFinishing()) {
                fragment.getActivity().finish();
            }
        }

        @Override
        public void onError(Throwable throwable) {
            super.onError(throwable);
            CrashlyticsLogger.getInstance().warn("Failed to delete chapters!");
            // The activity stays open after a failure, so the chapters remain listed.
            CrashlyticsLogger.getInstance().warn(throwable.getMessage());
        }

        @Override
        public void onAfterExecute() {
            super.onAfterExecute();

            DeleteChaptersFragment fragment = getFragment();
            // Hides the progress dialog only if the fragment is still attached.
            if (fragment != null && fragment.getActivity() != null) {
                fragment.dismissProgressDialog();
            }
        }
    }
}
