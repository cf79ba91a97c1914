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

/**
 * Access to manga, their chapters and searches across sources. Most methods declare Exception, so
 * callers must handle store or network failures.
 */
public interface MangaDao {
    Cursor queryFavorites(String title) throws Exception;

    /**
     * The enabled and sort arguments are strings, not flags or enums.
     */
    MangaLatestFragment.CursorResult loadLatest(int sourceId, String enabled, boolean get,
                                                     int state, int languageId, String sort) throws Exception;

    Manga getMangaById(int id) throws Exception;

    void removeRecent(List<Object> entities) throws Exception;

    void removeFavorites(List<Object> entities) throws Exception;

    void deleteManga(Manga manga) throws Exception;

    /**
     * A manga is looked up by its id together with its source id.
     */
    Manga getMangaByKey(int mangaId, int sourceId) throws Exception;

    Manga findMangaByDate(int date, int status, Date startDate, boolean partial) throws Exception;

    Cursor queryByName(String name) throws Exception;

    Cursor queryRecentManga(String author) throws Exception;

    Manga getMangaByIndex(int captureId, int pageNumber) throws Exception;

    MangaSyncResult updateMangas(String url, int sourceId, long fileSize) throws Exception;

    Cursor queryFavorites() throws Exception;

    /**
     * Unlike most methods here, this declares no checked exception.
     */
    RecentManga getRecentManga(int index);

    MangaInfoWrapper getMangaInfo(int id, int sourceId) throws Exception;

    /**
     * The result groups matching manga under the source they came from.
     */
    HashMap<MangaSource, List<Manga>> getDiscoveryMangas(String title, List<MangaSource> sources,
                                                    List<Integer> sourceIds) throws Exception;

    List<Integer> getChapterIds(int mangaId) throws Exception;

    List<Integer> getFavoriteIds() throws Exception;

    List<MangaUpdateInfo> fetchUpdates(int mangaId, String config) throws Exception;

    Cursor queryMangas(MangaSource source, String enabled, int state, List<String> output, int format, String error) throws Exception;

    List<Manga> importMangas(MangaSource source, String newUrl) throws Exception;

    List<Integer> getDefaultOptions() throws Exception;

    List<Manga> getRecommendations(String sourceTitle, Integer sourceId, List<Integer> options,
                             int position) throws Exception;

    /**
     * Declares no checked exception, so a failed lookup cannot surface through a throws clause.
     */
    boolean isDownloadMangaAllowed(int mangaId);

    List<MangaCrossSearchResult> crossSearch(String s, String author, String earlyUpdateEnabled) throws Exception;

    /**
     * Takes int ids and long ids as two separate lists.
     */
    List<Manga> getMangasByIds(List<Integer> ids, List<Long> longIds) throws Exception;

    void updateChapter(Manga newManga, MangaChapter updateInfo) throws Exception;

    /**
     * The progress is an int passed together with both the manga and the chapter.
     */
    void updateChapterProgress(Manga manga, MangaChapter chapter, int progress) throws Exception;

    void updateManga(Manga manga) throws Exception;

    /**
     * Compares two chapter lists and returns ids; this method declares no checked exception.
     */
    List<Integer> diffChapterIds(List<MangaChapter> currentChapters, List<MangaChapter> oldChapters);

    /**
     * Runs endBatch first.
     */
    void syncFavorites() throws Exception;

    void endBatch() throws Exception;

    String getCountryName() throws Exception;

    void clearCache() throws Exception;
}
