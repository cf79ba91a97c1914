/*
 * Declares storage for download tasks and their related rows: Cursor queries over pending,
 * started, finished or deleted tasks, updates of tasks and pages by id, task pool entries, request
 * headers and per-manga download info. In DownloadDaoImpl the List<Integer> arguments of
 * pauseDownloads, resumeDownloads and startDownloads are manga ids, used to find tasks whose ids
 * are then handed to DownloadManager.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.model.MangaDownloadInfo;
import com.zalsavel.mangarock.android.lib.model.RequestHeader;

import java.util.Collection;
import java.util.List;

/**
 * Storage for chapter download tasks (DownloadTask), their pages, request headers and page
 * download info.
 */
public interface DownloadDao {
    Cursor queryFinished();

    int count();

    Cursor queryByMangaId(int mangaId) throws Exception;

    Cursor queryProgress(int mangaId) throws Exception;

    Cursor queryDeletedOrCancelled();

    List<String> getPageUrls(long taskId) throws Exception;

    DownloadTask getById(long id);

    void pauseDownloads(List<Integer> ids) throws Exception;

    void resumeDownloads(List<Integer> ids) throws Exception;

    Cursor queryByFilter(DownloadFilter filter);

    Cursor queryFilteredAll(DownloadFilter filter);

    void startDownloads(List<Integer> ids) throws Exception;

    void insertInfo(MangaDownloadInfo info);

    void insert(TaskPoolEntry entry);

    List<ChapterPage> getSegments(DownloadTask task) throws Exception;

    void updateTask(DownloadTask task) throws Exception;

    void updateChapterFiles(DownloadTask task, List<String> pages) throws Exception;

    void deleteTask(DownloadTask task) throws Exception;

    void deleteTaskList(List<DownloadTask> list) throws Exception;

    int updatePage(long requestId, ContentValues values) throws Exception;

    /**
     * Task ids are varargs, so one call can change the status of several tasks; the int result
     * comes from the database helper.
     */
    int updateStatus(int status, long... taskIds) throws Exception;

    List<DownloadTask> loadTasks(int mangaId) throws Exception;

    /**
     * Returns the one task of a chapter chosen by the priority rules in DownloadDaoImpl, or null
     * when no task qualifies.
     */
    DownloadTask findNextTask(int chapterId);

    /**
     * Applies the same column values to every task whose id is listed.
     */
    void updateAll(ContentValues values, Long... ids) throws Exception;

    void saveTask(DownloadTask task) throws Exception;

    void insertAll(Collection<TaskPoolEntry> entries);

    void deleteAll(Collection<TaskPoolEntry> entries);

    Collection<TaskPoolEntry> getPoolEntries();

    TaskPoolEntry getPoolEntry(long id);

    List<RequestHeader> getRequestHeaders(DownloadTask task) throws Exception;

    void deleteHeaders(DownloadTask task) throws Exception;

    void deleteContents(DownloadTask task) throws Exception;
}
