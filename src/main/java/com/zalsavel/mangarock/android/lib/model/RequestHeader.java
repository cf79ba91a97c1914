/*
 * ORMLite row for one header of a download task; callers set the public fields, and the id is
 * generated on insert.
 */
package com.zalsavel.mangarock.android.lib.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.DownloadTask;
import unnamed.Entity;

/**
 * A header that the page requests of one download task send (table RequestHeader).
 */
@DatabaseTable(tableName = "RequestHeader")
public class RequestHeader implements Entity {
    @DatabaseField(generatedId = true, columnName = "id")
    private long id;

    /**
     * Only the task's id is stored, in task_id.
     */
    @DatabaseField(foreign = true, columnName = "task_id")
    public DownloadTask task;

    @DatabaseField(columnName = "header")
    public String header;

    @DatabaseField(columnName = "value")
    public String value;
}
