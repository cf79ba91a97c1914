/*
 * Shows download progress for one manga in a fragment added at runtime. The id, name and mode are
 * read from the intent first. A missing name is fetched in the background and used as the title,
 * and a missing id closes the screen. The edit action opens another instance of this class in mode
 * 1, which hides that action, and a result code of 2 from that child closes this instance as well.
 */
package com.synebex.us.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.synebex.us.R;
import com.synebex.us.fragments.DownloadProgressFragment;
import com.zalsavel.mangarock.android.lib.model.Manga;

import unnamed.AsyncTaskBase;
import unnamed.DaoProvider;

public class DownloadProgressActivity extends BaseMRFragmentActivity {

    DownloadProgressFragment fragment;
    int mangaId;
    String mangaName;
    /**
     * 0 unless the intent gives a value; mode 1 hides the edit action.
     */
    int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadIntentExtras();

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Only the first creation adds the fragment. After re-creation the fragment manager has
        // already restored it, so it is found by the same tag instead of being added a second
        // time.
        if (savedInstanceState == null) {
            fragment = DownloadProgressFragment.newInstance(mangaId, mangaName, mode);
            addFragmentWithTag(fragment, "download_progress_fragment");
        } else {
            fragment = (DownloadProgressFragment) findFragmentByTag("download_progress_fragment");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_search_menu, menu);
        // Search is hidden on this screen in every mode.
        menu.findItem(R.id.action_search).setVisible(false);
        if (mode == 1) {
            menu.findItem(R.id.action_edit).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_edit:
                // Opens this same screen in mode 1 with request code 0; its result comes back to
                // onActivityResult.
                startActivityForResultWithExtras(0, DownloadProgressActivity.class, "manga_id",
                        mangaId, "manga_name", mangaName, "mode", 1);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 2 closes this screen; any other result, including a cancel, leaves it
        // open.
        if (resultCode == 2) {
            finish();
        }
    }

    /**
     * Reads the manga id, name and mode from the intent.
     */
    void loadIntentExtras() {
        Intent intent = getIntent();
        mangaId = intent.getIntExtra("manga_id", -1);
        mangaName = intent.getStringExtra("manga_name");
        mode = intent.getIntExtra("mode", 0);
        // without a name the title is fetched; without a manga id the screen closes
        if (mangaName == null) {
            loadManga();
        } else {
            setTitle(mangaName);
        }
        if (mangaId == -1) {
            showToast(R.string.toast_not_available_manga, Toast.LENGTH_SHORT);
            finish();
        }

    }

    /**
     * Load details about a Manga
     */
    void loadManga() {
        // The lookup runs off the main thread; the task sets the title later if the activity is
        // still there.
        new MangaFetchTask(this).execute(new Integer[]{mangaId});
    }

    static class MangaFetchTask extends AsyncTaskBase {

        public MangaFetchTask(DownloadProgressActivity activity) {
            super(activity);
        }

        @Override
        public Object doInBackground(Object[] params) throws Exception {
            // params is the Integer array given to execute, cast back to its type here.
            return fetchManga((Integer[]) params);
        }

        public Manga fetchManga(Integer... params) throws Exception {
            int mangaId = params[0];
            return DaoProvider.getInstance().getMangaDao().getMangaByKey(mangaId, 0);
        }

        @Override
        public void onPostExecute(Object result) {
            updateTitle((Manga) result);
        }

        public void updateTitle(Manga manga) {
            // The base post-execute runs first; the title is then set only when a manga was found
            // and the activity is not finishing.
            super.onPostExecute(manga);

            // The base task's getFragment() is cast to this activity, since the task was built
            // with it.
            DownloadProgressActivity activity = (DownloadProgressActivity) getFragment();
            if (manga != null && activity != null && !activity.isFinishing()) {
                activity.setTitle(manga.getName());
            }
        }

        @Override
        public void onError(Throwable throwable) {
            super.onError(throwable);

            DownloadProgressActivity activity = (DownloadProgressActivity) getFragment();
            // Errors are only logged, and only while the activity is still live; the title stays
            // as it was.
            if (activity != null && !activity.isFinishing()) {
                logger.debug(throwable.getMessage());
            }
        }
    }
}
