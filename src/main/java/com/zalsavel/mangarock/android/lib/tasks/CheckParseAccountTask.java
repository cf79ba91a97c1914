/*
 * A scheduled task stored in the shared ScheduledTask table. It refreshes the account service and
 * saves the current user when the service does not yet know this device's id. When no user is
 * logged in but the stored account state still reads 1, it resets that state to 0. By default it
 * first runs START_DELAY (30000 ms) after construction, or at the timestamp given to the second
 * constructor.
 */
package com.zalsavel.mangarock.android.lib.tasks;

import com.j256.ormlite.table.DatabaseTable;
import com.synebex.us.App;
import com.parse.ParseUser;

import unnamed.AccountManager;
import unnamed.AppSettings;
import unnamed.OrmliteMangaCacheService;
import unnamed.StorageUtils;

@DatabaseTable(tableName = ScheduledTask.TABLE_NAME)
public class CheckParseAccountTask extends ScheduledTask {
    
    public static final String TASK_TAG = "CheckParseAccountTask";
    private static final long serialVersionUID = 4304100298533865393L;
    
    private static final String TAG = "CheckParseAccountTask";
    
    public CheckParseAccountTask() {
        this(START_DELAY + System.currentTimeMillis());
    }
    
    public CheckParseAccountTask(long timestamp) {
        cache = OrmliteMangaCacheService.getInstance(App.getAppContext());
        // 21600000 ms is six hours, so after each completed run postExecute sets mTimestamp to now
        // plus six hours through nextTime.
        mRepeatAfter = 21600000L;
        mTimestamp = timestamp;
        mTaskTag = TASK_TAG;
    }
    
    @Override
    public void execute() throws Exception {
        LOG.info(TAG, "Executing check Parse account task");
        super.execute();
        AccountManager.getAccountService().refresh();
        String deviceId = StorageUtils.getDeviceId2(App.getAppContext());
        // check user is stored in parse or not
        if (!AccountManager.getAccountService().hasDevice(deviceId))
            AccountManager.getAccountService().saveUser(AccountManager.getAccountService().getCurrentUser());
        
        if (!AccountManager.getAccountService().isLoggedIn() && AppSettings.getAccountState() == 1) {
            ParseUser parseUser = ParseUser.getCurrentUser();
            // The ParseUser object id is passed when a current Parse user exists, and null
            // otherwise.
            AppSettings.setAccountState(0, parseUser != null ? parseUser.getObjectId() : null);
        }
    }
}
