/*
 * Shows a manga's chapters in a list with a section index, loaded through a restartable cursor
 * loader from the chapter DAO. The manga arrives either through setManga, which the hosting
 * MangaInfoActivity calls once its info has loaded, or from the activity's getManga on resume.
 * Until a manga is known, loadData does nothing. The first load creates the adapter and later
 * loads swap in the new cursor. Each load then passes in the new-chapter ids, rebuilds the
 * sections and updates the count line. A tap passes the row id to the activity as a chapter id.
 */
package com.synebex.us.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.controls.MRSectionView;
import com.synebex.us.screens.MangaInfoActivity;
import com.zalsavel.mangarock.android.lib.model.Manga;

import java.util.List;

import unnamed.ChapterCursorAdapter;
import unnamed.DaoProvider;
import unnamed.FragmentCursorLoader;

/**
 * The chapters tab of MangaInfoActivity: the manga's chapters, newest first, read ones greyed
 * and new ones marked. A tap opens the chapter in the reader. Reloads on every resume, so chapters
 * read meanwhile show as read.
 */
public class MangaChaptersFragment extends BaseMRDataFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    private ListView listView;
    private MRSectionView sectionView;
    private TextView countText;
    private ChapterCursorAdapter adapter;
    private Manga manga;
    /**
     * The ids the adapter marks as new. This stays null when the manga came from getManga rather
     * than from setManga.
     */
    private List<Integer> newChapterIds;

    /**
     * Runs the chapter query off the main thread. downloadedOnly is the activity's downloaded mode
     * and is passed straight to getChapters.
     */
    static class ChapterLoader extends FragmentCursorLoader {
        private final int mangaId;
        private final boolean downloadedOnly;

        ChapterLoader(Context context, int mangaId, boolean downloadedOnly) {
            super(context);
            this.mangaId = mangaId;
            this.downloadedOnly = downloadedOnly;
        }

        @Override
        public Cursor loadCursor() throws Exception {
            return DaoProvider.getInstance().getChapterDao().getChapters(mangaId, downloadedOnly, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_cursor_fragment, container, false);
        // A new list gets a new adapter on the next load.
        adapter = null;
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        sectionView = (MRSectionView) view.findViewById(R.id.sectionView);
        sectionView.setListView(listView);
        countText = (TextView) view.findViewById(R.id.count);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only fills in a manga that is not set yet. getManga returns null until the activity's
        // own load finishes; in that case loadData skips, and the later setManga call starts the
        // load.
        if (manga == null) {
            manga = ((MangaInfoActivity) getActivity()).getManga();
        }
        loadData();
    }

    public void setManga(Manga manga, List<Integer> newChapterIds) {
        this.manga = manga;
        this.newChapterIds = newChapterIds;
        // If the fragment is not resumed yet, the load waits for onResume, which calls loadData
        // itself.
        if (isResumed()) {
            loadData();
        }
    }

    @Override
    public void loadData() {
        if (manga != null) {
            // restartLoader rather than initLoader discards any earlier result, so every call runs
            // a fresh query for the current manga.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // manga is not null here, because loadData only restarts the loader after it has been set.
        return new ChapterLoader(getActivity(), manga.getId(), ((MangaInfoActivity) getActivity()).isDownloadedMode());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor leaves the list as it was and skips hideLoading.
        if (cursor == null) {
            return;
        }
        if (adapter == null) {
            adapter = new ChapterCursorAdapter(getActivity(), R.layout.manga_chapter_item, cursor, 0);
            listView.setAdapter(adapter);
            sectionView.setSectionIndexer(adapter);
        } else {
            // Swapping the cursor keeps the same adapter that the list and the section view were
            // already given.
            adapter.swapCursor(cursor);
        }
        adapter.setNewChapterIds(newChapterIds);
        // The sections come from the rows, so they are rebuilt after every cursor change before
        // the section view redraws from them.
        adapter.buildSections();
        sectionView.refreshSections();
        countText.setText(getString(R.string.delete_chapters_edit_count, manga.getName(), adapter.getCount()));
        hideLoading();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            // Lets go of the cursor the loader is about to close and keeps the adapter for the
            // next load.
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((MangaInfoActivity) getActivity()).readChapter((int) id);
    }
}
