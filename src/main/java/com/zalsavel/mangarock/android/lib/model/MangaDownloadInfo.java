/*
 * ORMLite row of the MangaDownloadInfo table; callers read and write the public fields directly.
 */
package com.zalsavel.mangarock.android.lib.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.Entity;

/**
 * Name, cover and chapter count of a manga with downloads, for the Downloads lists (table
 * MangaDownloadInfo).
 */
@DatabaseTable(tableName = "MangaDownloadInfo")
public class MangaDownloadInfo implements Entity {
    /**
     * manga_id is the primary key, so the table holds at most one row per manga.
     */
    @DatabaseField(id = true, columnName = "manga_id")
    public int mangaId;

    @DatabaseField(columnName = "manga_name")
    public String mangaName;

    @DatabaseField(columnName = "thumbnailUrl")
    public String thumbnailUrl;

    @DatabaseField(columnName = "total_chapters")
    public int totalChapters;
}
