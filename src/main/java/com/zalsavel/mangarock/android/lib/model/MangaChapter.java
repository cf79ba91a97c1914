package com.zalsavel.mangarock.android.lib.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

import unnamed.Entity;

/**
 * One chapter of a manga (table MangaChapter), with the user's read flag.
 */
@DatabaseTable(tableName = "MangaChapter")
public class MangaChapter implements Entity {
    @DatabaseField(id = true, columnName = "_id")
    private int id;

    @DatabaseField(columnName = "manga_id", foreign = true)
    private Manga manga;

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "chapter_order")
    private int order;

    @DatabaseField(columnName = "read")
    private boolean read;

    public MangaChapter() {
    }

    public static MangaChapter fromJson(JSONObject json, Manga manga) {
        MangaChapter chapter = new MangaChapter();
        chapter.id = json.optInt("_id");
        chapter.title = json.optString("title");
        chapter.order = json.optInt("chapter_order");
        chapter.manga = manga;
        return chapter;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
