package com.zalsavel.mangarock.android.lib.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.Entity;

/**
 * A manga category (table MangaCategory). The schema keeps the table; nothing reads it.
 */
@DatabaseTable(tableName = "MangaCategory")
public class MangaCategory implements Entity {
    @DatabaseField(id = true, columnName = "id")
    private int id;
}
