package com.zalsavel.mangarock.android.lib.tasks;

import android.database.Cursor;

import com.j256.ormlite.table.DatabaseTable;
import com.synebex.us.App;

import unnamed.AccountManager;
import unnamed.DaoProvider;
import unnamed.DownloadPool;
import unnamed.DownloadStatus;
import unnamed.DownloadTask;
import unnamed.OrmliteMangaCacheService;
import unnamed.StorageUtils;

/**
 * Shares the ScheduledTask table with the other tasks; mName holds the concrete class name. Runs
 * every 6 h (21600000 ms), first about 30 s after creation.
 */
@DatabaseTable(tableName = ScheduledTask.TABLE_NAME)
public class CleanupTask extends ScheduledTask {
    public static final String TASK_TAG = "CleanupTask";
    
    private static final String TAG = "CleanupTask";
    
    public CleanupTask() {
        
        cache = OrmliteMangaCacheService.getInstance(App.getAppContext());
        mRepeatAfter = 21600000L;
        mTimestamp = START_DELAY + System.currentTimeMillis();
        mTaskTag = TASK_TAG;
    }
    
    @Override
    public void execute() throws Exception {
        LOG.info(TAG, "Executing cleanup task");
        cleanupDownloadTasks();
        cleanupRequests();
    }
    
    /**
     * Only downloads no longer in the DownloadPool are touched. Of those, rows flagged deleted or
     * with control 2 are deleted with their pages, headers and files; tasks still in the pool are
     * left alone.
     */
    private void cleanupDownloadTasks() throws Exception {
        Cursor cursor = null;
        try {
            cursor = AccountManager.getRequestDao().queryDeletedOrCancelled();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DownloadTask downTask = AccountManager.getRequestDao().getById(cursor.getLong(cursor.getColumnIndex("id")));
                // check if task still exists in pool or not
                if (!DownloadPool.getInstance().contains(downTask.taskId)) {
                    // Pages and headers are read from the download DAO, so the delete below removes
                    // them with the task row.
                    downTask.setPages(DaoProvider.getInstance().getDownloadDao().getSegments(downTask));
                    downTask.setHeaders(DaoProvider.getInstance().getDownloadDao().getRequestHeaders(downTask));
                    // delete zombie task from database
                    if (downTask.deletedInDb || downTask.runState == 2) {
                        DaoProvider.getInstance().getDownloadDao().deleteTask(downTask);
                        StorageUtils.deleteFile(downTask.storagePath);
                    }
                }
                cursor.moveToNext();
            }
            LOG.debug(TAG, cursor.getCount() + " downloads deleted");
        } finally {
            cursor.close();
        }
        
    }
    
    /**
     * Only requests no longer in the pool are touched. Finished ones that are not deleted and not
     * control 2 lose their page and header rows, and a failed one with storageType 1 also loses
     * its file. Unfinished requests stay unchanged.
     */
    private void cleanupRequests() throws Exception {
        Cursor cursor = null;
        try {
            cursor = AccountManager.getRequestDao().queryFinished();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DownloadTask request = AccountManager.getRequestDao().getById(cursor.getLong(cursor.getColumnIndex("id")));
                // check if task still exists in pool or not
                if (!DownloadPool.getInstance().contains(request.taskId)) {
                    request.setPages(AccountManager.getRequestDao().getSegments(request));
                    request.setHeaders(AccountManager.getRequestDao().getRequestHeaders(request));
                    // remove the page and header rows of finished requests from the database
                    if (!request.deletedInDb && request.runState != 2 && DownloadStatus.isFinished(request.status)) {
                        AccountManager.getRequestDao().deleteContents(request);
                        // delete failed download
                        if (request.storageType == 1 && DownloadStatus.isFailed(request.status)) {
                            StorageUtils.deleteFile(request.storagePath);
                        }
                    }
                }
                cursor.moveToNext();
            }
            LOG.debug(TAG, cursor.getCount() + " downloads cleaned-up");
        } finally {
            cursor.close();
        }
    }
    
    private void silentCleanup() {
        
    }
}
