/*
 * Maps one page of a chapter download to an ORMLite row, one field per column, with the owning
 * DownloadTask as a foreign key. fromUrls builds a task's unsaved pages from its URL list, giving
 * each its index and file name. isComplete checks both the stored status and the file on disk, and
 * compareTo sorts pages by index.
 */
package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a chapter download (table "Request"): its URL, status, byte counts and file names.
 */
@DatabaseTable(tableName = "Request")
public class ChapterPage implements Entity, Comparable<ChapterPage> {
    @DatabaseField(generatedId = true, columnName = "id")
    public long requestId;

    /**
     * Foreign field stored in task_id; it must be set before isComplete, which reads its
     * storagePath.
     */
    @DatabaseField(foreign = true, columnName = "task_id")
    public DownloadTask task;

    @DatabaseField(columnName = "request_index")
    public int requestIndex;

    @DatabaseField(columnName = "url")
    public String url;

    @DatabaseField(columnName = "status")
    public int status;

    @DatabaseField(columnName = "errorMsg")
    public String errorMessage;

    @DatabaseField(columnName = "retry_after")
    public int retryAfter;

    @DatabaseField(columnName = "numfailed")
    public int retryCount;

    @DatabaseField(columnName = "current_bytes")
    public long downloadedBytes;

    /** -1 until the size is known, so a new page is never taken as already complete. */
    @DatabaseField(columnName = "total_bytes")
    public long totalBytes = -1;

    /** The file being written (the ".temp" file while downloading). */
    @DatabaseField(columnName = "file_name")
    public String tempPath;

    /** The page file's name in the task directory, from PathBuilder.fileName. */
    @DatabaseField(columnName = "page_file")
    public String fileName;

    @DatabaseField(columnName = "mimetype")
    public String mimeType;

    @DatabaseField(columnName = "etag")
    public String etag;

    /**
     * Not annotated as a column, so it is never stored and is false on every page loaded from the
     * database.
     */
    public boolean noResume;

    /**
     * True when the page downloaded and its file is in the task directory.
     */
    public boolean isComplete() {
        // Status alone is not enough: a success whose file is gone from the task directory counts
        // as not complete.
        return DownloadStatus.isSuccess(status) && new File(task.storagePath, fileName).exists();
    }

    /**
     * One new page per URL, in the same order.
     */
    public static List<ChapterPage> fromUrls(List<String> urls) {
        List<ChapterPage> pages = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            ChapterPage page = new ChapterPage();
            // Index i ties the page to its place in the list, e.g. the third URL gets index 2 and
            // PathBuilder.fileName(2); task and status are left for the caller to set.
            page.requestIndex = i;
            page.url = urls.get(i);
            page.fileName = PathBuilder.fileName(i);
            pages.add(page);
        }
        return pages;
    }

    @Override
    public int compareTo(ChapterPage other) {
        // Subtraction orders pages by ascending index: 2 against 5 gives -3, so page 2 sorts
        // first. Indices from fromUrls are never negative, so the difference cannot overflow.
        return requestIndex - other.requestIndex;
    }
}
