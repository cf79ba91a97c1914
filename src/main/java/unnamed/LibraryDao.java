/*
 * Extends the generic DataAccess with further reads and writes used by the library screens and
 * task handling. Most lookups return an Android Cursor; the rest return lists of ids, chapters,
 * download tasks or URLs, category name strings, booleans from the has methods, or int results
 * from several update and delete methods. Three of the methods declare throws Exception.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaCategoryMap;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;

import java.util.List;

public interface LibraryDao extends DataAccess {

    List<Long> getUnpersistedTaskIds();

    List<Integer> getFavoriteIds();

    List<Integer> getRecentIds();

    List<MangaChapter> getChapters(int mangaId, boolean ascending);

    List<String> getChapterUrls(long taskId);

    List<DownloadTask> getTasksOfChapter(int chapterId);

    Cursor queryByName(String name);

    Cursor searchFavorites(String query);

    Cursor queryFavorites();

    Cursor queryChaptersNotDownloaded(int mangaId);

    Cursor queryEndedTasksWithPages();

    Cursor queryMangaFiltered(int sourceId,String country,int status,List<String> categoryIds,int sortOrder,String query);

    /**
     * Like queryMangaFiltered without the category ids, over the mangas that have update rows.
     */
    Cursor queryMangaPage(int sourceId, String country, int status, int sortOrder, String query);

    Cursor queryPendingTasksOfManga(int mangaId);

    Cursor queryMangasOfSource(int sourceId);

    Cursor queryDeletedTasks();

    /**
     * Together with insertMangas and deleteMangas, one of the three methods here that declare
     * throws Exception.
     */
    Cursor queryFavoriteRows(String name) throws Exception;

    /**
     * ChapterStore.getChapters has the same signature and declares throws Exception.
     */
    Cursor queryChapters(int mangaId, boolean downloadedOnly, boolean ascending);

    Cursor queryFavoriteSyncStates();

    Cursor queryTaskProgress(int mangaId);

    Cursor queryStartedTasks();

    Cursor queryDownloadsByManga(int mangaId);

    Cursor queryPendingTasks();

    Cursor queryStartedTasksOfManga(int mangaId);

    Cursor queryRecentMangas(final String query);

    Cursor queryScheduledTasks();

    String getCategoryNames(String categories);

    String getCategoryNames(int mangaId);

    int countUnfinishedTasks();

    int deleteUpdateInfos(int sourceId);

    boolean hasCheckParseAccountTask();

    boolean hasCleanupTask();

    boolean hasSyncMangasTask();

    boolean hasSyncFavoriteTask();

    int deleteCategoryMaps(List<MangaCategoryMap> maps);

    List<DownloadTask> getTasksOfChapters(List<Integer> chapterIds);

    /**
     * Takes boxed Long ids, while updateTaskStatus takes primitive long ids; a long[] cannot be
     * passed here as the varargs.
     */
    void updateTasks(ContentValues values, Long... taskIds);

    int updateRequest(long requestId, ContentValues values);

    int updateTaskStatus(int status, long... taskIds);

    int deleteChapters(int mangaId);

    void insertMangas(List<Manga> mangas) throws Exception;

    int deleteMangas(List<Manga> mangas) throws Exception;

    void deleteSourceMangas(int sourceId);

}
