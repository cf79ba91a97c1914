/*
 * Hosts the layout's download-progress editing fragment and hands it the manga id and name from
 * the launching intent.
 */
package com.synebex.us.screens;

import android.os.Bundle;
import android.view.MenuItem;

import com.synebex.us.R;
import com.synebex.us.fragments.EditDownloadProgressFragment;

public class EditDownloadProgressActivity extends BaseMRFragmentActivity {

    private EditDownloadProgressFragment progressFragment;
    private int mangaId;
    private String mangaName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_download_progress_activity);
        setTitle(R.string.actionbar_title_edit_download_progress);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is looked up after setContentView, which creates the fragment declared in
        // the layout.
        progressFragment = (EditDownloadProgressFragment) getSupportFragmentManager().findFragmentById(
            R.id.frag_progress);

        // Read from the intent on every creation, including re-creation, since nothing goes into
        // the saved bundle; a missing id becomes -1.
        mangaId = getIntent().getIntExtra("manga_id", -1);
        mangaName = getIntent().getStringExtra("manga_name");

        progressFragment.setMangaId(mangaId);
        progressFragment.setMangaName(mangaName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes this activity.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
