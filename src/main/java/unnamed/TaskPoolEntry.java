/*
 * ORMLite-mapped row for a queued task, keyed by task_id, with columns for its canceled, paused
 * and persisted flags. The running task and its shared thread state live only in memory.
 */
package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TaskPoolEntry")
public class TaskPoolEntry implements Entity {
    @DatabaseField(id = true, columnName = "task_id")
	public long taskId;
	
	@DatabaseField(columnName = "is_canceled")
	public boolean canceled;
	
	@DatabaseField(columnName = "is_paused")
	public boolean paused;
	
	@DatabaseField(columnName = "persisted")
	public boolean persisted;

	/** The running task and the state its threads share; kept in memory only. */
	transient DownloadTask task;
	transient DownloadThread.DownloadTaskState state;
	
	public TaskPoolEntry() {
		super();
	}
	

	/**
	 * A new entry starts neither canceled nor paused. The no-argument constructor above leaves it
	 * for ORMLite to fill in the fields.
	 */
	public TaskPoolEntry(long taskId, boolean persisted) {
		super();
		this.taskId = taskId;
		this.persisted = persisted;
		this.canceled = false;
		this.paused = false;
	}
}
