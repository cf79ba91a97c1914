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
     * with mode 2 are deleted together with their file; tasks still in the pool are left alone.
     */
    private void cleanupDownloadTasks() throws Exception {
        Cursor cursor = null;
        try {
            cursor = AccountManager.getRequestDao().queryDownloadTasks();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DownloadTask downTask = new DownloadTask().fromCursor(cursor);
                // check if task still exists in pool or not
                if (!DownloadPool.getInstance().contains(downTask.taskId)) {
                    // State and progress are re-read from the download DAO, so the delete decision
                    // uses stored values rather than only the cursor row.
                    downTask.setState(DaoProvider.getInstance().getDownloadDao().getState(downTask));
                    downTask.setProgress(DaoProvider.getInstance().getDownloadDao().getProgress(downTask));
                    // delete zombie task from database
                    if (downTask.deleted || downTask.mode == 2) {
                        DaoProvider.getInstance().getDownloadDao().delete(downTask);
                        StorageUtils.deleteFile(downTask.filePath);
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
     * mode 2 are written back, and a failed one with storageType 1 also loses its file. Unfinished
     * requests stay unchanged.
     */
    private void cleanupRequests() throws Exception {
        Cursor cursor = null;
        try {
            cursor = AccountManager.getRequestDao().queryRequests();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DownloadTask request = new DownloadTask().fromCursor(cursor);
                // check if task still exists in pool or not
                if (!DownloadPool.getInstance().contains(request.taskId)) {
                    request.setState(AccountManager.getRequestDao().getState(request));
                    request.setProgress(AccountManager.getRequestDao().getProgress(request));
                    // return finished requests to database
                    if (!request.deleted && request.mode != 2 && DownloadStatus.isFinished(request.status)) {
                        AccountManager.getRequestDao().update(request);
                        // delete failed download
                        if (request.storageType == 1 && DownloadStatus.isFailed(request.status)) {
                            StorageUtils.deleteFile(request.filePath);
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
