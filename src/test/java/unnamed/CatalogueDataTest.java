/*
 * Runs the data layer under Robolectric against a local test server, and every test starts from
 * the state that setUp rebuilds. setUp resets the app, starts the server and resets its data, and
 * only then takes the source and manga DAOs from DaoProvider. The catalogue tests import source 4
 * first, because the later reads of source 4 depend on that import. The delta test then changes
 * the server and passes the import's lastUpdate to updateMangas. The last test checks that
 * releasing the helper closes the cache database, and names() turns each query cursor into its
 * name column.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.synebex.us.TestSupport;
import com.zalsavel.mangarock.android.lib.model.MangaSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The data layer (DaoProvider, MangaSourceManager, MangaRepository) against the server stand-in:
 * the sources, a source's catalogue stored and read back, the delta sync and the catalogue query.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueDataTest {
    private MangaSourceDao sources;
    private MangaDao mangas;

    @Before
    public void setUp() throws Exception {
        // The app is reset before the server starts, and the server's data is reset before any DAO
        // is fetched, so each test begins with the same sources.
        TestSupport.resetApp();
        TestSupport.startServer();
        TestSupport.admin("reset");
        sources = DaoProvider.getInstance().getSourceDao();
        mangas = DaoProvider.getInstance().getMangaDao();
    }

    @Test
    public void loadsTheSourcesAndStoresOneCatalogue() throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        // The ids are collected in the order getAllSources returns them, so the assertion below
        // checks their order as well as which ones exist.
        for (MangaSource source : sources.getAllSources(false)) {
            ids.add(source.getId());
        }
        assertEquals(Arrays.asList(1, 4, 7, 9), ids);
        // Stores source 4's catalogue for the account's country; every later read of source 4 in
        // this test depends on this import.
        mangas.importMangas(sources.getSourceById(4), AccountManager.getCountry());
        assertTrue(sources.hasSource(4));

        // Read back from the database, not from the manager's memory.
        sources.refreshSources();
        // Keeps the last source whose id is 4; if none comes back, stored stays null and
        // getCategoryMap below throws NullPointerException.
        MangaSource stored = null;
        for (MangaSource source : sources.getAllSources(false)) {
            stored = source.getId() == 4 ? source : stored;
        }
        List<String> categories = new ArrayList<String>();
        for (SourceCategoryMap category : stored.getCategoryMap()) {
            categories.add(category.getCategoryName());
        }
        // Sorted so the check does not depend on the order getCategoryMap gives.
        Collections.sort(categories);
        assertEquals(Arrays.asList("Action", "Comedy", "Drama", "Mystery", "Romance"), categories);
        // Status 0, no categories, sort 0 and no search apply no filter: all five titles of source
        // 4 come back in the query's default order.
        assertEquals(Arrays.asList("Midnight Detective", "Harbor Lights", "Second Spring", "Iron Tide", "Laugh Track"),
                names(mangas.queryMangas(stored, AccountManager.getCountry(), 0, null, 0, null)));
        assertEquals("Drama, Romance", mangas.getMangaById(401).getCategoriesStr());
    }

    @Test
    public void deltaSyncRemovesAndUpdatesWhatChangedOnTheServer() throws Exception {
        MangaSource source = sources.getSourceById(4);
        mangas.importMangas(source, AccountManager.getCountry());
        // Taken right after the import, passed to updateMangas with the source id, and used as the
        // baseline for the final check.
        long imported = sources.getSourceById(4).getLastUpdate();
        // Two server changes after the import: manga 402 is removed and a fourth chapter is added
        // to manga 401.
        TestSupport.admin("removeManga?manga=402");
        TestSupport.admin("addChapter?manga=401&title=Chapter%204");

        mangas.updateMangas(AccountManager.getCountry(), 4, imported);
        // Midnight Detective is the title that is gone, so it was manga 402; the other four keep
        // their default order.
        assertEquals(Arrays.asList("Harbor Lights", "Second Spring", "Iron Tide", "Laugh Track"),
                names(mangas.queryMangas(source, AccountManager.getCountry(), 0, null, 0, null)));
        // The total includes the chapter added on the server, so the delta sync wrote it back to
        // manga 401.
        assertEquals(4, mangas.getMangaById(401).getTotalChapters());
        assertTrue(sources.getSourceById(4).getLastUpdate() > imported);
    }

    @Test
    public void catalogueQueryFiltersByStatusCategorySearchAndSorts() throws Exception {
        MangaSource source = sources.getSourceById(4);
        mangas.importMangas(source, AccountManager.getCountry());
        String country = AccountManager.getCountry();
        // Status 1 is completed, 2 on going.
        assertEquals(Arrays.asList("Second Spring", "Laugh Track"), names(mangas.queryMangas(source, country, 1, null, 0, null)));
        assertEquals(Arrays.asList("Midnight Detective", "Harbor Lights", "Iron Tide"), names(mangas.queryMangas(source, country, 2, null, 0, null)));
        // Every chosen category must match: Drama (4) and Romance (6).
        assertEquals(Arrays.asList("Harbor Lights", "Second Spring"),
                names(mangas.queryMangas(source, country, 0, Arrays.asList("4", "6"), 0, null)));
        // Sort 1 is by name; the search matches the author too.
        assertEquals(Arrays.asList("Harbor Lights", "Iron Tide", "Laugh Track", "Midnight Detective", "Second Spring"),
                names(mangas.queryMangas(source, country, 0, null, 1, null)));
        // The search term is in none of the titles, so both hits match through the author; they
        // keep the default order.
        assertEquals(Arrays.asList("Midnight Detective", "Iron Tide"), names(mangas.queryMangas(source, country, 0, null, 0, "kimura")));
        // Filters and sort combine: status 2 and category 1 leave two titles, and sort 1 orders
        // them by name.
        assertEquals(Arrays.asList("Iron Tide", "Midnight Detective"), names(mangas.queryMangas(source, country, 2, Arrays.asList("1"), 1, null)));
    }

    @Test
    public void releasingTheLastUserOfTheDatabaseClosesIt() {
        // Keeps the current cache service's database handle so it can still be checked after the
        // helper is released.
        SQLiteDatabase db = OrmliteMangaCacheService.getCurrent().database;
        // OpenHelperManager counts the helper's users; this release drops the last one, so the
        // helper and its database close.
        OpenHelperManager.releaseHelper();
        assertFalse(db.isOpen());
    }

    /** The names in the cursor, which it closes. */
    private static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<String>();
        // moveToNext from before the first row visits each row once; getColumnIndex gives -1 if
        // the query has no name column, and getString then fails.
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        return names;
    }
}
