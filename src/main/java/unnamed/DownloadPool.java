/*
 * Tracks the running download tasks in a map guarded by the instance lock and mirrors each entry
 * as a stored TaskPoolEntry row. add stores the row, stop rewrites it with the pause or cancel
 * flags and signals the task's threads through the shared state, and remove deletes it when the
 * task ends. DownloadManager reads the rows left at startup to put those tasks back in the queue.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The download tasks running in this process. Each entry is also stored as a TaskPoolEntry row
 * until its task ends, so rows left by a process that ended are found on the next start.
 */
public class DownloadPool {
    private static DownloadPool instance;
    /**
     * Only reached through the synchronized methods, so reads and writes of the map never overlap.
     */
    private final Map<Long, TaskPoolEntry> entries = new HashMap<>();

    public static synchronized DownloadPool getInstance() {
        if (instance == null) {
            instance = new DownloadPool();
        }
        return instance;
    }

    public synchronized boolean contains(long taskId) {
        return entries.containsKey(taskId);
    }

    synchronized int size() {
        return entries.size();
    }

    synchronized TaskPoolEntry get(long taskId) {
        return entries.get(taskId);
    }

    synchronized void add(DownloadTask task, DownloadThread.DownloadTaskState state) {
        // Keyed by taskId, so adding a task that is already present replaces its map entry.
        TaskPoolEntry entry = new TaskPoolEntry(task.taskId, task.persisted);
        entry.task = task;
        entry.state = state;
        entries.put(task.taskId, entry);
        DaoProvider.getInstance().getDownloadDao().insert(entry);
    }

    /**
     * Asks the threads of a running task to stop: control 1 pauses, 2 cancels (its files are
     * deleted), 3 restarts. The request is stored with the entry. Returns null when the task is
     * not running.
     */
    synchronized TaskPoolEntry stop(long taskId, int control) {
        TaskPoolEntry entry = entries.get(taskId);
        if (entry != null) {
            // Control 3 clears both flags, so a restart left in storage comes back as queued.
            entry.paused = control == 1;
            entry.canceled = control == 2;
            DaoProvider.getInstance().getDownloadDao().insert(entry);
            entry.state.cleanupNeeded = control == 2;
            entry.state.setStatus(control);
        }
        return entry;
    }

    /** Returns the removed entry, or null when the task was not running. */
    synchronized TaskPoolEntry remove(long taskId) {
        TaskPoolEntry entry = entries.remove(taskId);
        if (entry != null) {
            // The stored row is deleted only when the task had an entry.
            DaoProvider.getInstance().getDownloadDao().deleteAll(Collections.singletonList(entry));
        }
        return entry;
    }
}
