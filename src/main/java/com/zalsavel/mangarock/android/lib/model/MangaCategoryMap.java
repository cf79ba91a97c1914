package com.zalsavel.mangarock.android.lib.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.Entity;

/**
 * Links a manga to one of its categories (table MangaCategoryMap).
 */
@DatabaseTable(tableName = "MangaCategoryMap")
public class MangaCategoryMap implements Entity {
    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    @DatabaseField(columnName = "manga_id")
    private int mangaId;

    @DatabaseField(columnName = "category_id")
    private int categoryId;

    public MangaCategoryMap() {
    }

    public MangaCategoryMap(int mangaId, int categoryId) {
        this.mangaId = mangaId;
        this.categoryId = categoryId;
    }

    public int getMangaId() {
        return mangaId;
    }
}
