/*
 * Declares the manga operations used through DaoProvider: Cursor queries over favorites, recent
 * manga, names and catalog listings; lookups of a single manga by id, by the (mangaId, sourceId)
 * pair or by last-update date; lists of ids; results for updates, discovery, recommendations and
 * cross-search; and writes for manga, chapters, reading progress and favorites. Most methods
 * declare a checked Exception, so callers must handle failures from any implementation.
 */
package unnamed;

import android.database.Cursor;

import com.synebex.us.fragments.MangaLatestFragment;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;
import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaSyncResult;
import com.zalsavel.mangarock.android.lib.model.MangaUpdateInfo;
import com.zalsavel.mangarock.android.lib.model.RecentManga;
import com.zalsavel.mangarock.android.lib.model.wrapper.MangaInfoWrapper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public interface MangaDao {
    Cursor queryFavorites(String query) throws Exception;

    /**
     * The country and query arguments are strings, not flags or enums.
     */
    MangaLatestFragment.CursorResult loadLatest(int sourceId, String country, boolean isFirstLoad,
                                                     int status, int sortOrder, String query) throws Exception;

    Manga getMangaById(int id) throws Exception;

    /**
     * Both removal methods take a list of plain Objects rather than a typed entity list.
     */
    void removeRecent(List<Object> entities) throws Exception;

    void removeFavorites(List<Object> entities) throws Exception;

    void deleteManga(Manga manga) throws Exception;

    Manga getMangaByKey(int mangaId, int sourceId) throws Exception;

    Manga findMangaByDate(int mangaId, int sourceId, Date lastUpdated, boolean forceQuery) throws Exception;

    Cursor queryByName(String name) throws Exception;

    Cursor queryRecentManga(String query) throws Exception;

    Manga getOrFetchManga(int mangaId, int sourceId) throws Exception;

    MangaSyncResult updateMangas(String country, int sourceId, long lastUpdate) throws Exception;

    /**
     * No-argument form of queryFavorites; the overload above takes a query string.
     */
    Cursor queryFavorites() throws Exception;

    /**
     * Declares no checked exception, unlike most lookups here.
     */
    RecentManga getRecentManga(int mangaId);

    MangaInfoWrapper getMangaInfo(int sourceId, int mangaId) throws Exception;

    /**
     * The result is a HashMap keyed by MangaSource, so MangaSource's equals and hashCode decide
     * how the lists are grouped.
     */
    HashMap<MangaSource, List<Manga>> getDiscoveryMangas(String country, List<MangaSource> excludedSources,
                                                    List<Integer> userMangaIds) throws Exception;

    List<Integer> getChapterIds(int mangaId) throws Exception;

    List<Integer> getRecentIds() throws Exception;

    List<MangaUpdateInfo> fetchUpdates(int sourceId, String country) throws Exception;

    /**
     * categoryIds are Strings while manga and source ids elsewhere are ints.
     */
    Cursor queryMangas(MangaSource source, String country, int status, List<String> categoryIds, int sortOrder, String query) throws Exception;

    List<Manga> importMangas(MangaSource source, String country) throws Exception;

    List<Integer> getRecentAndFavoriteIds() throws Exception;

    List<Manga> getRecommendations(String country, Integer sourceId, List<Integer> userMangaIds,
                             int currentMangaId) throws Exception;

    /**
     * Returns a plain boolean and declares no checked exception.
     */
    boolean isDownloadMangaAllowed(int mangaId);

    /**
     * sourceIds is one String, unlike the other methods, which take a source as an int or a
     * MangaSource.
     */
    List<MangaCrossSearchResult> crossSearch(String sourceIds, String keyword, String locale) throws Exception;

    /**
     * Takes the manga ids and their last updates as two separate lists.
     */
    List<Manga> getMangasByIds(List<Integer> mangaIds, List<Long> lastUpdates) throws Exception;

    void updateChapter(Manga manga, MangaChapter chapter) throws Exception;

    /**
     * progress is an int passed together with the manga and the chapter it applies to.
     */
    void updateChapterProgress(Manga manga, MangaChapter chapter, int progress) throws Exception;

    void updateManga(Manga manga) throws Exception;

    /**
     * Returns Integer ids computed from two chapter lists and declares no checked exception,
     * unlike most methods here.
     */
    List<Integer> diffChapterIds(List<MangaChapter> oldChapters, List<MangaChapter> newChapters);

    /**
     * Runs fetchMissingFavorites first.
     */
    void syncFavorites() throws Exception;

    void fetchMissingFavorites() throws Exception;

    String getCountryName() throws Exception;

    void clearCache() throws Exception;
}
