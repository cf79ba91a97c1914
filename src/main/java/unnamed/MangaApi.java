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
    SparseArray<List<Integer>> getMangaIdsByType(String gwid, int[] excludeForTypes, List<Integer> bibliography) throws Exception;

    Manga getMangaUpdate(Integer sourceId, Integer mangaId, Date lastRead) throws Exception;

    MangaSyncResult syncManga(Long muid, Integer status, String imported) throws Exception;

    ListMangaWrapper getMangaList(Integer status, String type) throws Exception;

    MangaInfoWrapper getMangaInfo(Integer muid, Integer since, long gwid) throws Exception;

    List<MangaSource> getMangaSources() throws Exception;

    List<String> getChapterNames(Integer mangaId, Integer chapterId) throws Exception;

    List<MangaUpdateInfo> getMangaUpdates(String gwid, int start) throws Exception;

    List<Integer> getMangaIdList(String gwid, Integer since, List<Integer> bibliography, int start) throws Exception;

    List<MangaCrossSearchResult> searchManga(String gwid, String query, String deviceId) throws Exception;

    List<Integer> getFilteredIds(List<Integer> mangaIds, String gwid) throws Exception;

    List<Manga> getMangaByIds(List<Integer> mangaIds, List<Long> updatedAts) throws Exception;

    boolean hasUpdatedSince(String gwid, Date since) throws Exception;

    String getVersion() throws Exception;

    List<String> getPageUrls(Integer mangaId, Integer chapterId) throws Exception;
}
