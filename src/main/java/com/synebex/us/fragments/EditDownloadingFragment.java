/*
 * Adapts the downloaded-manga editor in EditDownloadedFragment to manga that are still downloading
 * or queued. It answers false to isDownloaded and builds a DownloadingMangaAdapter over the cursor
 * it is given. The check-state calls the parent makes are passed on to that adapter, so the
 * parent's selection handling works on this list unchanged.
 */
package com.synebex.us.fragments;

import android.database.Cursor;

import java.util.List;

import unnamed.DownloadingMangaAdapter;
import unnamed.GroupedCursorAdapter;

/**
 * Edits the manga being downloaded or queued (hosted by edit_downloading_activity): the list of
 * EditDownloadedFragment over the downloading manga; removing cancels their unfinished tasks.
 */
public class EditDownloadingFragment extends EditDownloadedFragment {

    @Override
    boolean isDownloaded() {
        // False is the answer the parent gets when it asks which of the two lists this one is.
        return false;
    }

    @Override
    GroupedCursorAdapter createAdapter(Cursor cursor) {
        DownloadingMangaAdapter downloading = new DownloadingMangaAdapter(getActivity(), cursor);
        // The selection mode is set before the adapter is returned, so it is already in place when
        // the parent attaches the adapter.
        downloading.setSelectionMode(1);
        return downloading;
    }

    @Override
    void toggleItem(int position) {
        ((DownloadingMangaAdapter) adapter).toggleItem(position);
    }

    @Override
    void setAllChecked(boolean checked) {
        ((DownloadingMangaAdapter) adapter).setAllChecked(checked);
    }

    @Override
    int getCheckedCount() {
        // The casts in these methods assume that adapter holds the DownloadingMangaAdapter built
        // by createAdapter above.
        return ((DownloadingMangaAdapter) adapter).getCheckedCount();
    }

    @Override
    List<Object> getCheckedIds() {
        return ((DownloadingMangaAdapter) adapter).getCheckedIds();
    }
}
