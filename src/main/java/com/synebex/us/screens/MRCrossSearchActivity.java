/*
 * Reads the keywords, view mode and already-searched source id from the launching intent, shows
 * the keywords as the title and starts a background SearchTask. The task collects the ids of all
 * local sources except that one and sends them, comma-joined, with the keywords and app language
 * to the manga service. The result list comes back to showResults on the main thread, or null
 * after an error. showResults hides the loading view, then shows either the empty placeholder or a
 * CrossSearchAdapter in the sticky-header grid. That adapter also serves item clicks.
 */
package com.synebex.us.screens;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.synebex.us.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult;
import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult.MangaResult;
import com.zalsavel.mangarock.android.lib.model.MangaSource;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountManager;
import unnamed.AppSettings;
import unnamed.AsyncTaskBase;
import unnamed.CrossSearchAdapter;

/**
 * Searches the user's other sources for the keywords the All Manga search had, and shows the
 * results under one header per source, as rows or thumbnails like the list it came from. A result
 * opens the info screen.
 */
public class MRCrossSearchActivity extends BaseMRFragmentActivity implements AdapterView.OnItemClickListener {
    private StickyGridHeadersGridView gridView;
    private CrossSearchAdapter adapter;
    /**
     * 1 unless the intent gives another value. 2 switches the grid to the thumbnail layout, and
     * the value is also passed to the adapter.
     */
    private int viewMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cross_search_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        String keywords = getIntent().getStringExtra("search-across-sources-keywords");
        setTitle(keywords);
        viewMode = getIntent().getIntExtra("search-across-sources-view-mode", 1);

        gridView = (StickyGridHeadersGridView) findViewById(R.id.gridView);
        gridView.setOnItemClickListener(this);
        // Thumbnails are laid out as in the browse lists.
        if (viewMode == 2) {
            Resources res = getResources();
            gridView.setColumnWidth(res.getDimensionPixelSize(R.dimen.grid_column_width));
            // AUTO_FIT fits as many columns of the set width as the grid's width allows.
            gridView.setNumColumns(GridView.AUTO_FIT);
            gridView.setVerticalSpacing(res.getDimensionPixelSize(R.dimen.grid_row_spacing));
            gridView.setPadding(res.getDimensionPixelSize(R.dimen.grid_padding_left), 0,
                    res.getDimensionPixelSize(R.dimen.grid_padding_right), 0);
        }

        // The source id goes in as a boxed Integer that the task casts back, so these params must
        // keep their order and types.
        new SearchTask(this).execute(keywords, getIntent().getIntExtra("search-across-sources-localsourceid", 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // adapter is always set by the time a click arrives, because the grid only has items once
        // showResults has attached it.
        MangaResult manga = (MangaResult) adapter.getItem(position);
        startActivityWithExtras(MangaInfoActivity.class, "manga_id", manga.getID(), "source_id", manga.getSourceID());
    }

    /** Shows the results, or the placeholder when there are none (null after a failure). */
    void showResults(List<MangaCrossSearchResult> results) {
        // The loading view is hidden on both paths, with results or without.
        findViewById(R.id.loading).setVisibility(View.GONE);
        if (results == null || results.isEmpty()) {
            findViewById(R.id.empty_placeholder).setVisibility(View.VISIBLE);
            return;
        }
        adapter = new CrossSearchAdapter(this, results, viewMode);
        // A new adapter is built on each call and also serves as the source of items for
        // onItemClick.
        gridView.setAdapter(adapter);
    }

    /**
     * Asks the search server for the keywords (params[0]) in every source the user chose except
     * the one already searched (params[1]).
     */
    static class SearchTask extends AsyncTaskBase<MRCrossSearchActivity, List<MangaCrossSearchResult>> {
        SearchTask(MRCrossSearchActivity activity) {
            super(activity);
        }

        @Override
        public List<MangaCrossSearchResult> doInBackground(Object... params) throws Exception {
            // Collects every local source id except params[1].
            List<Integer> sourceIds = new ArrayList<Integer>();
            for (MangaSource source : AccountManager.getSourceDao().getSources()) {
                if (source.getId() != (Integer) params[1]) {
                    sourceIds.add(source.getId());
                }
            }
            // Example: with sources 1, 2 and 5 and params[1] equal to 2, the ids sent are "1,5".
            return AccountManager.getMangaService().crossSearch(TextUtils.join(",", sourceIds),
                    (String) params[0], AppSettings.getAppLanguage());
        }

        @Override
        public void onPostExecute(List<MangaCrossSearchResult> results) {
            MRCrossSearchActivity activity = getFragment();
            // These checks skip touching the views of an activity that is gone or already closing.
            if (activity != null && !activity.isFinishing()) {
                activity.showResults(results);
            }
        }

        @Override
        public void onError(Throwable error) {
            MRCrossSearchActivity activity = getFragment();
            if (activity != null && !activity.isFinishing()) {
                // After a failure the user sees a toast and the empty placeholder, because
                // showResults treats null as no results.
                Toast.makeText(activity, R.string.cross_search_failed, Toast.LENGTH_SHORT).show();
                activity.showResults(null);
            }
        }
    }
}
