/*
 * ORMLite entity that links a source to one category id and name, with a generated row id and a
 * foreign-key column to the source.
 */
package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsavel.mangarock.android.lib.model.MangaSource;

/**
 * A category (genre) offered by a source (table SourceCategoryMap). Category ids are global, so
 * the category names are looked up by categoryId alone.
 */
@DatabaseTable(tableName = "SourceCategoryMap")
public class SourceCategoryMap implements Entity {
    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    @DatabaseField(columnName = "categoryId")
    private int categoryId;

    @DatabaseField(columnName = "categoryName")
    private String categoryName;

    /**
     * As a foreign field only the source's id is stored in source_id, and a loaded row's source
     * has just that id filled unless auto-refresh is turned on.
     */
    @DatabaseField(columnName = "source_id", foreign = true)
    private MangaSource source;

    /**
     * No-argument constructor that ORMLite uses to build objects when reading rows.
     */
    public SourceCategoryMap() {
    }

    public SourceCategoryMap(MangaSource source, int categoryId, String categoryName) {
        this.source = source;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
    }

    public void setSource(MangaSource source) {
        this.source = source;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
