/*
 * Runs the chapter download queue on top of DownloadDao rows and the in-process DownloadPool.
 * Stored task rows are the queue, and a pool entry marks a task whose threads run now. The first
 * updateTasks call of a process turns pool rows left by an earlier process back into statuses
 * before the queue is read. Starting a task loads its pages, registers it in the pool and then
 * starts its threads. Pause, resume and cancel signal the pool entry of a running task and write
 * the stored row of any other task.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import com.synebex.us.App;
import com.zalsavel.mangarock.android.lib.downloads.BackgroundService;
import com.zalsavel.mangarock.android.lib.downloads.DownloadReceiver;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaDownloadInfo;
import com.zalsavel.mangarock.android.lib.model.RequestHeader;
import com.zalsavel.mangarock.android.lib.model.SourceHeader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chapter download queue. BackgroundService calls updateTasks to start queued tasks (status
 * 1) while fewer than the concurrency limit run; each started task gets its page URLs and
 * THREADS_PER_TASK DownloadThreads, and the last of them hands the task back through dequeueTask.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final int THREADS_PER_TASK = 2;
    /**
     * Lazily created under the class lock, so every caller shares one queue and one retry map.
     */
    private static DownloadManager instance;

    private final Logger logger = CrashlyticsLogger.getInstance();
    /** Tasks queued again for a retry, with the uptime they wait for. */
    private final Map<Long, Long> retryAt = new ConcurrentHashMap<>();
    /**
     * Volatile because setConcurrency may run on another thread than the worker reading it in
     * updateTasks; a value of 0 or less starts nothing.
     */
    private volatile int concurrency = 2;
    /**
     * Read and set only in updateTasks on the worker thread; with one instance the leftover
     * restore runs once per process.
     */
    private boolean restored;

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private static DownloadDao dao() {
        return DaoProvider.getInstance().getDownloadDao();
    }

    /**
     * One-column update used for the status and control writes through DownloadDao.updateAll.
     */
    private static ContentValues values(String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return values;
    }

    /** The number of tasks that download at the same time. */
    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    /**
     * Queues one task per chapter, with the source's request headers, stores the manga's name and
     * cover for the Downloads lists, and starts the service on the queue.
     */
    public void enqueueChapters(int sourceId, int mangaId, List<Integer> chapterIds, List<String> names) throws Exception {
        List<SourceHeader> sourceHeaders = DaoProvider.getInstance().getSourceDao().getSourceHeaders(sourceId);
        // chapterIds and names are read in step, so names needs at least as many entries as
        // chapterIds.
        for (int i = 0; i < chapterIds.size(); i++) {
            DownloadTask task = new DownloadTask();
            task.sourceId = sourceId;
            task.mangaId = mangaId;
            task.chapterId = chapterIds.get(i);
            task.chapterTitle = names.get(i);
            task.status = 1;
            task.persisted = true;
            // The page URLs are loaded once for the task, and once more for each reload (189).
            task.reloadCount = 1;
            task.storagePath = PathBuilder.chapterDir(mangaId, task.chapterId);
            dao().saveTask(task);
            // The headers need the task's id, so they are stored with a second save.
            List<RequestHeader> headers = new ArrayList<>();
            // A source with no stored headers still saves the task with an empty header list.
            if (sourceHeaders != null) {
                for (SourceHeader sourceHeader : sourceHeaders) {
                    RequestHeader header = new RequestHeader();
                    header.task = task;
                    header.header = sourceHeader.header;
                    header.value = sourceHeader.value;
                    headers.add(header);
                }
            }
            task.setHeaders(headers);
            dao().saveTask(task);
        }
        // A manga that is not found leaves no MangaDownloadInfo row, but its chapter tasks stay
        // queued.
        Manga manga = DaoProvider.getInstance().getMangaDao().getMangaById(mangaId);
        if (manga != null) {
            MangaDownloadInfo info = new MangaDownloadInfo();
            info.mangaId = mangaId;
            info.mangaName = manga.getName();
            info.thumbnailUrl = manga.getThumbnailUrl();
            info.totalChapters = manga.getTotalChapters();
            dao().insertInfo(info);
        }
        // The service calls updateTasks, which starts the new rows once pool slots are free.
        BackgroundService.start(App.getAppContext(), BackgroundService.ACTION_DOWNLOAD_SERVICE_UPDATE_TASKS);
    }

    /**
     * Starts queued tasks, in queue order, while fewer than the concurrency limit run. Returns the
     * time in ms until a task waiting to retry is due, or -1 when none waits. Runs on the
     * service's worker thread.
     */
    public long updateTasks(Context context) throws Exception {
        DownloadDao dao = dao();
        if (!restored) {
            restored = true;
            restoreLeftovers(dao);
        }
        long wait = -1;
        // With no filter the cursor's row order decides which queued task starts first.
        Cursor cursor = dao.queryByFilter(null);
        try {
            // Both bounds are checked on each pass, so the loop stops as soon as the pool is full,
            // and the rows left wait for the next call.
            while (DownloadPool.getInstance().size() < concurrency && cursor.moveToNext()) {
                long taskId = cursor.getLong(cursor.getColumnIndex("id"));
                Long due = retryAt.get(taskId);
                long now = SystemClock.uptimeMillis();
                if (due != null && due > now) {
                    // A row still waiting takes no slot, and wait keeps the soonest due time: with
                    // tasks due in 5000 and 2000 ms it ends at 2000.
                    wait = wait < 0 ? due - now : Math.min(wait, due - now);
                    continue;
                }
                // Once due, the retry mark is dropped, so later passes treat the task as plain
                // queued.
                retryAt.remove(taskId);
                DownloadTask task = dao.getById(taskId);
                // The row is read again by id because the cursor row may be stale; only queued
                // tasks not already in the pool start, so a running task is not started a second
                // time.
                if (task != null && task.status == 1 && !DownloadPool.getInstance().contains(taskId)) {
                    start(context, dao, task);
                }
            }
        } finally {
            // The cursor is closed even when starting a task throws.
            cursor.close();
        }
        return wait;
    }

    /**
     * Tasks that a process which ended left running go back to the queue, or stay paused or
     * cancelled as asked.
     */
    private void restoreLeftovers(DownloadDao dao) throws Exception {
        Collection<TaskPoolEntry> entries = dao.getPoolEntries();
        if (entries == null) {
            return;
        }
        for (TaskPoolEntry entry : entries) {
            // Cancel wins over pause: an entry with both flags gets 490, and one with neither flag
            // is queued again with 1.
            dao.updateAll(values("status", entry.canceled ? 490 : entry.paused ? 193 : 1), entry.taskId);
        }
        // The entries are deleted only after every status is written.
        dao.deleteAll(entries);
    }

    /**
     * Loads the task's stored pages and headers, rebuilds its pages from the chapter's page URLs
     * (keeping the pages already done) and starts its threads. A task whose URLs can't be loaded
     * fails with 491.
     */
    private void start(Context context, DownloadDao dao, DownloadTask task) throws Exception {
        try {
            List<ChapterPage> pages = dao.getSegments(task);
            if (pages != null) {
                // Rows come back in row order, while updateChapterFiles and the threads go by
                // page index.
                Collections.sort(pages);
            }
            task.setPages(pages);
            task.setHeaders(dao.getRequestHeaders(task));
            task.status = 192;
            dao.updateChapterFiles(task, DaoProvider.getInstance().getChapterDao().getPageUrls(task.chapterId, task.mangaId));
        } catch (Exception e) {
            logger.warn(TAG, "Can't load the pages of task " + task.taskId + ": " + e.getMessage());
            task.status = 491;
            task.errorMessage = e.getMessage();
            // The task never joins the pool, so no dequeueTask call follows, and later passes skip
            // it since its status is no longer 1.
            dao.updateTask(task);
            return;
        }
        // Up to THREADS_PER_TASK threads, never more than pages and at least one: 5 pages give 2
        // threads, 1 page gives 1, and 0 pages still gives 1.
        int threads = Math.max(1, Math.min(THREADS_PER_TASK, task.getPages().size()));
        DownloadThread.DownloadTaskState state = new DownloadThread.DownloadTaskState(task, threads);
        // The task joins the pool before its threads start, so a thread that ends at once finds
        // its entry in dequeueTask, and the next pass counts it against the concurrency limit.
        DownloadPool.getInstance().add(task, state);
        // One RequestQueue sized to the page count is shared by all of the task's threads.
        RequestQueue queue = new RequestQueue(task.getPages().size());
        for (int i = 0; i < threads; i++) {
            new DownloadThread(context, null, task, DownloadStorage.getInstance(context), queue, i, state).start();
        }
    }

    /**
     * Called by the last thread of a task when it ends. A retry (194), restart (190) or URL
     * reload (189) goes back to the queue, a retry after the delay its threads chose. Screens get
     * the task's final status.
     */
    public void dequeueTask(int chapterId, int mangaId, long taskId, int status, int priority) throws Exception {
        TaskPoolEntry entry = DownloadPool.getInstance().remove(taskId);
        // A task not in the pool is ignored, so a second call for the same task does nothing.
        if (entry == null) {
            return;
        }
        if (status == 194 || status == 190 || status == 189) {
            // A delay of 0 leaves no retry mark, so the task may start on the next pass; a 30000
            // ms delay at uptime 100000 marks it due at 130000.
            if (entry.state.retryDelayMs > 0) {
                retryAt.put(taskId, SystemClock.uptimeMillis() + entry.state.retryDelayMs);
            }
            DownloadTask task = dao().getById(taskId);
            task.status = 1;
            // Only a URL reload raises reloadAttempts and reloadCount.
            if (status == 189) {
                task.reloadAttempts++;
                task.reloadCount++;
            }
            dao().updateTask(task);
        }
        // Screens hear every ending, requeued or final, with the pages the threads completed; this
        // method does not start the service, so a requeued task waits for the next updateTasks
        // call.
        DownloadReceiver.notifyRequestStatus(App.getAppContext(), chapterId, taskId, 0, null, status, entry.state.completedRequests);
    }

    /** Tells screens how many pages of a running task are done. */
    public void updateCompletedRequests(long taskId, int completedRequests) {
        TaskPoolEntry entry = DownloadPool.getInstance().get(taskId);
        // An ended task is no longer in the pool, so progress reported after dequeueTask is
        // dropped; 192 reports the task as running.
        if (entry != null) {
            DownloadReceiver.notifyRequestStatus(App.getAppContext(), entry.task.chapterId, taskId, 0, null, 192, completedRequests);
        }
    }

    /**
     * Running tasks stop after their current chunk with status 193; the others are marked paused.
     */
    public void pause(Long[] ids) throws Exception {
        for (Long id : ids) {
            // stop returns null for a task that is not running, and only then is the stored status
            // written here.
            if (id != null && DownloadPool.getInstance().stop(id, 1) == null) {
                dao().updateAll(values("status", 193), id);
            }
        }
    }

    /**
     * Queues the tasks again and starts the service on the queue. A running task that is still
     * stopping for a pause restarts instead. Null ids are skipped.
     */
    public void resume(Long[] ids) throws Exception {
        for (Long id : ids) {
            if (id == null) {
                continue;
            }
            TaskPoolEntry entry = DownloadPool.getInstance().get(id);
            if (entry == null) {
                dao().updateAll(values("status", 1), id);
            } else if (entry.state.getStatus() == 1) {
                DownloadPool.getInstance().stop(id, 3);
            }
        }
        // The service is started even when every id was null.
        BackgroundService.start(App.getAppContext(), BackgroundService.ACTION_DOWNLOAD_SERVICE_UPDATE_TASKS);
    }

    /** Queues the given stored tasks again. */
    public void restoreQueue(Long[] ids) throws Exception {
        resume(ids);
    }

    /**
     * Cancels tasks (control 2). A running task's threads stop and delete its files, and
     * CleanupTask removes its rows later; a task that is not running is removed with its files
     * now.
     */
    public void cancel(Long[] ids) throws Exception {
        DownloadDao dao = dao();
        for (Long id : ids) {
            if (id == null) {
                continue;
            }
            // Control 2 is written first for every id, so the row is marked cancelled whether or
            // not the task is running.
            dao.updateAll(values("control", 2), id);
            if (DownloadPool.getInstance().stop(id, 2) == null) {
                DownloadTask task = dao.getById(id);
                if (task != null) {
                    // deleteTask receives the task with its pages and headers loaded.
                    task.setPages(dao.getSegments(task));
                    task.setHeaders(dao.getRequestHeaders(task));
                    dao.deleteTask(task);
                    // The files go after the rows; a task row that is not found leaves any files
                    // in place.
                    StorageUtils.deleteFile(task.storagePath);
                }
            }
        }
    }
}
