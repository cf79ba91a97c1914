/*
 * Declares storage for manga sources: saving one or many, lookups by id, the current source,
 * headers per source and marking a source as synced.
 */
package unnamed;

import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.SourceHeader;

import java.util.List;

public interface MangaSourceDao {
    void saveSource(MangaSource source);

    void saveSources(List<MangaSource> sources) throws Exception;

    List<SourceHeader> getSourceHeaders(int sourceId) throws Exception;

    List<MangaSource> getAllSources(boolean force) throws Exception;

    MangaSource getCurrentSource() throws Exception;

    boolean hasSource(int sourceId) throws Exception;

    MangaSource getSourceById(int sourceId) throws Exception;

    List<MangaSource> getSources() throws Exception;

    void markSynced(int sourceId, boolean complete) throws Exception;

    /**
     * hasSources and refreshSources declare no checked exceptions, unlike the other lookups.
     */
    boolean hasSources();

    void refreshSources();
}
