package unnamed;

/**
 * Narrows the download task queries of DownloadDao; see MangaIdFilter.
 */
public interface DownloadFilter {
}
