/*
 * A lookup contract; each implementation decides where the URL comes from.
 */
package unnamed;

/**
 * A single lookup that takes a source id and a manga id and returns the manga's thumbnail URL.
 */
public interface ThumbnailDao {
    String getThumbnailUrl(int sourceId, int mangaId);
}
