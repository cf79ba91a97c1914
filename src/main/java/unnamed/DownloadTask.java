/*
 * Maps one chapter download to a row through ORMLite annotations and carries in-memory state used
 * by the queue and the threads. Status, control, counters, paths and errors are stored columns.
 * Pages, headers, progress and network flags live only in the object; DownloadManager.start and
 * loadFromCursor fill them. setPages links each page back to its task, and getNetworkState tells
 * whether downloading may go on.
 */
package unnamed;

import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsavel.mangarock.android.lib.model.RequestHeader;

import java.util.List;

/**
 * One chapter download (table "DownloadTask"): the chapter, its status and control state, the
 * directory its page files go to, and, in memory, its pages and request headers.
 */
@DatabaseTable(tableName = "DownloadTask")
public class DownloadTask implements Entity {
    /**
     * Generated by the database on the first save, so a new task has id 0 until then.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    public long taskId;

    @DatabaseField(columnName = "manga_id")
    public int mangaId;

    @DatabaseField(columnName = "chapter_id")
    public int chapterId;

    @DatabaseField(columnName = "source_id")
    public int sourceId;

    /**
     * 1 queued, 192 running, 193 paused, 491 page URLs not loaded; see DownloadStatus for the
     * groups.
     */
    @DatabaseField(columnName = "status")
    public int status;

    /** 2 once the download is cancelled. */
    @DatabaseField(columnName = "control")
    public int runState;

    @DatabaseField(columnName = "deleted")
    public boolean deletedInDb;

    @DatabaseField(columnName = "persisted")
    public boolean persisted;

    @DatabaseField(columnName = "priority")
    public int priority;

    @DatabaseField(columnName = "num_requests_success")
    public int successCount;

    @DatabaseField(columnName = "chapter_title")
    public String chapterTitle;

    @DatabaseField(columnName = "storage_path")
    public String storagePath;

    @DatabaseField(columnName = "num_retries")
    public int retryCount;

    /**
     * Starts at 1 on enqueue and grows by one, with reloadAttempts, on each URL reload (189).
     */
    @DatabaseField(columnName = "reload_count")
    public int reloadCount;

    @DatabaseField(columnName = "reload_attempts")
    public int reloadAttempts;

    @DatabaseField(columnName = "error_code")
    public int errorCode;

    @DatabaseField(columnName = "error_msg")
    public String errorMessage;

    /** 0: the page file is opened again for every chunk (DownloadStorage destination 0). */
    public int storageType;
    public int chapterNumber;
    public int progress;
    public long totalSizeBytes;
    public int completedPages;
    public boolean prefetch;
    public boolean hidden;
    /** Whether the finished download succeeded; set by onFinished. */
    public boolean succeeded;
    public boolean networkWaiting;

    /** Read from the OrmliteMangaCacheService.queryTaskProgress cursor by loadFromCursor. */
    public String name;
    public int total;
    public int downloaded;

    /**
     * Not stored; null until set, and DownloadManager.start loads both from the dao before the
     * threads run.
     */
    private List<ChapterPage> pages;
    private List<RequestHeader> headers;

    public List<ChapterPage> getPages() {
        return pages;
    }

    public void setPages(List<ChapterPage> pages) {
        this.pages = pages;
        if (pages != null) {
            for (ChapterPage page : pages) {
                // Each page's task is set to this one, replacing any earlier link.
                page.task = this;
            }
        }
    }

    public List<RequestHeader> getHeaders() {
        return headers;
    }

    public void setHeaders(List<RequestHeader> headers) {
        this.headers = headers;
    }

    /**
     * 1 when a usable connection is up, 3 when only mobile data is up and downloads are set to
     * Wi-Fi only, 2 when there is no connection.
     */
    public int getNetworkState() {
        // The first check uses the widest settings, and any result but 1 means no network (2).
        if (AdPolicy.getConnectionState(true, true) != 1) {
            return 2;
        }
        // With Wi-Fi only off, this repeats the first check with the same arguments and gives 1;
        // with it on, a result other than 1 gives 3.
        return AdPolicy.getConnectionState(!AppSettings.isDownloadWithWifiOnly(), true) == 1 ? 1 : 3;
    }

    public String describeNetworkState(int state) {
        // Any state other than 3 reads as no connection, including 1.
        return state == 3 ? "waiting for Wi-Fi" : "no network connection";
    }

    public void setNetworkWaiting(boolean waiting) {
        networkWaiting = waiting;
    }

    /**
     * Called once the task reaches a final status.
     */
    public void onFinished() {
        // Success is 200 to 299; any other final status, such as 490 or 491, leaves it false.
        succeeded = DownloadStatus.isSuccess(status);
    }

    /**
     * Reads a row of OrmliteMangaCacheService.queryTaskProgress: the task id, chapter name and the
     * pages done out of all.
     */
    public void loadFromCursor(Cursor cursor) {
        // The column names are the aliases of that query.
        taskId = cursor.getLong(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex("chapter_name"));
        downloaded = cursor.getInt(cursor.getColumnIndex("success_requests"));
        total = cursor.getInt(cursor.getColumnIndex("total_requests"));
    }
}
