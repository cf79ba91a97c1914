/*
 * Stores download tasks and their child rows (pages and request headers) through the shared
 * database helper, and turns per-manga pause, resume and start requests into batches of task ids
 * for DownloadManager. updateChapterFiles reconciles a task's stored pages with a new list of page
 * URLs, keeping finished pages whose URL is unchanged and removing the others together with their
 * files on disk. findNextTask picks which task of a chapter should run next. Task writes through
 * updateTask keep the runState already stored, while saveTask writes the task and its children as
 * given.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.model.MangaDownloadInfo;
import com.zalsavel.mangarock.android.lib.model.RequestHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DownloadDaoImpl extends BaseDao implements DownloadDao {

    public DownloadDaoImpl(Context context) {
        super(context);
    }

    @Override
    public DownloadTask getById(long id) {
        return database.findById(id, DownloadTask.class);
    }

    @Override
    public int updateStatus(int status, long... taskIds) throws Exception {
        return database.updateTaskStatus(status,taskIds);
    }

    @Override
    public void updateAll(ContentValues values, Long... ids) throws Exception {
        database.updateTasks(values, ids);
    }

    @Override
    public void updateTask(DownloadTask task) throws Exception {
        DownloadTask old = database.findById(task.taskId, DownloadTask.class);
        // The stored runState wins over the caller's in-memory value; a task with no stored row is
        // saved with its own runState.
        if (old != null) task.runState = old.runState;
        database.save(task);
    }

    @Override
    public List<RequestHeader> getRequestHeaders(DownloadTask task) throws Exception {
        // Matches headers by the task_id column; getSegments below does the same for pages.
        return database.findByField(task, RequestHeader.class,"task_id");
    }

    @Override
    public List<ChapterPage> getSegments(DownloadTask task) throws Exception {
        return database.findByField(task, ChapterPage.class,"task_id");
    }

    @Override
    public void deleteTask(DownloadTask task) throws Exception {
        if (task.prefetch && DownloadStatus.isPaused(task.status)) {
        }
        // Child rows are removed from the task's in-memory header and page lists first, then the
        // task row itself by id.
        database.deleteAll(task.getHeaders());
        database.deleteAll(task.getPages());
        database.deleteById(task.taskId, DownloadTask.class);
    }

    @Override
    public void deleteContents(DownloadTask task) throws Exception {
        // Same child removal as deleteTask, but the task row stays.
        database.deleteAll(task.getHeaders());
        database.deleteAll(task.getPages());
    }

    @Override
    public void deleteHeaders(DownloadTask task) throws Exception {
        database.deleteAll(task.getHeaders());
    }

    @Override
    public void updateChapterFiles(DownloadTask task, List<String> contentUrls) throws Exception {
        // Create a new chapterpage from contentUrls
        List<ChapterPage> newPages = ChapterPage.fromUrls(contentUrls);
        List<ChapterPage> existingPages;
        // A task with no page list counts as having zero stored pages, which sends any non-empty
        // URL list into the directory reset branch below.
        if (task.getPages() != null) existingPages = task.getPages();
        else existingPages = new ArrayList<>();
        List<String> urls = urlsOf(existingPages);
        // finalFiles is indexed in step with existingPages: the loop below reads
        // finalFiles.get(position) for the page at the same position.
        List<String> finalFiles = PathBuilder.buildPaths(urls, task.storagePath);

        List<String> filesToDelete = new ArrayList<>();
        List<ChapterPage> pagesToDelete = new ArrayList<>();
        // Counters restart from zero; completedPages is rebuilt only from pages kept in the
        // matching loop, and progress stays 0.
        task.completedPages = 0;
        task.progress = 0;
        int position = 0;

        // A changed page count discards every stored page and file; only equal counts are compared
        // page by page. Example: 10 stored pages and 12 URLs drop all 10, while 10 and 10 with new
        // URLs at positions 3 and 7 keep at most the other 8, counting only those that are ready.
        if (existingPages.size() != contentUrls.size()) {
            if (existingPages.size() > 0) {
                // drop all existing pages and their files
                pagesToDelete.addAll(existingPages);
                filesToDelete.addAll(finalFiles);
            }
            else {
                // overwrite existing directory
                StorageUtils.deleteFile(task.storagePath);
                // mkdir makes only the last directory of storagePath, so its parent must already
                // exist for the empty directory to come back.
                File root = new File(task.storagePath);
                root.mkdir();
            }
        }
        else {
            for (ChapterPage page : existingPages) {
                // Safe to index newPages by position here because this branch runs only when both
                // lists have the same length.
                ChapterPage newPage = newPages.get(position);
                // A page is kept only when it is ready and its URL equals the new one at the same
                // position, ignoring case; the stored ChapterPage then replaces the fresh one, so
                // its saved state carries over.
                if (DownloadStatus.isReady(page.status) &&
                        page.url.equalsIgnoreCase(newPage.url)) {
                    newPages.set(position, page);
                    task.completedPages++;
                } else {
                    pagesToDelete.add(page);
                    filesToDelete.add(finalFiles.get(position));
                }
                position++;
            }
        }

        // Delete all old pages
        database.deleteAll(pagesToDelete);

        // Delete files
        for (String filePath : filesToDelete) {
            // Both the page file and its .temp companion are deleted; File.delete just returns
            // false when a file is missing.
            new File(filePath).delete();
            String dlFilePath = filePath + ".temp";
            new File(dlFilePath).delete();
        }

        // Save pages to task
        task.setPages(newPages);
        // updateTask stores the task with its new page list and reset counters while keeping the
        // stored runState; the pages are then saved on their own, including the kept ones.
        updateTask(task);
        database.saveAll((Collection<ChapterPage>) newPages);
    }

    @Override
    public void saveTask(DownloadTask task) throws Exception {
        database.save(task);
        // Pages and headers are written only when the task carries those lists.
        if (task.getPages() != null) {
            database.saveAll(task.getPages());
        }
        if (task.getHeaders() != null) {
            database.saveAll(task.getHeaders());
        }
    }

    @Override
    public void deleteTaskList(List<DownloadTask> tasks) throws Exception {
        List<ChapterPage> segments = new ArrayList<>();
        List<RequestHeader> headers = new ArrayList<>();

        // Task rows go first; children are then gathered from each task's in-memory lists, and
        // tasks with null lists add nothing.
        database.deleteAll(tasks);
        for (DownloadTask task : tasks) {
            if (task.getPages() != null) {
                segments.addAll(task.getPages());
            }
            if (task.getHeaders() != null) {
                headers.addAll(task.getHeaders());
            }
        }
        database.deleteAll(segments);
        database.deleteAll(headers);
    }

    @Override
    public int updatePage(long requestId, ContentValues values) throws Exception {
        return database.updateRequest(requestId, values);
    }

    @Override
    public List<String> getPageUrls(long taskId) throws Exception {
        return database.getChapterUrls(taskId);
    }

    @Override
    public Cursor queryByMangaId(int mangaId) throws Exception {
        return database.queryChaptersNotDownloaded(mangaId);
    }

    @Override
    public void resumeDownloads(List<Integer> mangaIds) throws Exception {
        for(int mangaId:mangaIds) {
            // Only started tasks of the manga are read, and only the paused ones are collected; an
            // empty cursor skips the loop and resume is still called once per manga with an empty
            // array.
            Cursor c = database.queryStartedTasksOfManga(mangaId);
            List<Long> ids = new ArrayList<>();
            c.moveToFirst();
            while (!c.isAfterLast()) {
                int status = c.getInt(c.getColumnIndex("status"));
                long id = c.getLong(c.getColumnIndex("id"));
                if (DownloadStatus.isPaused(status)) {
                    ids.add(id);
                }
                c.moveToNext();
            }
            DownloadManager.getInstance().resume(ids.toArray(new Long[ids.size()]));
        }
    }

    @Override
    public void pauseDownloads(List<Integer> mangaIds) throws Exception {
        for(int mangaId:mangaIds) {
            Cursor c = database.queryStartedTasksOfManga(mangaId);
            List<Long> ids = new ArrayList<>();
            c.moveToFirst();
            while (!c.isAfterLast()) {
                int status = c.getInt(c.getColumnIndex("status"));
                long id = c.getLong(c.getColumnIndex("id"));
                // The inverse of resumeDownloads: every started task that is not paused is
                // collected and passed to pause.
                if (!DownloadStatus.isPaused(status)) {
                    ids.add(id);
                }
                c.moveToNext();
            }
            DownloadManager.getInstance().pause(ids.toArray(new Long[ids.size()]));
        }
    }

    @Override
    public void startDownloads(List<Integer> mangaIds) throws Exception {
        List<DownloadTask> tasks = database.getTasksOfChapters(mangaIds);
        if (tasks != null) {
            // The array has one slot per task, but only ready tasks fill theirs; the other slots
            // stay null when the array goes to resume.
            Long[] ids = new Long[tasks.size()];
            for (int i=0;i<tasks.size();i++) {
                DownloadTask task = tasks.get(i);
                if (DownloadStatus.isReady(task.status)) {
                    ids[i] = task.taskId;
                }
            }
            DownloadManager.getInstance().resume(ids);
        }
    }

    @Override
    public Cursor queryFilteredAll(DownloadFilter filter) {
        Cursor c;
        // A null filter or any filter other than MangaIdFilter falls back to all started tasks.
        if (filter == null) {
            c = database.queryStartedTasks();
        }
        else if (filter instanceof MangaIdFilter){
            c = database.queryStartedTasksOfManga(((MangaIdFilter) filter).getMangaId());
        }
        else {
            c = database.queryStartedTasks();
        }
        return c;
    }

    @Override
    public Cursor queryByFilter(DownloadFilter filter) {
        Cursor c;
        // As in queryFilteredAll, only a MangaIdFilter narrows the pending tasks to one manga.
        if (filter == null) {
            c = database.queryPendingTasks();
        }
        else if (filter instanceof MangaIdFilter){
            c = database.queryPendingTasksOfManga(((MangaIdFilter) filter).getMangaId());
        }
        else {
            c = database.queryPendingTasks();
        }
        return c;
    }

    @Override
    public DownloadTask findNextTask(int chapterId) {
        DownloadTask prioritizedTask = null;
        int prioritizedStatus = 0;

        List<DownloadTask> tasks = database.getTasksOfChapter(chapterId);
        if (tasks != null) {
            // A ready prefetch task is taken at once; otherwise the last task of the highest priority wins
            for (DownloadTask task : tasks) {
                // Tasks with runState 2, hidden tasks and tasks with status 1 or 194 are never
                // chosen.
                if (task.runState == 2) continue;
                if (task.hidden) continue;
                if (task.status == 1) continue;
                if (task.status == 194) continue;
                if (DownloadStatus.isReady(task.status)) {
                    if (task.prefetch) {
                        return task;
                    }
                    prioritizedTask = task;
                    prioritizedStatus = 3;
                }
                else if (prioritizedStatus < 3){
                    if (!DownloadStatus.isWaiting(task.status)){
                        prioritizedTask = task;
                        prioritizedStatus = 2;
                    }
                    else if (prioritizedStatus < 2) {
                        prioritizedTask = task;
                        prioritizedStatus = 1;
                    }
                }
            }
        }

        return prioritizedTask;
    }

    @Override
    public int count() {
        // Counts unfinished tasks across all manga.
        return database.countUnfinishedTasks();
    }

    @Override
    public Cursor queryFinished() {
        return database.queryEndedTasksWithPages();
    }

    @Override
    public Cursor queryDeletedOrCancelled() {
        return database.queryDeletedTasks();
    }

    @Override
    public Cursor queryProgress(int mangaId) throws Exception {
        return database.queryTaskProgress(mangaId);
    }

    @Override
    public List<DownloadTask> loadTasks(int mangaId) throws Exception {
        Cursor cursor = database.queryTaskProgress(mangaId);
        List<DownloadTask> tasks = new ArrayList<>(cursor.getCount());
        // Placing the cursor before the first row lets moveToNext visit every row, the first
        // included, whatever position the cursor came back in.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            DownloadTask task = new DownloadTask();
            task.loadFromCursor(cursor);
            tasks.add(task);
        }
        return tasks;
    }

    @Override
    public void insertInfo(MangaDownloadInfo info) {
        database.save(info);
    }

    @Override
    public TaskPoolEntry getPoolEntry(long id) {
        return database.findById(id, TaskPoolEntry.class);
    }

    @Override
    public void insert(TaskPoolEntry entry) {
        database.save(entry);
    }

    @Override
    public void insertAll(Collection<TaskPoolEntry> entries) {
        database.saveAll(entries);
    }

    @Override
    public Collection<TaskPoolEntry> getPoolEntries() {
        return database.findAll(TaskPoolEntry.class);
    }

    @Override
    public void deleteAll(Collection<TaskPoolEntry> entries) {
        database.deleteAll(entries);
    }

    private List<String> urlsOf(List<ChapterPage> pages)
    {
        // Keeps list order and copies each page's url as it is, null included.
        List<String> urls = new ArrayList<>();
        for (ChapterPage page : pages) {
            urls.add(page.url);
        }
        return urls;
    }
}
