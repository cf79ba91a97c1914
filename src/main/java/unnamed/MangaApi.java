/*
 * Backend contract for manga catalog data. It covers source lists, per-source manga ids and lists,
 * sync and update checks, details by id or date, chapter and page URLs, recommendations, id
 * filtering and cross-source search. ServiceLocator.getApi hands out a MangaRockApi as this type.
 * Every method declares throws Exception, so callers must handle any failure type.
 */
package unnamed;

import android.util.SparseArray;

import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaSyncResult;
import com.zalsavel.mangarock.android.lib.model.MangaUpdateInfo;
import com.zalsavel.mangarock.android.lib.model.wrapper.ListMangaWrapper;
import com.zalsavel.mangarock.android.lib.model.wrapper.MangaInfoWrapper;

import java.util.Date;
import java.util.List;

public interface MangaApi {
    /**
     * Results come back in an android SparseArray keyed by int, where each entry holds a list of
     * manga ids.
     */
    SparseArray<List<Integer>> fetchMangaIdsBySource(String country, int[] excludedSourceIds, List<Integer> userMangaIds) throws Exception;

    Manga fetchMangaByDate(Integer sourceId, Integer mangaId, Date since) throws Exception;

    MangaSyncResult fetchSyncResult(Long lastUpdate, Integer sourceId, String country) throws Exception;

    ListMangaWrapper fetchMangaList(Integer sourceId, String country) throws Exception;

    MangaInfoWrapper fetchMangaInfo(Integer sourceId, Integer mangaId, long lastUpdate) throws Exception;

    List<MangaSource> getMangaSources() throws Exception;

    List<String> getChapterUrls(Integer mangaId, Integer chapterId) throws Exception;

    List<MangaUpdateInfo> fetchUpdateInfos(String country, int sourceId) throws Exception;

    List<Integer> fetchRecommendedIds(String country, Integer sourceId, List<Integer> userMangaIds, int mangaId) throws Exception;

    /**
     * Unlike the other methods, this one takes the sources as a single String rather than as
     * integer ids.
     */
    List<MangaCrossSearchResult> crossSearch(String sourceIds, String keyword, String locale) throws Exception;

    List<Integer> getFilteredIds(List<Integer> mangaIds, String country) throws Exception;

    /**
     * Takes the ids and the last-update times as two separate lists.
     */
    List<Manga> fetchMangasByIds(List<Integer> mangaIds, List<Long> lastUpdates) throws Exception;

    boolean hasUpdatedSince(String country, Date since) throws Exception;

    String fetchCountryName() throws Exception;

    List<String> getPageUrls(Integer mangaId, Integer chapterId) throws Exception;
}
