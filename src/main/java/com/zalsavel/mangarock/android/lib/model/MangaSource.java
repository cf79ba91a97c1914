/*
 * Built two ways: ORMLite loads stored rows through the no-arg constructor, and fromJson builds
 * one from a catalogue reply together with its category map and headers. The sync and selection
 * fields are set only through setters, never from JSON. The category map and headers are plain
 * fields outside the table, so on a loaded row they stay null until setCategoryMap or setHeaders
 * is called. equals and hashCode both use id alone.
 */
package com.zalsavel.mangarock.android.lib.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.Entity;
import unnamed.SourceCategoryMap;

/**
 * A catalogue source (table MangaSource). lastUpdate is the server's sync cursor for its catalogue;
 * selected, is_complete and lastLocalSynced are the client's state. Equal by id.
 */
@DatabaseTable(tableName = "MangaSource")
public class MangaSource implements Entity {
    @DatabaseField(id = true, columnName = "id")
    private int id;

    @DatabaseField(columnName = "sourceName")
    private String sourceName;

    @DatabaseField(columnName = "language")
    private String language;

    /** HTML. */
    @DatabaseField(columnName = "description")
    private String description;

    @DatabaseField(columnName = "status")
    private MangaSourceStatus status;

    @DatabaseField(columnName = "lastUpdate")
    private long lastUpdate;

    @DatabaseField(columnName = "lastLocalSynced")
    private long lastLocalSynced;

    @DatabaseField(columnName = "selected")
    private boolean userSelected;

    @DatabaseField(columnName = "is_complete")
    private boolean complete;

    private List<SourceCategoryMap> categoryMap;
    private List<SourceHeader> headers;

    /**
     * ORMLite needs this no-arg constructor to create the rows it reads.
     */
    public MangaSource() {
    }

    /**
     * status defaults to ENABLED when the key is missing, but valueOf throws
     * IllegalArgumentException for a name that is not an exact constant, such as "enabled".
     * lastUpdate, lastLocalSynced, selected and is_complete are not read here and stay 0 or false.
     * A missing categoryMap or headers array gives an empty list, not null.
     */
    public static MangaSource fromJson(JSONObject json) {
        MangaSource source = new MangaSource();
        source.id = json.optInt("id");
        source.sourceName = json.optString("sourceName");
        source.language = json.optString("language");
        source.description = json.optString("description");
        source.status = MangaSourceStatus.valueOf(json.optString("status", "ENABLED"));
        source.categoryMap = new ArrayList<SourceCategoryMap>();
        JSONArray categories = json.optJSONArray("categoryMap");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            source.categoryMap.add(new SourceCategoryMap(source, category.optInt("categoryId"), category.optString("categoryName")));
        }
        source.headers = new ArrayList<SourceHeader>();
        JSONArray headers = json.optJSONArray("headers");
        for (int i = 0; headers != null && i < headers.length(); i++) {
            JSONObject header = headers.optJSONObject(i);
            source.headers.add(new SourceHeader(source, header.optString("header"), header.optString("value")));
        }
        return source;
    }

    public int getId() {
        return id;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getLanguage() {
        return language;
    }

    public String getDescription() {
        return description;
    }

    public MangaSourceStatus getStatus() {
        return status;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getLastLocalSynced() {
        return lastLocalSynced;
    }

    public void setLastLocalSynced(long lastLocalSynced) {
        this.lastLocalSynced = lastLocalSynced;
    }

    public boolean isUserSelected() {
        return userSelected;
    }

    public void setUserSelected(boolean userSelected) {
        this.userSelected = userSelected;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public List<SourceCategoryMap> getCategoryMap() {
        return categoryMap;
    }

    public void setCategoryMap(List<SourceCategoryMap> categoryMap) {
        this.categoryMap = categoryMap;
    }

    public List<SourceHeader> getHeaders() {
        return headers;
    }

    public void setHeaders(List<SourceHeader> headers) {
        this.headers = headers;
    }

    @Override
    public boolean equals(Object o) {
        // Only id is compared, so a freshly parsed source equals the stored row with the same id
        // even when its name or flags differ. hashCode returns id, which keeps hash sets and maps
        // consistent with this.
        return o instanceof MangaSource && ((MangaSource) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        // The name alone, which is null when sourceName was never set.
        return sourceName;
    }
}
