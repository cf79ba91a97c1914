/*
 * Holds one MangaUpdate row, keyed by manga id so each manga has at most one. fromJson builds it
 * from a server object whose keys match the column names, and getChapterIds exposes the chapter
 * list.
 */
package com.zalsavel.mangarock.android.lib.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.Entity;

/**
 * A recent update of a manga for the Latest screen (table MangaUpdate, keyed by manga id): when
 * it happened and which chapters it brought.
 */
@DatabaseTable(tableName = "MangaUpdate")
public class MangaUpdateInfo implements Entity {
    @DatabaseField(id = true, columnName = "_id")
    private int mangaId;

    @DatabaseField(columnName = "source_id")
    private int sourceId;

    @DatabaseField(columnName = "time")
    private long time;

    /**
     * Stored as one serialized value in a single column, which is why the field is the concrete,
     * Serializable ArrayList rather than List.
     */
    @DatabaseField(columnName = "chapterIds", dataType = DataType.SERIALIZABLE)
    private ArrayList<Integer> chapterIds;

    /**
     * Missing keys give 0. A missing chapterIds array gives an empty list, and a non-numeric entry
     * becomes 0 through optInt.
     */
    public static MangaUpdateInfo fromJson(JSONObject json) {
        MangaUpdateInfo info = new MangaUpdateInfo();
        info.mangaId = json.optInt("_id");
        info.sourceId = json.optInt("source_id");
        info.time = json.optLong("time");
        info.chapterIds = new ArrayList<Integer>();
        JSONArray ids = json.optJSONArray("chapterIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            info.chapterIds.add(ids.optInt(i));
        }
        return info;
    }

    public List<Integer> getChapterIds() {
        return chapterIds;
    }
}
