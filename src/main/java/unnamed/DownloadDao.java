package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.model.MangaDownloadInfo;
import com.zalsavel.mangarock.android.lib.model.RequestHeader;

import java.util.Collection;
import java.util.List;

/**
 * Storage for chapter download tasks (MangaChapterEntry), their pages, request headers and page
 * download info.
 */
public interface DownloadDao {
    Cursor queryAll();

    int count();

    Cursor queryByMangaId(int mangaId) throws Exception;

    Cursor queryBySourceId(int sourceId) throws Exception;

    Cursor queryActive();

    List<String> getFilePaths(long id) throws Exception;

    MangaChapterEntry getById(long id);

    void pauseDownloads(List<Integer> ids) throws Exception;

    void resumeDownloads(List<Integer> ids) throws Exception;

    Cursor queryByFilter(DownloadFilter filter);

    Cursor queryFilteredAll(DownloadFilter filter);

    void startDownloads(List<Integer> ids) throws Exception;

    void insertInfo(MangaDownloadInfo info);

    void insert(PageDownloadInfo info);

    List<ChapterPage> getSegments(MangaChapterEntry task) throws Exception;

    void updateTask(MangaChapterEntry task) throws Exception;

    /**
     * Rebuilds the task's page list from pages. Already finished pages are reused only when their
     * index and URL match.
     */
    void updateChapterFiles(MangaChapterEntry task, List<String> pages) throws Exception;

    void deleteTask(MangaChapterEntry task) throws Exception;

    void deleteTaskList(List<MangaChapterEntry> list) throws Exception;

    /**
     * Returns the row count reported by the store.
     */
    int updateById(long id, ContentValues values) throws Exception;

    int deleteByIds(int id, long... ids) throws Exception;

    List<MangaChapterEntry> loadTasks(int id) throws Exception;

    /**
     * Returns null when no stored task qualifies.
     */
    MangaChapterEntry findNextTask(int id);

    /**
     * The ids are varargs, so the call may pass none.
     */
    void updateAll(ContentValues values, Long... ids) throws Exception;

    void saveTask(MangaChapterEntry task) throws Exception;

    void insertAll(Collection<PageDownloadInfo> infos);

    void deleteAll(Collection<PageDownloadInfo> infos);

    Collection<PageDownloadInfo> getAllInfos();

    /**
     * Returns the entry with this id as found by the store.
     */
    PageDownloadInfo getInfo(long id);

    List<RequestHeader> getRequestHeaders(MangaChapterEntry task) throws Exception;

    void deleteSegments(MangaChapterEntry task) throws Exception;

    void deleteContents(MangaChapterEntry task) throws Exception;
}
