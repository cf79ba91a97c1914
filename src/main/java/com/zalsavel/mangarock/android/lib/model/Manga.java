package com.zalsavel.mangarock.android.lib.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.Entity;

/**
 * A manga of one source, one row of table Manga. Status 1 is completed, 0 ongoing; categories
 * holds the category ids as ".12..5.". The fields without a column are filled by the catalogue
 * server or by MangaRepository.
 */
@DatabaseTable(tableName = "Manga")
public class Manga implements Entity {
    @DatabaseField(id = true, columnName = "_id")
    private int id;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "author")
    private String author;

    @DatabaseField(columnName = "rank")
    private int rank;

    @DatabaseField(columnName = "status")
    private int completed;

    @DatabaseField(columnName = "source_id", foreign = true, foreignAutoRefresh = true)
    private MangaSource source;

    @DatabaseField(columnName = "categories")
    private String categoryIds;

    @DatabaseField(columnName = "lastUpdate")
    private long lastUpdate;

    @DatabaseField(columnName = "thumbnailUrl")
    private String thumbnailUrl;

    @DatabaseField(columnName = "totalChapters")
    private int totalChapters;

    @DatabaseField(columnName = "description")
    private String description;

    @DatabaseField(columnName = "lastViewed")
    private long lastViewed;

    /** Sync state from the server, "removed" for a manga taken off its source. */
    private String status;
    private long syncingLastUpdate;
    private String categoriesStr;
    private List<MangaCategoryMap> categories;
    private List<MangaChapter> chapters;
    private Favorite favorite;

    public Manga() {
    }

    /**
     * Reads the catalogue server's JSON (keys as the column names); chapters get this manga set.
     */
    public static Manga fromJson(JSONObject json) {
        Manga manga = new Manga();
        manga.id = json.optInt("_id");
        manga.name = json.optString("name");
        manga.author = json.optString("author");
        manga.rank = json.optInt("rank");
        manga.completed = json.optInt("status");
        manga.categoryIds = json.optString("categories", "..");
        manga.lastUpdate = json.optLong("lastUpdate");
        manga.thumbnailUrl = json.optString("thumbnailUrl");
        manga.totalChapters = json.optInt("totalChapters");
        manga.description = json.optString("description", null);
        manga.status = json.optString("syncStatus", null);
        manga.syncingLastUpdate = json.optLong("syncingLastUpdate");
        manga.categories = new ArrayList<MangaCategoryMap>();
        for (String categoryId : manga.categoryIds.split("\\.")) {
            if (categoryId.length() > 0) {
                manga.categories.add(new MangaCategoryMap(manga.id, Integer.parseInt(categoryId)));
            }
        }
        JSONArray chapters = json.optJSONArray("chapters");
        if (chapters != null) {
            manga.chapters = new ArrayList<MangaChapter>();
            for (int i = 0; i < chapters.length(); i++) {
                manga.chapters.add(MangaChapter.fromJson(chapters.optJSONObject(i), manga));
            }
        }
        return manga;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getRank() {
        return rank;
    }

    public int getTotalChapters() {
        return totalChapters;
    }

    public boolean isCompleted() {
        return completed == 1;
    }

    public String getStatus() {
        return status;
    }

    public String getCategoriesStr() {
        return categoriesStr;
    }

    public void setCategoriesStr(String categoriesStr) {
        this.categoriesStr = categoriesStr;
    }

    public String getCategoryIds() {
        return categoryIds;
    }

    public List<MangaCategoryMap> getCategories() {
        return categories;
    }

    public void setCategories(List<MangaCategoryMap> categories) {
        this.categories = categories;
    }

    public List<MangaChapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<MangaChapter> chapters) {
        this.chapters = chapters;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getSyncingLastUpdate() {
        return syncingLastUpdate;
    }

    public MangaSource getSource() {
        return source;
    }

    public void setSource(MangaSource source) {
        this.source = source;
    }

    public void setLastViewed(long lastViewed) {
        this.lastViewed = lastViewed;
    }

    public void setFavorite(Favorite favorite) {
        this.favorite = favorite;
    }
}
