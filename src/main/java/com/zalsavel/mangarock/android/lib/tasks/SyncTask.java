/*
 * A scheduled task whose execute only writes a log line. It first runs at the given timestamp, by
 * default START_DELAY (30000 ms) from now, and with mRepeatAfter of 21600000 ms it repeats six
 * hours after each completed run.
 */
package com.zalsavel.mangarock.android.lib.tasks;

import com.j256.ormlite.table.DatabaseTable;
import com.synebex.us.App;

import unnamed.OrmliteMangaCacheService;

@DatabaseTable(tableName = ScheduledTask.TABLE_NAME)
public class SyncTask extends ScheduledTask {
    
    public static final String TASK_TAG = "SyncTask";
    
    private static final String TAG = "SyncTask";
    
    public SyncTask() {
        this(START_DELAY + System.currentTimeMillis());
    }
    
    public SyncTask(long timestamp) {
        cache = OrmliteMangaCacheService.getInstance(App.getAppContext());
        mRepeatAfter = 21600000L;
        mTimestamp = timestamp;
        mTaskTag = TASK_TAG;
    }
    
    @Override
    public void execute() throws Exception {
        LOG.info(TAG, "Executing sync task");
    }
}
