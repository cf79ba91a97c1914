package com.zalsavel.mangarock.android.lib.downloads;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.zalsavel.mangarock.android.lib.tasks.ScheduledTask;

import unnamed.CrashlyticsLogger;
import unnamed.DaoProvider;
import unnamed.DownloadManager;
import unnamed.Logger;
import unnamed.ScheduleController;

/**
 * Runs the download queue and the scheduled tasks on one worker thread.
 * ACTION_DOWNLOAD_SERVICE_UPDATE_TASKS starts queued downloads in the free slots;
 * ACTION_SCHEDULE_TASK runs the due ScheduledTask rows. Each posts itself again for the time its
 * next waiting item is due. An intent without an action (a restart, or the app's start) does
 * both.
 */
public class BackgroundService extends Service {
    public static final String ACTION_DOWNLOAD_SERVICE_UPDATE_TASKS = "com.zalsavel.mangarock.android.lib.downloads.ACTION_DOWNLOAD_SERVICE_UPDATE_TASKS";
    public static final String ACTION_SCHEDULE_TASK = "com.zalsavel.mangarock.android.lib.downloads.ACTION_SCHEDULE_TASK";
    private static final String TAG = "BackgroundService";
    /** How often tasks waiting for a network check the connection again. */
    private static final long NETWORK_CHECK_DELAY = 60 * 1000;

    private final Logger logger = CrashlyticsLogger.getInstance();
    private HandlerThread thread;
    private Handler handler;

    private final Runnable updateTasks = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            try {
                long wait = DownloadManager.getInstance().updateTasks(BackgroundService.this);
                if (wait >= 0) {
                    handler.postDelayed(this, wait);
                }
            } catch (Exception e) {
                logger.warn(TAG, "Can't update the download tasks: " + e.getMessage());
            }
        }
    };

    private final Runnable scheduleTasks = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            try {
                long wait = runDueTasks();
                if (wait >= 0) {
                    handler.postDelayed(this, wait);
                }
            } catch (Exception e) {
                logger.warn(TAG, "Can't run the scheduled tasks: " + e.getMessage());
            }
        }
    };

    /** Starts the service with the action; null does both. */
    public static void start(Context context, String action) {
        Intent intent = new Intent(context, BackgroundService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action == null || ACTION_DOWNLOAD_SERVICE_UPDATE_TASKS.equals(action)) {
            handler.post(updateTasks);
        }
        if (action == null || ACTION_SCHEDULE_TASK.equals(action)) {
            handler.post(scheduleTasks);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        thread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Adds the periodic tasks that are missing, then runs each due task once: done, or the status
     * its failure calls for, then rescheduled by postExecute and saved, or deleted once
     * completed. Returns the time in ms until the next task is due, or -1 when none is left.
     */
    private long runDueTasks() {
        ScheduleController tasks = (ScheduleController) DaoProvider.getInstance().getScheduledTaskDao();
        tasks.addDefaultTasks();
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for (ScheduledTask task : tasks.loadTasks()) {
            if (task.isReadyToStart(now)) {
                task.mStatus = ScheduledTask.STATUS_RUNNING;
                tasks.updateTask(task);
                try {
                    task.execute();
                    task.mStatus = ScheduledTask.STATUS_DONE;
                } catch (Exception e) {
                    logger.warn(TAG, task.mTaskTag + " failed: " + e.getMessage());
                    task.determineErrorStatus(e);
                }
                task.postExecute(now);
                if (task.isCompleted()) {
                    tasks.deleteTask(task);
                    continue;
                }
                tasks.updateTask(task);
            }
            if (!task.isCompleted()) {
                next = Math.min(next, task.mStatus == ScheduledTask.STATUS_WAITING_FOR_NETWORK
                        ? now + NETWORK_CHECK_DELAY : task.mTimestamp);
            }
        }
        return next == Long.MAX_VALUE ? -1 : Math.max(0, next - now);
    }
}
