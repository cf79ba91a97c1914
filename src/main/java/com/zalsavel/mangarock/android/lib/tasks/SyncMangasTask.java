/*
 * A one-shot scheduled task that refreshes the latest manga list for the current source. It syncs
 * only when a source is selected, the local cache holds mangas of that source, and the source
 * service has that source stored. It then loads the latest list and records its count in
 * AppSettings. When that list is empty or marked for reload, it fetches updates and overwrites the
 * count with the number of updates.
 */
package com.zalsavel.mangarock.android.lib.tasks;

import android.database.Cursor;

import com.j256.ormlite.table.DatabaseTable;
import com.synebex.us.App;
import com.synebex.us.fragments.MangaLatestFragment;
import com.zalsavel.mangarock.android.lib.model.MangaSource;

import java.util.List;

import unnamed.AccountManager;
import unnamed.AppSettings;
import unnamed.OrmliteMangaCacheService;

@DatabaseTable(tableName = ScheduledTask.TABLE_NAME)
public class SyncMangasTask extends ScheduledTask {
    public static final String TASK_TAG = "SyncMangasTask";
    
    private static final String TAG = "SyncMangasTask";
    
    public SyncMangasTask() {
        
        cache = OrmliteMangaCacheService.getInstance(App.getAppContext());
        // An mRepeatAfter of -1 makes canRepeat false, so postExecute never puts the task back to
        // ready after it finishes.
        mRepeatAfter = -1;
        mTimestamp = START_DELAY + System.currentTimeMillis();
        mTaskTag = TASK_TAG;
    }
    
    @Override
    public void execute() throws Exception {
        LOG.info(TAG, "Executing sync manga task");
        
        String country = AccountManager.getCountry();
        MangaSource mangaSource = AccountManager.getSourceService().getCurrentSource();
        if (mangaSource != null) {
            Cursor cursor = cache.queryMangasOfSource(mangaSource.getId());
            boolean isStoredToLocal = AccountManager.getSourceService().hasSource(mangaSource.getId());
            boolean needSync = cursor != null && !cursor.isClosed()
                               && cursor.getCount() > 0 && isStoredToLocal;
            // The cache cursor is only used for its count, so it is closed here, before any
            // loading starts.
            if (cursor != null) {
                cursor.close();
            }
            
            if (needSync) {
                MangaLatestFragment.CursorResult cursorResult = AccountManager
                        .getMangaService()
                        .loadLatest(mangaSource.getId(), AccountManager.getCountry(), false, 0, 0, null);
                // This count from the first load is kept unless fetchUpdates later returns a
                // non-null list, whose size replaces it.
                AppSettings.setMangaCount(cursorResult.cursor.getCount());
                // force reload if local cache is empty
                boolean reload = cursorResult.cursor.getCount() <= 0 || cursorResult.reload;
                cursorResult.cursor.close();
                if (reload) {
                    List updates = AccountManager
                            .getMangaService()
                            .fetchUpdates(mangaSource.getId(), country);
                    if (updates != null) {
                        AppSettings.setMangaCount(updates.size());
                        LOG.info(TAG, "Number of updates: " + updates.size());
                    }
                }
            }
        }
        
    }
    
}
