package unnamed;

import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.tasks.ScheduledTask;

import java.util.List;

/**
 * Store for ScheduledTask items. Also answers whether each periodic task has a row.
 */
public interface ScheduledTaskDao {
    Cursor queryAllTasks();

    void deleteTask(ScheduledTask task);

    void saveTask(ScheduledTask task);

    void saveTasks(List<ScheduledTask> tasks);

    void updateTask(ScheduledTask task);

    ScheduledTask getNextTask();

    boolean hasSyncMangasTask();

    boolean hasSyncFavoriteTask();

    boolean hasCleanupTask();

    boolean hasCheckParseAccountTask();
}
