/*
 * Exercises the cross-source search screen in two ways. The first reaches it from the All Manga
 * search, with one more source marked as read. It checks that results are grouped under one header
 * per source, in a fixed order, and that tapping a result starts the info screen with the manga's
 * and source's ids. The second launches the screen directly with keywords that match nothing and
 * checks that the empty placeholder is shown and the grid is empty. Each test starts from
 * TestSupport.resetApp in setUp.
 */
package com.synebex.us.screens;

import static com.synebex.us.fragments.AllMangaTest.headers;
import static com.synebex.us.fragments.AllMangaTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.fragments.AllMangaTest;
import com.synebex.us.fragments.FilterTest;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.zalsavel.mangarock.android.lib.model.MangaSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import unnamed.AccountManager;

/** J6: the search in the user's other sources, reached from the All Manga search. */
@RunWith(RobolectricTestRunner.class)
public class CrossSearchTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void resultsAreGroupedBySourceAndOpenTheInfoScreen() throws Exception {
        final MangaRockMainActivity main = FilterTest.allManga();
        // The user also reads source 7.
        List<MangaSource> sources = AccountManager.getSourceDao().getAllSources(false);
        // OR-ing with the current flag keeps every source the user already reads and adds only
        // source 7, so the main source's results still take part.
        for (MangaSource source : sources) {
            source.setUserSelected(source.isUserSelected() || source.getId() == 7);
        }
        // The changed flags only matter once they are saved back through the DAO, which happens
        // before the search runs.
        AccountManager.getSourceDao().saveSources(sources);

        AllMangaTest.search(main, "cafe");
        // The footer tap on the All Manga grid is what starts the cross search; the cast on the
        // next line fails if some other screen was started.
        AllMangaTest.tapFooter(main, (StickyGridHeadersGridView) main.findViewById(R.id.gridView));
        final MRCrossSearchActivity search = (MRCrossSearchActivity) TestSupport.next(main);
        // Waits until the loading view is hidden, so the grid is read after the results arrive
        // rather than while it is still empty.
        TestSupport.waitFor(() -> !search.findViewById(R.id.loading).isShown());
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) search.findViewById(R.id.gridView);
        List<String> groups = headers(grid);
        // Each header is the plural string for quantity 1, formatted with the source's name and
        // its count of 1, so each source is expected to match exactly one manga, with Sunrise
        // Scans before Librairie Lune.
        assertEquals(Arrays.asList(
                search.getResources().getQuantityString(R.plurals.manga_found_format, 1, "Sunrise Scans", 1),
                search.getResources().getQuantityString(R.plurals.manga_found_format, 1, "Librairie Lune", 1)), groups);
        // Titles are listed in grid order, so the first title sits under the first header and
        // "Cafe des Amis" under the second.
        assertEquals(Arrays.asList("Cat Cafe Chronicles", "Cafe des Amis"), titles(grid));

        AllMangaTest.tapItem(search, grid, "Cafe des Amis");
        Intent info = shadowOf(search).getNextStartedActivity();
        assertEquals(MangaInfoActivity.class.getName(), info.getComponent().getClassName());
        // The expected int is boxed to Integer, so this passes only if the extra was stored as an
        // int; the same holds for source_id below.
        assertEquals(702, info.getExtras().get("manga_id"));
        assertEquals(7, info.getExtras().get("source_id"));
    }

    @Test
    public void noResultShowsThePlaceholder() throws Exception {
        // This test builds the screen without the main screen, so it starts the server and resets
        // its data itself.
        TestSupport.startServer();
        TestSupport.admin("reset");
        Intent intent = new Intent().putExtra("search-across-sources-keywords", "zzz")
                .putExtra("search-across-sources-localsourceid", 4);
        // The intent carries only the keywords and local source id 4, which is enough for the
        // screen to search on its own.
        final MRCrossSearchActivity search = Robolectric.buildActivity(MRCrossSearchActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> search.findViewById(R.id.empty_placeholder).isShown());
        assertTrue(titles(search.findViewById(R.id.gridView)).isEmpty());
        // Both the adapter's titles and the grid's child views are checked, so a grid that drew
        // stale rows would still fail.
        assertEquals(0, ((ViewGroup) search.findViewById(R.id.gridView)).getChildCount());
    }
}
