/*
 * Stores and finds scheduled tasks through the inherited database object, and rebuilds each row as
 * its concrete task class by reflection. getNextTask scans loadTasks in cursor order and returns
 * the first task that is ready. addDefaultTasks checks the has* queries before saving, so each
 * periodic task gets only one row.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.tasks.CheckParseAccountTask;
import com.zalsavel.mangarock.android.lib.tasks.CleanupTask;
import com.zalsavel.mangarock.android.lib.tasks.ScheduledTask;
import com.zalsavel.mangarock.android.lib.tasks.SyncFavoriteTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The ScheduledTask rows, over LibraryDao's ScheduledTask queries. Rows are read back as the
 * class named in their task_name column, since ORMLite would give bare ScheduledTask objects.
 */
public class ScheduleController extends BaseDao implements ScheduledTaskDao {

    public ScheduleController(Context context) {
        super(context);
    }

    @Override
    public Cursor queryAllTasks() {
        return database.queryScheduledTasks();
    }

    @Override
    public void deleteTask(ScheduledTask task) {
        // Deletes by mId alone, so the task object only needs its id set.
        database.deleteById(task.mId, ScheduledTask.class);
    }

    @Override
    public void saveTask(ScheduledTask task) {
        database.save(task);
    }

    @Override
    public void saveTasks(List<ScheduledTask> tasks) {
        database.saveAll(tasks);
    }

    @Override
    public void updateTask(ScheduledTask task) {
        // Same call as saveTask, so the database's save serves both inserts and updates here.
        database.save(task);
    }

    /** The first stored task that is ready to start now, or null. */
    @Override
    public ScheduledTask getNextTask() {
        long now = System.currentTimeMillis();
        // Every call reads and rebuilds all rows again, and the first ready task in cursor order
        // wins.
        for (ScheduledTask task : loadTasks()) {
            if (task.isReadyToStart(now)) {
                return task;
            }
        }
        return null;
    }

    /** True when a SyncMangasTask is stored. */
    @Override
    public boolean hasSyncMangasTask() {
        return database.hasSyncMangasTask();
    }

    /** True when a SyncFavoriteTask is stored. */
    @Override
    public boolean hasSyncFavoriteTask() {
        return database.hasSyncFavoriteTask();
    }

    /** True when a CleanupTask is stored. */
    @Override
    public boolean hasCleanupTask() {
        return database.hasCleanupTask();
    }

    /** True when a CheckParseAccountTask is stored. */
    @Override
    public boolean hasCheckParseAccountTask() {
        return database.hasCheckParseAccountTask();
    }

    /** Every stored task, each made as its own class; rows of an unknown class are skipped. */
    public List<ScheduledTask> loadTasks() {
        List<ScheduledTask> tasks = new ArrayList<>();
        Cursor cursor = queryAllTasks();
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(ScheduledTask.COLUMN_NAME));
                try {
                    // The named class needs a public no-argument constructor, and the object
                    // fromCursor returns is the one stored in the list.
                    tasks.add(((ScheduledTask) Class.forName(name).newInstance()).fromCursor(cursor));
                } catch (Exception e) {
                    logger.warn("ScheduleController", "Can't make task " + name + ": " + e.getMessage());
                }
            }
        } finally {
            // In finally so the cursor is released even when reading a row's name throws.
            cursor.close();
        }
        return tasks;
    }

    /** Stores the periodic tasks that have no row yet. */
    public void addDefaultTasks() {
        if (!hasCleanupTask()) {
            saveTask(new CleanupTask());
        }
        if (!hasCheckParseAccountTask()) {
            saveTask(new CheckParseAccountTask());
        }
        if (!hasSyncFavoriteTask()) {
            saveTask(new SyncFavoriteTask());
        }
    }
}
