/*
 * Shows the chapter list fragment for one manga so its downloaded chapters can be removed. The
 * manga id, name and source id come from the launching intent on first creation and from the saved
 * bundle after that. They are passed to the fragment declared in the layout on each creation.
 */
package com.synebex.us.screens;

import android.os.Bundle;
import android.view.MenuItem;

import com.synebex.us.R;
import com.synebex.us.fragments.DeleteChaptersFragment;

public class DeleteChaptersActivity extends BaseMRFragmentActivity {

    private DeleteChaptersFragment chaptersFragment;
    private int mangaId;
    private String mangaName;
    private int sourceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.delete_chapters_activity);
        setTitle(R.string.actionbar_title_edit_downloaded_chapters);

        getActionBar().setDisplayHomeAsUpEnabled(true);


        if (savedInstanceState == null) {
            // -1 is the default when the intent carries no id.
            mangaId = getIntent().getIntExtra("manga_id", -1);
            mangaName = getIntent().getStringExtra("manga_name");
            sourceId = getIntent().getIntExtra("source_id", -1);
        }
        else {
            mangaId = savedInstanceState.getInt("manga_id");
            mangaName = savedInstanceState.getString("manga_name");
            sourceId = savedInstanceState.getInt("source_id");
        }

        // The fragment is declared in the layout, so it exists right after setContentView; the
        // cast assumes the view id holds a DeleteChaptersFragment.
        chaptersFragment = (DeleteChaptersFragment) getSupportFragmentManager().findFragmentById(
                R.id.frag_chapter_list);
        chaptersFragment.setMangaId(mangaId);
        // The source id is the value this screen hands to setSortMode.
        chaptersFragment.setSortMode(sourceId);
        chaptersFragment.setMangaName(mangaName);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a re-created activity skips the intent and gets back the same values.
        outState.putInt("manga_id", mangaId);
        outState.putString("manga_name", mangaName);
        outState.putInt("source_id", sourceId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up just finishes this activity and returns to whichever screen is below it.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
