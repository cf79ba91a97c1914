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
    SparseArray<List<Integer>> fetchMangaIdsBySource(String gwid, int[] excludeForTypes, List<Integer> bibliography) throws Exception;

    Manga fetchMangaByDate(Integer sourceId, Integer mangaId, Date lastRead) throws Exception;

    MangaSyncResult fetchSyncResult(Long muid, Integer status, String imported) throws Exception;

    ListMangaWrapper fetchMangaList(Integer status, String type) throws Exception;

    MangaInfoWrapper fetchMangaInfo(Integer muid, Integer since, long gwid) throws Exception;

    List<MangaSource> getMangaSources() throws Exception;

    List<String> getChapterUrls(Integer mangaId, Integer chapterId) throws Exception;

    List<MangaUpdateInfo> fetchUpdateInfos(String gwid, int start) throws Exception;

    List<Integer> searchMangaIds(String gwid, Integer since, List<Integer> bibliography, int start) throws Exception;

    List<MangaCrossSearchResult> crossSearch(String gwid, String query, String deviceId) throws Exception;

    List<Integer> getFilteredIds(List<Integer> mangaIds, String gwid) throws Exception;

    List<Manga> fetchMangasByIds(List<Integer> mangaIds, List<Long> updatedAts) throws Exception;

    boolean hasUpdatedSince(String gwid, Date since) throws Exception;

    String fetchCountryName() throws Exception;

    List<String> getPageUrls(Integer mangaId, Integer chapterId) throws Exception;
}
