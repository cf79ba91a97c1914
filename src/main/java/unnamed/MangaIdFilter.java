/*
 * A DownloadFilter that carries one manga id, fixed at construction and read through getMangaId.
 */
package unnamed;

/**
 * Selects the download tasks of one manga.
 */
public class MangaIdFilter implements DownloadFilter {
    private final int mangaId;

    public MangaIdFilter(int mangaId) {
        this.mangaId = mangaId;
    }

    public int getMangaId() {
        return mangaId;
    }
}
