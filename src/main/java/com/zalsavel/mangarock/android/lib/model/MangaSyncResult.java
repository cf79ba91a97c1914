/*
 * Immutable holder of a cursor and a list of mangas. The list reference is kept as passed, not
 * copied, so later changes by the caller show through getMangas.
 */
package com.zalsavel.mangarock.android.lib.model;

import java.util.List;

/**
 * The catalogue changes of a source since a sync cursor, and the next cursor.
 */
public class MangaSyncResult {
    private final long timestamp;
    private final List<Manga> mangas;

    public MangaSyncResult(long timestamp, List<Manga> mangas) {
        this.timestamp = timestamp;
        this.mangas = mangas;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<Manga> getMangas() {
        return mangas;
    }
}
