/*
 * One RecentManga row: the last chapter and page opened for a manga. It is filled either from a
 * raw query cursor by fromCursor or through the setters, as restore does. save writes it through
 * the current OrmliteMangaCacheService.
 */
package com.zalsavel.mangarock.android.lib.model;

import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.Entity;
import unnamed.OrmliteMangaCacheService;

/**
 * The last chapter and page read of a manga (table RecentManga, one row per manga).
 */
@DatabaseTable(tableName = "RecentManga")
public class RecentManga implements Entity {
    /**
     * The primary key, so a manga keeps a single row however many of its chapters were read.
     */
    @DatabaseField(id = true, columnName = "_id")
    private int mangaId;

    @DatabaseField(columnName = "source_id")
    private int sourceId;

    @DatabaseField(columnName = "chap_id")
    private int chapId;

    @DatabaseField(columnName = "manga_name")
    private String mangaName;

    @DatabaseField(columnName = "chap_name")
    private String chapName;

    @DatabaseField(columnName = "thumbnail")
    private String thumbnailUrl;

    @DatabaseField(columnName = "read_time")
    private long readTime;

    @DatabaseField(columnName = "current_page")
    private int currentPage;

    /**
     * Reads the row the cursor is on now; the caller positions the cursor. The column names are
     * the table's own, so the cursor must come from a query that selects these columns.
     */
    public static RecentManga fromCursor(Cursor cursor) {
        RecentManga recent = new RecentManga();
        recent.mangaId = cursor.getInt(cursor.getColumnIndex("_id"));
        recent.sourceId = cursor.getInt(cursor.getColumnIndex("source_id"));
        recent.chapId = cursor.getInt(cursor.getColumnIndex("chap_id"));
        recent.mangaName = cursor.getString(cursor.getColumnIndex("manga_name"));
        recent.chapName = cursor.getString(cursor.getColumnIndex("chap_name"));
        recent.thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnail"));
        recent.readTime = cursor.getLong(cursor.getColumnIndex("read_time"));
        recent.currentPage = cursor.getInt(cursor.getColumnIndex("current_page"));
        return recent;
    }

    /**
     * Persists this object through the shared OrmliteMangaCacheService; the row is identified by
     * mangaId, so set it before saving.
     */
    public void save() {
        OrmliteMangaCacheService.getCurrent().save(this);
    }

    public int getMangaId() {
        return mangaId;
    }

    public void setMangaId(int mangaId) {
        this.mangaId = mangaId;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getChapId() {
        return chapId;
    }

    public void setChapId(int chapId) {
        this.chapId = chapId;
    }

    public void setMangaName(String mangaName) {
        this.mangaName = mangaName;
    }

    public void setChapName(String chapName) {
        this.chapName = chapName;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
}
