/*
 * Provides manga sources through three tiers: an in-memory list, the MangaSource database table,
 * and the remote API. getAllSources is the hub: it returns the cached list, fills it from the
 * database, or downloads fresh sources and rewrites the source, category-map and header tables.
 * The other lookups reuse that cache and force a download when a source is not found locally. The
 * fields sources and sourcesLoaded are always set together. refreshSources clears both, so the
 * next non-forced call reloads from the database. Setters keep each cached object in step with its
 * row, so callers holding those objects see the changes.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaSourceStatus;
import com.zalsavel.mangarock.android.lib.model.SourceHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MangaSourceManager extends BaseDao implements MangaSourceDao
{
    /**
     * Cached sources, null until the first load. The same instances are handed to callers and
     * mutated by the save methods.
     */
    private List<MangaSource> sources;
    /**
     * True only after sources has been assigned. Lookups test this flag before walking the list,
     * rather than testing for null.
     */
    private boolean sourcesLoaded;

    public MangaSourceManager(final Context context) {
        super(context);
    }

    /**
     * Writes only the columns in updateValues to the row whose "id" equals sourceId, so all other
     * columns keep their stored values.
     */
    public void updateSourceRow(final int sourceId, final ContentValues updateValues) {
        database.update("MangaSource", "id", sourceId, updateValues);
    }

    @Override
    public void saveSource(final MangaSource mangaSource) {
        final ContentValues updateValues = new ContentValues();
        updateValues.put("lastUpdate", mangaSource.getLastUpdate());
        updateSourceRow(mangaSource.getId(), updateValues);
        if (this.sources == null) {
            return;
        }
        for (final MangaSource cachedSource : this.sources) {
            if (cachedSource.getId() == mangaSource.getId()) {
                cachedSource.setLastUpdate(mangaSource.getLastUpdate());
                break;
            }
        }
    }

    /**
     * Same pattern as saveSource, but for the user-selected flag. It is the only field that
     * saveSources persists.
     */
    public void updateUserSelected(final MangaSource mangaSource) {
        final ContentValues updateValues = new ContentValues();
        updateValues.put("selected", mangaSource.isUserSelected());
        updateSourceRow(mangaSource.getId(), updateValues);
        if (this.sources == null) {
            return;
        }
        for (final MangaSource cachedSource : this.sources) {
            if (cachedSource.getId() == mangaSource.getId()) {
                cachedSource.setUserSelected(mangaSource.isUserSelected());
                break;
            }
        }
    }

    @Override
    public List<MangaSource> getAllSources(final boolean force) throws Exception {
        this.logger.debug("getAllMangaSources", "Loading manga sources, refresh = " + String.valueOf(force));
        if (!force) {
            if (this.sources != null) {
                this.logger.debug("getAllMangaSources", "Manga sources are loaded from Memory.");
                return this.sources;
            }
            this.logger.debug("getAllMangaSources", "Loading manga sources from DB.");
            List<MangaSource> selectData = this.database.findAll(MangaSource.class);
            if (selectData == null || selectData.size() <= 0) {
                this.logger.debug("getAllMangaSources", "Manga sources do not exist in DB.");
            }
            else {
                this.logger.debug("getAllMangaSources", "Loading category maps for manga sources.");
                // Category maps and headers are loaded per source and linked back to their owner,
                // so each child can reach its source without another query.
                for (final MangaSource mangaSource : selectData) {
                    final List<SourceCategoryMap> categoryMaps = this.database.findByField(mangaSource, SourceCategoryMap.class, "source_id");
                    mangaSource.setCategoryMap(categoryMaps);
                    final Iterator<SourceCategoryMap> mapIterator = categoryMaps.iterator();
                    while (mapIterator.hasNext()) {
                        mapIterator.next().setSource(mangaSource);
                    }
                }
                for (final MangaSource mangaSource : selectData) {
                    final List<SourceHeader> headers = this.database.findByField(mangaSource, SourceHeader.class, "source_id");
                    mangaSource.setHeaders(headers);
                    final Iterator<SourceHeader> headerIterator = headers.iterator();
                    while (headerIterator.hasNext()) {
                        headerIterator.next().setSource(mangaSource);
                    }
                }
                this.sources = selectData;
                this.sourcesLoaded = true;
                this.logger.debug("getAllMangaSources", "Manga sources are loaded from DB.");
                return selectData;
            }
        }
        this.logger.debug("getAllMangaSources", "Downloading manga sources.");
        final List<MangaSource> downloaded = ServiceLocator.getInstance().getApi().getMangaSources();
        // Sources never seen before start with lastUpdate 0 and so count as never updated. The
        // merge below overwrites this for sources that already exist.
        for (final MangaSource downloadedSource : downloaded) {
            downloadedSource.setLastUpdate(0L);
        }
        // The merge reads from memory when it is loaded, otherwise from the database. This keeps
        // local state even after refreshSources has emptied the cache.
        for (final MangaSource storedSource : this.sourcesLoaded ? this.sources : this.database.findAll(MangaSource.class)) {
            for (final MangaSource downloadedSource : downloaded) {
                // Example: a stored source with id 7, selected, lastUpdate 1000 and complete,
                // gives the downloaded id 7 the same four values. A downloaded id with no stored
                // match keeps lastUpdate 0 and the selection value from the API.
                if (downloadedSource.getId() == storedSource.getId()) {
                    downloadedSource.setUserSelected(storedSource.isUserSelected());
                    downloadedSource.setLastUpdate(storedSource.getLastUpdate());
                    downloadedSource.setLastLocalSynced(storedSource.getLastLocalSynced());
                    downloadedSource.setComplete(storedSource.isComplete());
                }
            }
        }
        this.logger.debug("getAllMangaSources", "Storing manga sources to DB.");
        this.database.saveAll(downloaded);
        this.logger.debug("getAllMangaSources", "Storing category maps for manga sources to DB.");
        // The table is cleared before the rewrite, so maps for sources the API no longer returns
        // do not linger. Headers get the same treatment below.
        this.database.clearTable(SourceCategoryMap.class);
        for (final MangaSource downloadedSource : downloaded) {
            this.database.saveAll(downloadedSource.getCategoryMap());
        }
        this.logger.debug("getAllMangaSources", "Storing source headers to DB.");
        this.database.clearTable(SourceHeader.class);
        for (final MangaSource downloadedSource : downloaded) {
            this.database.saveAll(downloadedSource.getHeaders());
        }
        // The cache now holds the downloaded instances, which carry the merged local fields.
        this.sources = downloaded;
        this.sourcesLoaded = true;
        this.logger.debug("getAllMangaSources", "Storing manga sources completed.");
        return downloaded;
    }

    @Override
    public List<MangaSource> getSources() throws Exception {
        // Only sources that are both user-selected and ENABLED are returned, sorted.
        final List<MangaSource> allSources = this.getAllSources(false);
        final ArrayList<MangaSource> list = new ArrayList<MangaSource>();
        for (final MangaSource mangaSource : allSources) {
            if (mangaSource.isUserSelected() && mangaSource.getStatus().equals(MangaSourceStatus.ENABLED)) {
                list.add(mangaSource);
            }
        }
        // English sources first, then by language, then by name
        Collections.sort(list, new Comparator<MangaSource>() {
            @Override
            public int compare(final MangaSource mangaSource, final MangaSource otherSource) {
                return compareSources(mangaSource, otherSource);
            }

            public int compareSources(final MangaSource mangaSource, final MangaSource otherSource) {
                // Example: languages fr, en, de sort as en, de, fr. Two sources with the same
                // language are ordered by their source names.
                if (mangaSource.getLanguage().equals(otherSource.getLanguage())) {
                    return mangaSource.getSourceName().compareTo(otherSource.getSourceName());
                }
                if (mangaSource.getLanguage().equals("en")) {
                    return -1;
                }
                if (otherSource.getLanguage().equals("en")) {
                    return 1;
                }
                return mangaSource.getLanguage().compareTo(otherSource.getLanguage());
            }
        });
        return list;
    }

    @Override
    public boolean hasSources() {
        // Reports only whether the in-memory list is filled, not whether the database has rows.
        return this.sourcesLoaded;
    }

    @Override
    public MangaSource getCurrentSource() throws Exception {
        MangaSource returnVal = null;
        final int sourceId = AppSettings.getMangaSource();
        MangaSource mangaSourceById = null;
        if (sourceId != -1) {
            returnVal = getSourceById(sourceId);
        }
        else {
            final List<MangaSource> allSources = this.getSources();
            if (allSources != null) {
                // source 4 is preferred when it is enabled
                MangaSource preferredSource = null;
                for (final MangaSource candidate : allSources) {
                    if (candidate.getId() == 4 && candidate.getStatus().equals(MangaSourceStatus.ENABLED)) {
                        preferredSource = candidate;
                        break;
                    }
                }
                if (preferredSource == null) {
                    final Iterator<MangaSource> sourceIterator = allSources.iterator();
                    MangaSource next;
                    // mangaSourceById is reset to preferredSource (null on this branch) on each
                    // pass. It ends as the first ENABLED source, or null when the list runs out.
                    while (true) {
                        mangaSourceById = preferredSource;
                        if (!sourceIterator.hasNext()) {
                            break;
                        }
                        next = sourceIterator.next();
                        if (next.getStatus().equals(MangaSourceStatus.ENABLED)) {
                            mangaSourceById = next;
                            break;
                        }
                    }
                }
                else {
                    mangaSourceById = preferredSource;
                }
            }
            returnVal = mangaSourceById;
            if (mangaSourceById != null) {
                AppSettings.setMangaSource(mangaSourceById.getId());
                returnVal = mangaSourceById;
            }
        }
        return returnVal;
    }

    @Override
    public void saveSources(final List<MangaSource> list) throws Exception {
        final Iterator<MangaSource> iterator = list.iterator();
        while (iterator.hasNext()) {
            this.updateUserSelected(iterator.next());
        }
    }

    @Override
    public MangaSource getSourceById(final int sourceId) throws Exception {
        if (this.sourcesLoaded) {
            for (final MangaSource mangaSource : this.sources) {
                if (mangaSource.getId() == sourceId) {
                    return mangaSource;
                }
            }
        }
        MangaSource storedSource;
        if ((storedSource = this.database.findById(sourceId, MangaSource.class)) == null) {
            this.getAllSources(true);
            storedSource = this.database.findById(sourceId, MangaSource.class);
        }
        return storedSource;
    }

    @Override
    public List<SourceHeader> getSourceHeaders(final int sourceId) throws Exception {
        MangaSource sourceById;
        if ((sourceById = this.getSourceById(sourceId)) == null) {
            this.getAllSources(true);
            sourceById = this.getSourceById(sourceId);
        }
        List<SourceHeader> selectData = null;
        if (sourceById != null) {
            selectData = this.database.findByField(sourceById, SourceHeader.class, "source_id");
        }
        return selectData;
    }

    @Override
    public void refreshSources() {
        this.sources = null;
        this.sourcesLoaded = false;
    }

    @Override
    public void markSynced(final int sourceId, final boolean complete) throws Exception {
        if (this.sourcesLoaded) {
            for (final MangaSource mangaSource : this.sources) {
                if (mangaSource.getId() == sourceId) {
                    mangaSource.setComplete(complete);
                }
            }
        }
        final MangaSource storedSource = this.database.findById(sourceId, MangaSource.class);
        if (storedSource != null) {
            storedSource.setComplete(complete);
            this.database.save(storedSource);
        }
    }

    @Override
    public boolean hasSource(final int sourceId) throws Exception {
        boolean complete = false;
        if (this.sourcesLoaded) {
            for (final MangaSource mangaSource : this.sources) {
                if (mangaSource.getId() == sourceId) {
                    complete = mangaSource.isComplete();
                    return complete;
                }
            }
            final MangaSource storedSource = this.database.findById(sourceId, MangaSource.class);
            if (storedSource != null) {
                return storedSource.isComplete();
            }
        }
        else {
            final MangaSource storedSource = this.database.findById(sourceId, MangaSource.class);
            if (storedSource != null) {
                complete = storedSource.isComplete();
            }
        }
        return complete;
    }
}
