package com.zalsavel.mangarock.android.lib.model;

import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.Entity;

/**
 * A favorite manga (table Favorites). last_sync is the manga's lastUpdate when the favorite was
 * last synced; num_new_chapters counts chapters found since the user last opened it.
 */
@DatabaseTable(tableName = "Favorites")
public class Favorite implements Entity {
    @DatabaseField(id = true, columnName = "manga_id")
    private int mangaId;

    @DatabaseField(columnName = "source_id")
    private int sourceId;

    @DatabaseField(columnName = "manga_name")
    private String mangaName;

    @DatabaseField(columnName = "author")
    private String author;

    @DatabaseField(columnName = "thumbnailUrl")
    private String thumbnailUrl;

    @DatabaseField(columnName = "num_new_chapters")
    private int numNewChapters;

    @DatabaseField(columnName = "last_sync")
    private long lastSync;

    public Favorite() {
    }

    public Favorite(Manga manga) {
        mangaId = manga.getId();
        sourceId = manga.getSource() != null ? manga.getSource().getId() : 0;
        mangaName = manga.getName();
        author = manga.getAuthor();
        thumbnailUrl = manga.getThumbnailUrl();
        lastSync = manga.getLastUpdate();
    }

    /**
     * Fills this favorite from the current row (manga_id, source_id, num_new_chapters, last_sync).
     */
    public Favorite fromCursor(Cursor cursor) {
        mangaId = cursor.getInt(cursor.getColumnIndex("manga_id"));
        sourceId = cursor.getInt(cursor.getColumnIndex("source_id"));
        numNewChapters = cursor.getInt(cursor.getColumnIndex("num_new_chapters"));
        lastSync = cursor.getLong(cursor.getColumnIndex("last_sync"));
        return this;
    }

    public int getMangaId() {
        return mangaId;
    }

    public long getLastSync() {
        return lastSync;
    }

    public int getNumNewChapters() {
        return numNewChapters;
    }

    public void setNumNewChapters(int numNewChapters) {
        this.numNewChapters = numNewChapters;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }
}
