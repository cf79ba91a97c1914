package unnamed;

import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.tasks.ScheduledTask;

import java.util.List;

/**
 * Store for ScheduledTask items. Also answers whether the queue is empty, scheduled, running or
 * paused.
 */
public interface ScheduledTaskDao {
    Cursor queryAllTasks();

    void deleteTask(ScheduledTask task);

    void saveTask(ScheduledTask task);

    void saveTasks(List<ScheduledTask> tasks);

    void updateTask(ScheduledTask task);

    ScheduledTask getNextTask();

    boolean isEmpty();

    boolean isScheduled();

    boolean isRunning();

    boolean isPaused();
}
