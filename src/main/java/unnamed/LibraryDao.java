package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaCategoryMap;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;

import java.util.List;

/**
 * Library-specific queries on top of DataAccess. Every Cursor returned here stays open until the
 * caller closes it, as with any Android Cursor.
 */
public interface LibraryDao extends DataAccess {

    List<Long> getMangaIds();

    List<Integer> getCategoryIds();

    List<Integer> getFavoriteIds();

    List<MangaChapter> getChapters(int mangaId, boolean skipUpdate);

    List<String> getChapterUrls(long chapterId);

    List<DownloadTask> getChaptersByCategory(int catId);

    Cursor queryByName(String sourceName);

    Cursor queryByUrl(String url);

    Cursor queryFavorites();

    Cursor queryCategory(int categoryId);

    Cursor queryAllCategories();

    Cursor queryMangaFiltered(int categoryId,String order,int limit,List<String> sources,int status,String term);

    /**
     * Unlike queryMangaFiltered, this pages with page and pageSize rather than a single limit.
     */
    Cursor queryMangaPage(int categoryId, String orderBy, int page, int pageSize, String term);

    Cursor queryMangaInfo(int mangaId);

    Cursor queryMangaByCategory(int categoryId);

    Cursor queryRecentManga();

    Cursor queryHeaders(String urlPattern) throws Exception;

    /**
     * ChapterStore.getChapters has the same signature and declares throws Exception.
     */
    Cursor queryChapters(int mangaId, boolean skipUpdates, boolean include);

    Cursor queryUnreadAll();

    Cursor queryUnread(int mangaId);

    Cursor queryDownloads();

    Cursor queryDownloadsByManga(int mangaId);

    Cursor queryRecent();

    Cursor queryHistory(int limit);

    Cursor queryBySource(final String source);

    Cursor queryUpdates();

    String getHeaderValue(String key);

    String getSourceName(int sourceId);

    int countFavorites();

    int countCategory(int id);

    boolean isUpdating();

    boolean hasDownloads();

    boolean isEmpty();

    boolean hasUpdates();

    int insertCategoryMaps(List<MangaCategoryMap> maps);

    List<DownloadTask> getMangaByIds(List<Integer> ids);

    void updateChapters(ContentValues values, Long... chapterIds);

    int updateById(long id, ContentValues values);

    int updateCategoryIds(int categoryId, long... mangaIds);

    int countChapters(int mangaId);

    /**
     * Unlike most methods here, these two propagate failures instead of only reporting them.
     */
    void insertMangas(List<Manga> mangas) throws Exception;

    int updateMangas(List<Manga> Mangas) throws Exception;

    void deleteCategory(int catId);

}
