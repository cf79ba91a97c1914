package com.zalsavel.mangarock.android.lib.tasks;

import android.database.Cursor;
import android.os.SystemClock;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Random;

import unnamed.AdPolicy;
import unnamed.CrashlyticsLogger;
import unnamed.Entity;
import unnamed.LibraryDao;
import unnamed.Logger2;
import unnamed.WrappedException;

/**
 * Base row for every scheduled task; subclasses map to this same table. Only the annotated fields
 * are stored, so mFuzz, LOG and cache come from each new instance.
 */
@DatabaseTable(tableName = ScheduledTask.TABLE_NAME)
public class ScheduledTask implements Entity {
    private static final long serialVersionUID = 3290697042651944781L;
    public static final String TABLE_NAME = "ScheduledTask";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_NUM_RETRIES = "retries";
    public static final String COLUMN_NAME = "task_name";
    public static final String COLUMN_TAG = "task_tag";
    public static final String COLUMN_REPEAT_AFTER = "repeat_after";
    public static final String COLUMN_RETRY_AFTER = "retry_after";
    
    protected Logger2 LOG;
    
    /**
     * Approximate time delay in ms before a newly created task first runs.
     */
    protected static final long START_DELAY = 30000;
    /**
     * Delay for failed task, measured in seconds
     */
    public static final int RETRY_FIRST_DELAY = 30;
    
    /**
     * Status of task that is ready to start
     */
    public static final int STATUS_READY = 0;
    
    /**
     * Status of task that is currently running
     */
    public static final int STATUS_RUNNING = 1;
    
    /**
     * Status of task that is scheduled to retry after a failure
     */
    public static final int STATUS_WAITING_TO_RETRY = 2;
    /**
     * Status of task that is currently waiting for network connectivity
     */
    public static final int STATUS_WAITING_FOR_NETWORK = 3;
    
    /**
     * Status of task that is finished
     */
    public static final int STATUS_DONE = 100;
    
    /**
     * Status of task that is finished with error
     */
    public static final int STATUS_FAILED = -1;
    
    /**
     * The default limit on retries for failed scheduled tasks
     */
    private static final int DEFAULT_MAX_RETRIES = 2;
    
    /**
     * The 30L keeps this in long arithmetic, since 2,592,000,000 ms exceeds Integer.MAX_VALUE.
     */
    protected static final long ONE_MONTH = 30L * 24 * 60 * 60 * 1000;
    
    protected static final long ONE_DAY = 24 * 60 * 60 * 1000;
    
    protected static final long ONE_HOUR = 60 * 60 * 1000;
    
    protected static final long HALF_HOUR = ONE_HOUR / 2;
    
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    public long mId;
    
    @DatabaseField(columnName = COLUMN_STATUS)
    public int mStatus;
    
    @DatabaseField(columnName = COLUMN_NAME)
    public String mName;
    
    @DatabaseField(columnName = COLUMN_NUM_RETRIES)
    public int mNumRetries;
    
    @DatabaseField(columnName = COLUMN_TIMESTAMP)
    public long mTimestamp;
    
    /**
     * Values of 0 or below mean the task does not repeat.
     */
    @DatabaseField(columnName = COLUMN_REPEAT_AFTER)
    public long mRepeatAfter = -1;
    
    @DatabaseField(columnName = COLUMN_TAG)
    public String mTaskTag;
    
    public static Random sRandom = new Random(SystemClock.uptimeMillis());
    
    protected LibraryDao cache;
    
    /**
     * Per-instance jitter in 0–1000, which spreads the first retry delay over 30–60 s.
     */
    private int mFuzz = sRandom.nextInt(1001);
    
    public ScheduledTask() {
        LOG = CrashlyticsLogger.getInstance();
        mName = this.getClass().getName();
    }
    
    public void execute() throws Exception {
        
    };
    
    public void determineErrorStatus(Exception e) {
        // A WrappedException always leads to waiting for network, whatever the retry count.
        // Otherwise, with the default limit of 2, the first two failures retry and the third
        // fails.
        if (e instanceof WrappedException)
            mStatus = STATUS_WAITING_FOR_NETWORK;
        else if (mNumRetries < getMaxRetries())
            mStatus = STATUS_WAITING_TO_RETRY;
        else
            mStatus = STATUS_FAILED;
    }
    
    /**
     * Completes this task.
     * 
     * @param nowInMillis
     *            the current time in millisecond
     */
    public void postExecute(long nowInMillis) {
        // Branches on the mStatus left by execute or determineErrorStatus.
        if (mStatus == STATUS_DONE) {
            // A done task that does not repeat stays STATUS_DONE.
            if (canRepeat()) {
                mStatus = STATUS_READY;
                mTimestamp = nextTime(nowInMillis);
            }
        } else {
            // Incremented before restartTime, so the backoff there sees at least 1.
            mNumRetries++;
            if (mStatus == STATUS_WAITING_TO_RETRY) {
                // The delay is added to the later of the stored mTimestamp and nowInMillis.
                mTimestamp = Math.max(mTimestamp, nowInMillis) + restartTime(nowInMillis);
            }
            
            // A repeating task that ran out of retries is rescheduled for its next period instead
            // of staying failed; mNumRetries is not reset.
            if (mStatus == STATUS_FAILED && canRepeat()) {
                mStatus = STATUS_READY;
                mTimestamp = nextTime(nowInMillis);
            }
        }
    }
    
    /**
     * How many times to retry this scheduled task when it fails. Override this
     * method if you want to do something different than the default limit of
     * {@link #DEFAULT_MAX_RETRIES} retries.
     * 
     * @return the number of retries this task will be given before it's
     *         considered as <code>STATUS_FAILED</code>.
     */
    protected int getMaxRetries() {
        return DEFAULT_MAX_RETRIES;
    }
    
    /**
     * How long until the next round of this task. Override
     * this method to determine the next time run.
     * 
     * @param nowInMillis
     *            the currently time in millisecond
     * @return the time in the future to resume, or -1 if the task does not repeat
     */
    public long nextTime(long nowInMillis) {
        return mRepeatAfter <= 0 ? -1 : nowInMillis + mRepeatAfter;
    }
    
    public boolean canRepeat() {
        return mRepeatAfter > 0;
    }
    
    /**
     * If the current task is ready to go as a function of it's place in a
     * queue.
     * 
     * @param now
     *            the current time in millis, should normally be constant
     *            throughout the tasks loop (examining each task in the queue)
     * @return whether the task may be started now
     */
    public boolean isReadyToStart(long now) {
        switch (mStatus) {
        
            case STATUS_READY:
                if (mTimestamp <= now)
                    return true;
                return false;
            
            // A task still marked running always reports ready, without any timestamp check.
            case STATUS_RUNNING:
                return true;
                
            case STATUS_WAITING_TO_RETRY:
                if (mTimestamp <= now)
                    return true;
                return false;
            
            // Ignores mTimestamp; only the connection state decides.
            case STATUS_WAITING_FOR_NETWORK:
                if (AdPolicy.getConnectionState(true, true) == 1)
                    return true;
                return false;
            
            case STATUS_FAILED:
                return false;
            
            case STATUS_DONE:
                return false;
            
            default:
                return false;
        }
    }
    
    private long restartTime(long nowInMillis) {
        if (mNumRetries != 0) {
            // exponential backoff
            long exponentialBackoff = RETRY_FIRST_DELAY * (mFuzz + 1000) * (1 << (mNumRetries - 1));
            if (nextTime(nowInMillis) > 0) {
                return Math.min(exponentialBackoff, nextTime(nowInMillis));
            }
            return exponentialBackoff;
        }
        return nowInMillis;
    }
    
    /**
     * Done and failed are the only terminal states; both waiting states count as incomplete.
     */
    public boolean isCompleted() {
        return mStatus == STATUS_DONE || mStatus == STATUS_FAILED;
    }
    
    /**
     * Restores only the persisted columns. mFuzz keeps this instance's own random value, and cache
     * is not set here.
     */
    public ScheduledTask fromCursor(Cursor cursor) {
        mId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        mName = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
        mNumRetries = cursor.getInt(cursor.getColumnIndex(COLUMN_NUM_RETRIES));
        mRepeatAfter = cursor.getLong(cursor.getColumnIndex(COLUMN_REPEAT_AFTER));
        mStatus = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
        mTaskTag = cursor.getString(cursor.getColumnIndex(COLUMN_TAG));
        mTimestamp = cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP));
        return this;
    }
}
