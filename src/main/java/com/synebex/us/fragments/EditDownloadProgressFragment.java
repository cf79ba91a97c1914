/*
 * Sets mode 1 before onCreate, which keeps it unless a non-null arguments bundle replaces it.
 */
package com.synebex.us.fragments;

/**
 * The download progress list in edit mode (mode 1), hosted by edit_download_progress_activity,
 * which calls setMangaId and setMangaName.
 */
public class EditDownloadProgressFragment extends DownloadProgressFragment {
    public EditDownloadProgressFragment() {
        mode = 1;
    }
}
