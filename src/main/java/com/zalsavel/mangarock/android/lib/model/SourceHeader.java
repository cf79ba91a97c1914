/*
 * ORMLite row holding one header name and value for a source; MangaSource.fromJson creates these
 * through the three-argument constructor.
 */
package com.zalsavel.mangarock.android.lib.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.Entity;

/**
 * A request header that page downloads of a source send (table SourceHeader).
 */
@DatabaseTable(tableName = "SourceHeader")
public class SourceHeader implements Entity {
    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    /**
     * Stored as the source's id in source_id; set it by constructor or setSource before saving so
     * the row links to a source.
     */
    @DatabaseField(columnName = "source_id", foreign = true)
    private MangaSource source;

    @DatabaseField(columnName = "header")
    public String header;

    @DatabaseField(columnName = "value")
    public String value;

    /**
     * ORMLite needs this to create the rows it reads.
     */
    public SourceHeader() {
    }

    public SourceHeader(MangaSource source, String header, String value) {
        this.source = source;
        this.header = header;
        this.value = value;
    }

    public void setSource(MangaSource source) {
        this.source = source;
    }
}
