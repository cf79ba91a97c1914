/*
 * A scheduled task that first runs about START_DELAY (30000 ms) after construction and asks the
 * manga service to sync favorites; with mRepeatAfter set to ONE_HOUR, postExecute reschedules it
 * one hour after each completed run.
 */
package com.zalsavel.mangarock.android.lib.tasks;

import com.j256.ormlite.table.DatabaseTable;
import com.synebex.us.App;

import unnamed.AccountManager;
import unnamed.OrmliteMangaCacheService;

@DatabaseTable(tableName = ScheduledTask.TABLE_NAME)
public class SyncFavoriteTask extends ScheduledTask {
    
    public static final String TASK_TAG = "SyncFavoriteTask";
    
    private static final String TAG = "SyncFavoriteTask";
    
    public SyncFavoriteTask() {
        cache = OrmliteMangaCacheService.getInstance(App.getAppContext());
        mRepeatAfter = ONE_HOUR;
        mTimestamp = START_DELAY + System.currentTimeMillis();
        mTaskTag = TASK_TAG;
    }
    
    @Override
    public void execute() throws Exception {
        LOG.info(TAG, "Executing sync favorites task");
        
        AccountManager.getMangaService().syncFavorites();
    }
}
