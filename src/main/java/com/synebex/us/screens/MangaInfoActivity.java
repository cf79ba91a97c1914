/*
 * Shows one manga as three tab fragments with a bottom bar, and starts MangaInfoTask when created.
 * That task refreshes the manga from the server and returns it with its new chapter ids and
 * favorite flag. onMangaLoaded stores the result and hands it to the summary, chapters and
 * recommend fragments by position. Until then getManga returns null and the bar's buttons do
 * nothing. Toggling the favorite and reading each run in their own background task; ReadTask picks
 * a chapter and page and opens PhotoViewer with a PageRequest.
 */
package com.synebex.us.screens;

import android.app.ActionBar;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.synebex.us.R;
import com.synebex.us.fragments.MangaChaptersFragment;
import com.synebex.us.fragments.MangaRecommendFragment;
import com.synebex.us.fragments.MangaSummaryFragment;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.RecentManga;
import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

import java.util.Arrays;
import java.util.List;

import unnamed.AccountManager;
import unnamed.AsyncTaskBase;
import unnamed.DaoProvider;
import unnamed.MangaDao;
import unnamed.MangaRepository;
import unnamed.PageRequest;

/**
 * One manga: summary, chapters and related manga as tabs, and a bottom bar to add it to or remove
 * it from the favorites, read, download and delete downloaded chapters. Extras: manga_id,
 * source_id, current_tab (a tab tag: "summary", "chapters"), downloaded_mode (1: the chapters
 * tab and Read only use downloaded chapters).
 */
public class MangaInfoActivity extends BaseMRTabPagerActivity implements View.OnClickListener {

    /**
     * -1 when the extra is missing. It is passed to MangaInfoTask and to the download and delete
     * screens.
     */
    private int mangaId;
    private int sourceId;
    /**
     * Fixed for the activity's life. The chapters fragment reads it through isDownloadedMode, and
     * ReadTask receives it as a param.
     */
    private boolean downloadedMode;
    /**
     * Set only by onMangaLoaded; onClick and readChapter ignore input while it is null.
     */
    private Manga manga;
    /**
     * Matches the button text; onClick sends its opposite to FavoriteTask.
     */
    private boolean favorite;
    private Button favoriteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent is read before super.onCreate, so these fields are already set for anything
        // the base setup calls.
        mangaId = getIntent().getIntExtra("manga_id", -1);
        sourceId = getIntent().getIntExtra("source_id", -1);
        downloadedMode = getIntent().getIntExtra("downloaded_mode", 0) == 1;
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        View bar = getLayoutInflater().inflate(R.layout.manga_info_bottom_bar, null);
        favoriteButton = (Button) bar.findViewById(R.id.info_favorite);
        favoriteButton.setOnClickListener(this);
        bar.findViewById(R.id.info_read).setOnClickListener(this);
        bar.findViewById(R.id.info_download).setOnClickListener(this);
        bar.findViewById(R.id.info_delete).setOnClickListener(this);
        setBottomBar(bar);

        String tab = getIntent().getStringExtra("current_tab");
        // Applied only on a fresh start, so after a restore the restored tab state is left alone.
        if (savedInstanceState == null && tab != null) {
            selectTab(tab);
        }
        // The params go in as manga id then source id; the task swaps them for getMangaInfo.
        new MangaInfoTask(this).execute(mangaId, sourceId);
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        ActionBar actionBar = getActionBar();
        // The order of these calls gives the positions 0, 1 and 2 that onMangaLoaded's casts
        // depend on.
        addTab(actionBar.newTab().setText(R.string.manga_info_tab_summary), MangaSummaryFragment.class, null, "summary", savedInstanceState);
        addTab(actionBar.newTab().setText(R.string.label_chapters), MangaChaptersFragment.class, null, "chapters", savedInstanceState);
        addTab(actionBar.newTab().setText(R.string.manga_info_tab_recommend), MangaRecommendFragment.class, null, "recommend", savedInstanceState);
    }

    /** Null until the manga has loaded. */
    public Manga getManga() {
        return manga;
    }

    public boolean isDownloadedMode() {
        return downloadedMode;
    }

    @Override
    public void onPageSelected(int position) {
        // Only the recommend tab is told when it comes into view.
        Fragment fragment = getFragment(position);
        if (fragment instanceof MangaRecommendFragment) {
            ((MangaRecommendFragment) fragment).onFocus();
        }
    }

    private void onMangaLoaded(Manga manga, List<Integer> newChapterIds, boolean favorite) {
        this.manga = manga;
        setTitle(manga.getName());
        // The fragments are fetched by position: 0 is summary, 1 is chapters and 2 is recommend,
        // matching setupContent. The recommend fragment is also told whether it is the current
        // tab.
        setFavorite(favorite);
        ((MangaSummaryFragment) getFragment(0)).setManga(manga);
        ((MangaChaptersFragment) getFragment(1)).setManga(manga, newChapterIds);
        ((MangaRecommendFragment) getFragment(2)).setManga(manga, getCurrentTab() == 2);
    }

    private void setFavorite(boolean favorite) {
        this.favorite = favorite;
        favoriteButton.setText(favorite ? R.string.manga_info_remove_favorite : R.string.manga_info_add_favorite);
    }

    /**
     * Opens the reader on the chapter, at the saved page when Recent holds this chapter. A
     * chapter id below 0 means the first unread chapter.
     */
    public void readChapter(int chapterId) {
        if (manga != null) {
            // The params must follow the order ReadTask reads them in: chapter id, manga, then
            // downloaded mode.
            new ReadTask(this).execute(chapterId, manga, downloadedMode);
        }
    }

    @Override
    public void onClick(View v) {
        // There is no manga until MangaInfoTask finishes, so every button is ignored until then.
        if (manga == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.info_favorite:
                // The button only changes once the task returns the new state.
                new FavoriteTask(this).execute(manga, !favorite);
                break;
            case R.id.info_read:
                // -1 asks ReadTask for the first unread chapter.
                readChapter(-1);
                break;
            case R.id.info_download:
                // The ids passed on come from the intent, not from the loaded manga.
                startActivityWithExtras(DownloadChaptersActivity.class, "manga_id", mangaId, "manga_name", manga.getName(), "source_id", sourceId);
                break;
            case R.id.info_delete:
                startActivityWithExtras(DeleteChaptersActivity.class, "manga_id", mangaId, "manga_name", manga.getName(), "source_id", sourceId);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the manga's info and chapters from the server into the store, then reads the
     * manga back with its categories and whether it is a favorite.
     */
    static class MangaInfoTask extends AsyncTaskBase<MangaInfoActivity, Object[]> {
        MangaInfoTask(MangaInfoActivity activity) {
            super(activity);
        }

        @Override
        public Object[] doInBackground(Object... params) throws Exception {
            int mangaId = (Integer) params[0];
            MangaDao dao = AccountManager.getMangaService();
            // MangaRepository.getMangaInfo takes the source id first.
            List<Integer> newChapterIds = dao.getMangaInfo((Integer) params[1], mangaId).newChapterIds;
            // The cast requires getMangaService to return a MangaRepository.
            boolean favorite = ((MangaRepository) dao).getFavoriteIds().contains(mangaId);
            // The manga is read back after getMangaInfo has stored the fresh data. onPostExecute
            // unpacks the three values by index.
            return new Object[]{dao.getMangaById(mangaId), newChapterIds, favorite};
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onPostExecute(Object[] result) {
            MangaInfoActivity activity = getFragment();
            if (activity != null && !activity.isFinishing()) {
                // The indexes and types here must match the array built in doInBackground.
                activity.onMangaLoaded((Manga) result[0], (List<Integer>) result[1], (Boolean) result[2]);
            }
        }

        @Override
        public void onError(Throwable error) {
            MangaInfoActivity activity = getFragment();
            // Unlike onPostExecute, errors are passed on even while the activity is finishing.
            if (activity != null) {
                activity.onError(error);
            }
        }
    }

    /** Adds the manga to the favorites (params[1] true) or removes it. */
    static class FavoriteTask extends AsyncTaskBase<MangaInfoActivity, Boolean> {
        FavoriteTask(MangaInfoActivity activity) {
            super(activity);
        }

        @Override
        public Boolean doInBackground(Object... params) throws Exception {
            Manga manga = (Manga) params[0];
            Boolean add = (Boolean) params[1];
            if (add) {
                // Adding hands updateManga the whole manga, while removing takes a list of ids,
                // here just one.
                AccountManager.getMangaService().updateManga(manga);
            } else {
                AccountManager.getMangaService().removeFavorites(Arrays.<Object>asList(manga.getId()));
            }
            // Returns the requested state for onPostExecute to show on the button.
            return add;
        }

        @Override
        public void onPostExecute(Boolean favorite) {
            MangaInfoActivity activity = getFragment();
            if (activity != null) {
                activity.setFavorite(favorite);
            }
        }
    }

    /**
     * params: chapter id (below 0: the first unread one, else the first one), manga, downloaded
     * mode. Gives null when the manga has no chapter to read.
     */
    static class ReadTask extends AsyncTaskBase<MangaInfoActivity, PageRequest> {
        ReadTask(MangaInfoActivity activity) {
            super(activity);
        }

        @Override
        public PageRequest doInBackground(Object... params) throws Exception {
            int chapterId = (Integer) params[0];
            Manga manga = (Manga) params[1];
            // A chapter id that is given skips the search and is used as it stands.
            if (chapterId < 0) {
                Cursor cursor = DaoProvider.getInstance().getChapterDao().getChapters(manga.getId(), (Boolean) params[2], true);
                try {
                    while (cursor.moveToNext()) {
                        boolean unread = cursor.getInt(cursor.getColumnIndex("read")) == 0;
                        // The first row is kept as a fallback; an unread row replaces it and ends
                        // the loop. Example: rows 10 (read), 11 (read) and 12 (unread) end with
                        // 12, and if all three are read, 10 stays.
                        if (chapterId < 0 || unread) {
                            chapterId = cursor.getInt(cursor.getColumnIndex("_id"));
                        }
                        if (unread) {
                            break;
                        }
                    }
                } finally {
                    // Closed in finally, so the cursor is released even if a column read throws.
                    cursor.close();
                }
                // chapterId is still below 0 only when the cursor had no rows.
                if (chapterId < 0) {
                    return null;
                }
            }
            RecentManga recent = AccountManager.getMangaService().getRecentManga(manga.getId());
            // The saved page is used only when the recent entry is for this chapter. Example: a
            // recent entry for chapter 12 at page 5 gives page 5 when reading chapter 12, but page
            // 0 for chapter 13.
            int page = recent != null && recent.getChapId() == chapterId ? recent.getCurrentPage() : 0;
            return new PageRequest(manga.getSource().getSourceName(), chapterId, manga.getId(), manga.getSource().getId(), page, true);
        }

        @Override
        public void onPostExecute(PageRequest request) {
            MangaInfoActivity activity = getFragment();
            // A null request means there was nothing to read, so no reader opens.
            if (activity != null && request != null) {
                activity.startActivityWithExtras(PhotoViewer.class, "reader_info", request);
            }
        }
    }
}
