/*
 * Turns one source's part of a cross-source search reply into objects: fromJson reads the source
 * name and each entry of the mangas array into a MangaResult, and the getters hand them out. Keys
 * missing from the JSON fall back to the org.json defaults: an empty string, 0 or false.
 */
package com.zalsavel.mangarock.android.lib.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The mangas of one source that match a search across sources.
 */
public class MangaCrossSearchResult {
    private String sourceName;
    /**
     * Created empty, so getMangaCount and getMangas never see null, even when fromJson finds no
     * mangas array.
     */
    private List<MangaResult> mangas = new ArrayList<MangaResult>();

    /**
     * A missing or non-array mangas key leaves the list empty. Entries keep the JSON order, so
     * three items give getMangaCount() == 3 with the first at index 0.
     */
    public static MangaCrossSearchResult fromJson(JSONObject json) {
        MangaCrossSearchResult result = new MangaCrossSearchResult();
        result.sourceName = json.optString("sourceName");
        JSONArray mangas = json.optJSONArray("mangas");
        for (int i = 0; mangas != null && i < mangas.length(); i++) {
            JSONObject item = mangas.optJSONObject(i);
            MangaResult manga = new MangaResult();
            manga.id = item.optInt("id");
            manga.sourceId = item.optInt("sourceId");
            manga.title = item.optString("title");
            manga.author = item.optString("author");
            manga.completed = item.optBoolean("completed");
            result.mangas.add(manga);
        }
        return result;
    }

    public String getSourceName() {
        return sourceName;
    }

    public int getMangaCount() {
        return mangas.size();
    }

    /**
     * Returns the list itself, not a copy, so a caller that changes it changes this result.
     */
    public List<MangaResult> getMangas() {
        return mangas;
    }

    /**
     * One matching manga.
     */
    public static class MangaResult {
        /**
         * Set only by the outer fromJson, since there are no setters.
         */
        private int id;
        private int sourceId;
        private String title;
        private String author;
        private boolean completed;

        public int getID() {
            return id;
        }

        public int getSourceID() {
            return sourceId;
        }

        public String getTitle() {
            return title;
        }

        public String getAuthor() {
            return author;
        }

        public boolean isCompleted() {
            return completed;
        }
    }
}
