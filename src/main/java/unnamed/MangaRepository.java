/*
 * Combines a local database (the inherited database field) with a remote API reached through
 * ServiceLocator and the helpers on AccountManager to load, cache and sync manga lists, manga
 * details, chapters, favorites and reading history. Most reads try local rows first and go to the
 * API only when a row is missing, has no chapters, or has a lastUpdate of 0; whatever is fetched
 * is written back before it is returned. Favorite syncing runs fetchMissingFavorites first, then
 * queries the server in batches of 400, uses diffChapterIds to find new chapters, posts a
 * notification and may queue downloads. Source timestamps (lastUpdate, lastLocalSynced) are shared
 * state between importMangas, updateMangas, fetchUpdates and loadLatest.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.synebex.us.App;
import com.synebex.us.R;
import com.synebex.us.fragments.MangaLatestFragment;
import com.synebex.us.screens.MangaInfoActivity;
import com.synebex.us.screens.MangaRockMainActivity;
import com.zalsavel.mangarock.android.lib.model.Favorite;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;
import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult;
import com.zalsavel.mangarock.android.lib.model.MangaDownloadInfo;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaSyncResult;
import com.zalsavel.mangarock.android.lib.model.MangaUpdateInfo;
import com.zalsavel.mangarock.android.lib.model.RecentManga;
import com.zalsavel.mangarock.android.lib.model.wrapper.ListMangaWrapper;
import com.zalsavel.mangarock.android.lib.model.wrapper.MangaInfoWrapper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The context, database and logger fields used throughout are not declared here, so they come from
 * BaseDao through the constructor's super(context) call; every method reads and writes through
 * that single database object.
 */
public class MangaRepository extends BaseDao implements MangaDao {

    /**
     * Shapes a thumbnail for a notification large icon. It scales the bitmap so its shorter side
     * matches the target size, then crops from the top-left corner. For example, a 300x450 cover
     * gives a widthFactor of about 0.667. With a target width of 64, it is scaled to 64x96 and
     * cropped to 64x64. The input bitmap is recycled whenever a new one replaces it, so callers
     * must not reuse the bitmap they passed in.
     */
    private ImageTransformation thumbnailTransform = new ImageTransformation() {
        @Override
        public Bitmap transform(Bitmap bitmap) {
            // getDimension returns pixels, and dividing by density turns them into dp numbers,
            // which are then used as pixel sizes. For example, 128px at density 2 becomes 64.
            final float density = context.getResources().getDisplayMetrics().density;
            int desiredWidth = (int) (context.getResources().getDimension(android.R.dimen.notification_large_icon_width) / density);
            int desiredHeight = (int) (context.getResources().getDimension(android.R.dimen.notification_large_icon_height) / density);
            // A factor below 1 means a portrait image. Note that the portrait branch fits
            // desiredWidth and the landscape branch fits desiredHeight, so the longer side
            // overflows and is cropped away below.
            float widthFactor = ((float) bitmap.getWidth()) / bitmap.getHeight();
            int scaledWidth;
            int scaledHeight;
            if (widthFactor < 1) {
                scaledHeight = (int) (desiredWidth / widthFactor);
                scaledWidth = desiredWidth;
            } else {
                scaledWidth = (int) (desiredHeight * widthFactor);
                scaledHeight = desiredHeight;
            }
            // createScaledBitmap can return the same instance when no resize is needed. The
            // original is recycled only when a distinct copy was made; otherwise the bitmap being
            // returned would be freed.
            final Bitmap tmpScaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
            if (tmpScaledBitmap != bitmap) {
                bitmap.recycle();
            }
            // crop the scaled bitmap to the notification icon size
            final Bitmap finalBitmap = Bitmap.createBitmap(tmpScaledBitmap, 0, 0,
                    Math.min(desiredWidth, tmpScaledBitmap.getWidth()), Math.min(desiredHeight, tmpScaledBitmap.getHeight()));
            // Same guard as above. When the crop covers the whole bitmap, createBitmap may hand
            // back the same object, which must stay alive.
            if (finalBitmap != tmpScaledBitmap) {
                tmpScaledBitmap.recycle();
            }
            return finalBitmap;
        }

        @Override
        public String key() {
            // A fixed key that does not change with the bitmap or with screen density.
            return "square()";
        }
    };

    public MangaRepository(Context context) {
        super(context);
    }

    @Override
    public List<MangaCrossSearchResult> crossSearch(String sourceIds, String keyword, String locale) throws Exception {
        // Passes straight through to the API; no local data is read or written.
        return ServiceLocator.getInstance().getApi().crossSearch(sourceIds, keyword, locale);
    }

    @Override
    public void clearCache() throws Exception {
        // The detected country is stored first and is then passed as the country when the
        // current source is reloaded.
        final String country = AccountManager.getRemoteService().getCountryName();
        CrashlyticsLogger.getInstance().debug("LocationDetector", "Country name: " + country);
        AppSettings.setAppCountry(country);
        AppSettings.setUserLocationDetected(true);

        // With no current source, only the country settings are updated and the download queue is
        // restored; no manga rows are touched. Deleting the source's rows before importMangas
        // means the list is fully rebuilt from the server.
        MangaSource currentSource = AccountManager.getSourceRepository().getCurrentSource();
        if (currentSource != null) {
            database.deleteSourceMangas(currentSource.getId());
            importMangas(currentSource, country);
        }

        // Ids of download tasks the database still lists as unpersisted are handed back to
        // DownloadManager so their downloads resume. The array is presized to the list length
        // before conversion.
        List<Long> downloadingIds = database.getUnpersistedTaskIds();

        DownloadManager.getInstance().restoreQueue(downloadingIds.toArray(new Long[downloadingIds.size()]));
    }

    @Override
    public List<Manga> importMangas(MangaSource source, String country) throws Exception {
        // Downloads the full manga list for one source and country in a single call. Each manga is
        // tied to the source object, and the server timestamp becomes the source's lastUpdate. The
        // source is saved before any manga rows are written, so if deleteMangas or insertMangas
        // throws, the new timestamp is already stored but markSynced is never reached.
        ListMangaWrapper wrapper = ServiceLocator.getInstance().getApi().fetchMangaList(source.getId(), country);

        List<Manga> mangas = wrapper.mangas;
        for (Manga manga : mangas) {
            manga.setSource(source);
        }
        source.setLastUpdate(wrapper.timestamp);
        AccountManager.getSourceRepository().saveSource(source);

        logger.debug("Deleting old mangas...");
        // The timestamps logged around the delete and the insert let the duration of each step be
        // read from the log.
        logger.debug("" + new Date(System.currentTimeMillis()));
        // Rows matching the fetched mangas are deleted first, so insertMangas writes the fresh
        // copies.
        database.deleteMangas(mangas);
        logger.debug("" + new Date(System.currentTimeMillis()));
        logger.debug("Start writing manga info for source #" + source + " @" + country);
        logger.debug("" + new Date(System.currentTimeMillis()));
        database.insertMangas(mangas);
        AccountManager.getSourceRepository().markSynced(source.getId(), true);
        logger.debug("" + new Date(System.currentTimeMillis()));
        logger.debug("Finish writing!!!");

        return mangas;
    }

    /**
     * Returns the cached cursor only when forceFetchList is false and the cursor exists, is open,
     * has at least one row, and hasSource reports the source id. In every other case it imports
     * the whole list from the server and queries again.
     */
    public Cursor getMangaListCursor(MangaSource source, String country, boolean forceFetchList) throws Exception {
        Cursor cursor;
        if (!forceFetchList) {
            cursor = database.queryMangasOfSource(source.getId());
            boolean isFresh = AccountManager.getSourceRepository().hasSource(source.getId());
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 &&
                    isFresh) {
                logger.debug("Manga list loaded from DB");
                return cursor;
            }
        }

        importMangas(source, country);

        cursor = database.queryMangasOfSource(source.getId());
        return cursor;
    }

    @Override
    public Cursor queryMangas(MangaSource source, String country, int status, List<String> categoryIds,
                              int sortOrder, String query) throws Exception {
        // All filtering (status, categories, sort, text query) is done by the database query; the
        // source object supplies only its id.
        return database.queryMangaFiltered(source.getId(), country, status, categoryIds, sortOrder, query);
    }

    @Override
    public Manga getMangaByKey(int id, int sourceId) throws Exception {
        // The manga is read by id alone. Chapters are attached by matching their manga_id column
        // to this manga. Returns null when the id is not stored.
        Manga manga = database.findById(id, Manga.class);
        if (manga != null) {
            manga.setChapters(database.findByField(manga, MangaChapter.class, "manga_id"));
        }
        return manga;
    }


    @Override
    public Manga findMangaByDate(int mangaId, int sourceId, Date lastUpdated, boolean forceQuery) throws Exception {
        // Builds the local copy first: the manga with its category string and favorite, then its
        // chapters. The API is called when forceQuery is set, when the manga is missing, or when
        // it has no stored chapters. The fetched result is saved with the old chapters merged in
        // before it is returned.
        MangaSource source = database.findById(sourceId, MangaSource.class);
        Manga manga = getMangaById(mangaId);
        List<MangaChapter> chapters = null;
        if (manga != null) {
            chapters = database.findByField(manga, MangaChapter.class, "manga_id");
            manga.setChapters(chapters);
        }

        // A null chapter list occurs only when the manga itself was missing, but the size check
        // also sends a stored manga with zero chapters to the server.
        if (forceQuery || manga == null || chapters == null || chapters.size() <= 0) {
            manga = ServiceLocator.getInstance().getApi().fetchMangaByDate(source.getId(),
                    mangaId, lastUpdated);
            saveMangaDetails(manga, mangaId, sourceId, chapters);
        }

        return manga;
    }

    /**
     * Saves a manga fetched from the server. The source and the current time as lastViewed are set
     * first. Then the manga row is saved, its old category mappings are replaced with the fetched
     * categories, and finally its chapters are merged with the previous list (which may be null)
     * and saved.
     */
    private void saveMangaDetails(Manga manga, int mangaId, int sourceId, List<MangaChapter> chapters) {
        manga.setSource(database.findById(sourceId, MangaSource.class));
        manga.setLastViewed(System.currentTimeMillis());
        database.save(manga);
        database.deleteCategoryMaps(manga.getCategories());
        database.saveAll(manga.getCategories());
        // make sure categories are mapped to Manga object
        manga.setCategoriesStr(database.getCategoryNames(mangaId));

        AccountManager.getChapterMerger().mergeChapters(chapters, manga.getChapters());
        database.saveAll(manga.getChapters());
    }


    @Override
    public Manga getMangaById(int id) throws Exception {
        // Adds the category names and the Favorite row with the same id. The favorite is null when
        // the manga is not a favorite.
        Manga manga = database.findById(id, Manga.class);
        if (manga != null) {
            manga.setCategoriesStr(database.getCategoryNames(id));
            manga.setFavorite(database.findById(id, Favorite.class));
        }

        return manga;
    }

    /**
     * Copies the array into a List<Object> because the database lookup takes that type.
     */
    public SparseArray<Manga> mangasFromIds(Object[] mangaIds) throws Exception {
        List<Object> list = new ArrayList<Object>();
        for (Object id : mangaIds) {
            list.add(id);
        }

        return mangasWithCategories(list);
    }

    /**
     * Returns found mangas keyed by id; ids with no stored row are simply absent from the result.
     * Each manga's category string is built from its own category ids.
     */
    public SparseArray<Manga> mangasWithCategories(List<Object> mangaIds) throws Exception {
        List<Manga> mangas = database.findByIds(mangaIds, Manga.class);
        SparseArray<Manga> mangaById = new SparseArray<Manga>();
        if (mangas != null) {
            for (Manga manga : mangas) {
                mangaById.put(manga.getId(), manga);
                manga.setCategoriesStr(database.getCategoryNames(manga.getCategoryIds()));
            }
        }

        return mangaById;
    }

    /**
     * The same lookup as mangasWithCategories, but without filling category names, so it costs one
     * query in total.
     */
    public SparseArray<Manga> mangasByIds(List<Object> mangaIds) throws Exception {
        List<Manga> mangas = database.findByIds(mangaIds, Manga.class);
        SparseArray<Manga> mangaById = new SparseArray<Manga>();
        if (mangas != null) {
            for (Manga manga : mangas) {
                mangaById.put(manga.getId(), manga);
            }
        }

        return mangaById;
    }

    @Override
    public MangaInfoWrapper getMangaInfo(int sourceId, int mangaId) throws Exception {
        // The stored manga's lastUpdate is sent to the server (0 when the manga is not stored),
        // which lets the server answer isNotUpdated. The old chapter list is read before anything
        // is overwritten so it can be diffed and merged below.
        Manga oldManga = database.findById(mangaId, Manga.class);
        List<MangaChapter> chapters = database.getChapters(mangaId, true);
        MangaSource source = AccountManager.getSourceRepository().getSourceById(sourceId);
        long oldLastUpdate = oldManga != null ? oldManga.getLastUpdate() : 0;

        final MangaInfoWrapper wrapper = ServiceLocator.getInstance().getApi().fetchMangaInfo(sourceId,
                mangaId, oldLastUpdate);
        // Nothing is written unless the reply is available, updated and valid. For a not-updated
        // reply, only the category string below is applied to whatever manga the wrapper carries.
        if (!wrapper.isNotAvailable && !wrapper.isNotUpdated && !wrapper.isInvalid) {
            wrapper.manga.setSource(source);
            wrapper.manga.setLastViewed(System.currentTimeMillis());
            database.save(wrapper.manga);
            Favorite favorite = database.findById(mangaId, Favorite.class);
            if (favorite != null) {
                // Opening a favorite clears its new-chapter count. The global count of favorites
                // with new chapters drops by one only if this favorite had any. Because the count
                // is saved as 0, a second call does not decrement again. For example, a stored
                // value of 3 becomes 2.
                int latestFavorites = AppSettings.getNumberOfLatestFavorites();
                if (favorite.getNumNewChapters() > 0) {
                    latestFavorites--;
                    AppSettings.setNumberOfLatestFavorites(latestFavorites);
                    logger.info("SyncMangaInfo", "Number of latest favorites: " +
                            AppSettings.getNumberOfLatestFavorites());
                }
                favorite.setNumNewChapters(0);
                database.save(favorite);
            }
            wrapper.manga.setFavorite(favorite);

            List<MangaChapter> newChapters = wrapper.manga.getChapters();
            // The new chapter ids are computed from the old and fetched lists before mergeChapters
            // runs. An empty old list (a first load) yields no new ids.
            wrapper.newChapterIds = diffChapterIds(chapters, newChapters);

            AccountManager.getChapterMerger().mergeChapters(chapters, newChapters);
            // Save chapter list
            if (oldManga != null)
                database.deleteChapters(mangaId);
            database.saveAll(newChapters);
            // Update download manga's info
            MangaDownloadInfo downloadedManga = database.findById(mangaId, MangaDownloadInfo.class);
            if (downloadedManga != null) {
                downloadedManga.mangaName = wrapper.manga.getName();
                downloadedManga.thumbnailUrl = wrapper.manga.getThumbnailUrl();
                downloadedManga.totalChapters = wrapper.manga.getTotalChapters();
                database.save(downloadedManga);
            }
        }
        // load categories to manga object
        if (wrapper.manga != null) {
            // The returned manga carries only the category string. The category and chapter
            // objects are dropped after saving, so callers must read chapters from the database.
            wrapper.manga.setCategories(null);
            wrapper.manga.setChapters(null);
            wrapper.manga.setCategoriesStr(database.getCategoryNames(mangaId));
        }
        // These exceptions are thrown after the category string is set, and only on the branch
        // where nothing was saved.
        if (wrapper.isNotAvailable) {
            throw new EmptyException();
        } else if (wrapper.isInvalid) {
            throw new InvalidMangaException();
        }
        return wrapper;
    }

    @Override
    public List<Integer> diffChapterIds(List<MangaChapter> oldChapters, List<MangaChapter> newChapters) {
        final List<Integer> newChapterIds = new ArrayList<Integer>();
        // A null or empty old list returns an empty result, so a first load never reports every
        // chapter as new.
        if (oldChapters == null || oldChapters.size() == 0) {
            return newChapterIds;      // first load. disregard new chapters
        }
        final SparseBooleanArray allOldChapterIds = new SparseBooleanArray();
        for (MangaChapter chapter : oldChapters) {
            allOldChapterIds.put(chapter.getId(), true);
        }

        // Returns fetched ids missing from the old set, in the fetched order. For example, old
        // {1,2,3} and new {2,3,4,5} give [4,5]. Chapters that disappeared are not reported, and a
        // duplicated new id is listed twice.
        for (MangaChapter chapter : newChapters) {
            if (!allOldChapterIds.get(chapter.getId())) {
                newChapterIds.add(chapter.getId());
            }
        }
        return newChapterIds;
    }

    @Override
    public MangaSyncResult updateMangas(String country, int sourceId, long lastUpdate) throws Exception {
        // Asks the server for changes since lastUpdate. The source's lastUpdate is advanced to the
        // reply's timestamp and saved before any manga is processed.
        MangaSyncResult syncResult =
                ServiceLocator.getInstance().getApi().fetchSyncResult(lastUpdate, sourceId, country);
        long nextUpdate = syncResult.getTimestamp();
        List<Manga> modifiedMangas = new ArrayList<Manga>();
        List<Manga> deletedMangas = new ArrayList<Manga>();

        MangaSource source = AccountManager.getSourceRepository().getSourceById(sourceId);
        source.setLastUpdate(nextUpdate);
        AccountManager.getSourceRepository().saveSource(source);

        for (Manga result : syncResult.getMangas()) {
            // Mangas whose status is "removed" are collected and deleted together after the loop;
            // they are never fetched.
            if (result.getStatus().equals("removed")) {    // removed manga
                deletedMangas.add(result);
                continue;
            }

            // getOrFetchManga may call the API and save the manga, so an unknown id is fetched in
            // full here. The comparison below then runs against the freshly stored row.
            Manga manga = getOrFetchManga(result.getId(), sourceId);
            result.setSource(source);

            if (manga != null) {
                // A manga whose stored lastUpdate is at least the sync entry's syncingLastUpdate
                // is skipped. Otherwise the entry is saved carrying the stored lastUpdate; for
                // example, a stored 100 and a syncing 150 gives a saved row with lastUpdate 100. A
                // result with no stored manga keeps its own lastUpdate.
                if (manga.getLastUpdate() >= result.getSyncingLastUpdate()) {
                    continue;
                }
                result.setLastUpdate(manga.getLastUpdate());
            }
            modifiedMangas.add(result);
        }

        database.saveAll(modifiedMangas);
        database.deleteMangas(deletedMangas);

        return syncResult;
    }

    @Override
    public List<MangaUpdateInfo> fetchUpdates(int sourceId, String country) throws Exception {
        MangaSource source = AccountManager.getSourceRepository().getSourceById(sourceId);
        // A lastUpdate of 0 or less means the source list was never imported. The cursor is closed
        // at once because only the import side effect is needed here.
        if (source.getLastUpdate() <= 0) {
            getMangaListCursor(source, country, false).close();

            // The source is re-read because importMangas saved a new lastUpdate; the older
            // object would still hold the stale value.
            source = AccountManager.getSourceRepository().getSourceById(sourceId);
        }
        // Applies incremental changes since the source's latest timestamp before the update infos
        // are fetched.
        updateMangas(country, sourceId, source.getLastUpdate());

        List<MangaUpdateInfo> infos = ServiceLocator.getInstance().getApi().fetchUpdateInfos(country, sourceId);
        // Stored update infos for the source are replaced only when the server returns a list; a
        // null reply leaves the old rows as they are.
        if (infos != null) {
            logger.debug("MangaUpdateInfo", "Deleting manga update " + String.valueOf(sourceId));
            int result = database.deleteUpdateInfos(sourceId);
            logger.debug("MangaUpdateInfo", String.valueOf(result) + " rows deleted");
            logger.debug("MangaUpdateInfo", "Storing manga update " + String.valueOf(sourceId));
            database.saveAll(infos);
            logger.debug("MangaUpdateInfo", "Storing completed.");
        }

        // This timestamp is what loadLatest compares against its 30-minute window.
        source.setLastLocalSynced(System.currentTimeMillis());
        database.save(source);
        return infos;
    }

    @Override
    public MangaLatestFragment.CursorResult loadLatest(int sourceId,
                                                            String country,
                                                            boolean isFirstLoad,
                                                            int status,
                                                            int sortOrder,
                                                            String query) throws Exception {
        Cursor cursor = database.queryMangaPage(sourceId, country, status, sortOrder, query);
        MangaSource source = AccountManager.getSourceRepository().getSourceById(sourceId);
        // Reload is requested once more than 1,800,000 ms have passed since lastLocalSynced. A
        // source never synced locally (value 0) always asks for a reload.
        boolean shouldReload = System.currentTimeMillis() - source.getLastLocalSynced() > 30 * 60 * 1000;     // half an hour
        return new MangaLatestFragment.CursorResult(cursor, shouldReload);
    }

    @Override
    public List<Integer> getChapterIds(int mangaId) throws Exception {
        MangaUpdateInfo infos = database.findById(mangaId, MangaUpdateInfo.class);
        // Returns null, not an empty list, when no update info is stored for the manga.
        return infos != null ? infos.getChapterIds() : null;
    }

    @Override
    public List<Manga> getMangasByIds(List<Integer> mangaIds, List<Long> queriedLastUpdate) throws Exception {
        // The two lists are parallel: each manga id is paired with the lastUpdate at the same
        // index.
        return ServiceLocator.getInstance().getApi().fetchMangasByIds(mangaIds, queriedLastUpdate);
    }

    /**
     * Maps manga ids to their source ids and fetches those mangas in full. A lastUpdate of 0 is
     * sent for every id, so the server returns complete data. Ids are visited in SparseIntArray
     * key order, which is ascending.
     */
    public List<Manga> fetchMangasWithSources(SparseIntArray mangaAndSourceIds, boolean scanChapters) throws Exception {
        List<Long> queriedLastUpdate = new ArrayList<Long>();
        List<Integer> mangaIdsToFetch = new ArrayList<Integer>();

        for (int i = 0; i < mangaAndSourceIds.size(); i++) {
            queriedLastUpdate.add(0L);
            mangaIdsToFetch.add(mangaAndSourceIds.keyAt(i));
        }

        List<Manga> newMangas = getMangasByIds(mangaIdsToFetch, queriedLastUpdate);
        for (Manga manga : newMangas) {
            if (manga == null) {
                continue;
            }
            // Each manga gets the source mapped to its id, then is saved together with its
            // chapters.
            int sourceId = mangaAndSourceIds.get(manga.getId());
            manga.setSource(AccountManager.getSourceRepository().getSourceById(sourceId));
            database.save(manga);
            database.saveAll(manga.getChapters());
        }
        // Ids the server no longer has come back as null entries; they are left out.
        newMangas.removeAll(Collections.singleton(null));
        return newMangas;
    }

    @Override
    public List<Integer> getRecentAndFavoriteIds() throws Exception {
        // Ids from getRecentIds come first, in their order, followed by the remaining ids from
        // getFavoriteIds, with no duplicates. The contains check makes this quadratic in the
        // list size.
        List<Integer> recentIds = getRecentIds();
        List<Integer> favoriteIds = getFavoriteIds();
        for (Integer mangaId : favoriteIds) {
            // The contains check is what keeps favorites that are also recent from appearing
            // twice.
            if (!recentIds.contains(mangaId)) {
                recentIds.add(mangaId);
            }
        }
        return recentIds;
    }

    @Override
    public List<Manga> getRecommendations(String country, Integer sourceId, List<Integer> userMangaIds, int currentMangaId) throws Exception {
        // The result follows the server's id order. Ids that are stored and synced come from the
        // database. The rest (missing, or with lastUpdate 0) are fetched and saved, all under the
        // given sourceId.
        List<Integer> mangaIds = ServiceLocator.getInstance().getApi().fetchRecommendedIds(country, sourceId, userMangaIds, currentMangaId);
        final SparseArray<Manga> mangaById = mangasFromIds(mangaIds.toArray());
        SparseIntArray mangaAndSourceIds = new SparseIntArray();
        for (Integer mangaId : mangaIds) {
            Manga manga = mangaById.get(mangaId);
            // A lastUpdate of 0 marks a row stored without full details, so it is treated like a
            // missing one.
            if (manga != null && manga.getLastUpdate() != 0)    // not null and synced
            {
                continue;
            }
            mangaAndSourceIds.append(mangaId, sourceId);
        }

        if (mangaAndSourceIds.size() > 0) {
            final List<Manga> newMangas = fetchMangasWithSources(mangaAndSourceIds, false);
            for (Manga manga : newMangas) {
                // Fetched mangas with a blank category string get one built from their category
                // ids. Stored ones already have it from mangasFromIds.
                if (manga.getCategoriesStr() == null || manga.getCategoriesStr().trim().isEmpty()) {
                    manga.setCategoriesStr(database.getCategoryNames(manga.getCategoryIds()));
                }
                mangaById.put(manga.getId(), manga);
            }
        }

        List<Manga> mangas = new ArrayList<Manga>();
        // Ids that neither the database nor the server could supply are dropped rather than left
        // as gaps.
        for (Integer id : mangaIds) {
            if (mangaById.get(id) != null) {
                mangas.add(mangaById.get(id));
            }
        }

        return mangas;
    }

    @Override
    public HashMap<MangaSource, List<Manga>> getDiscoveryMangas(String country, List<MangaSource> excludedSources,
                                                           List<Integer> userMangaIds) throws Exception {
        // Flattens the excluded sources into their ids for the API call.
        int[] excludedSourceIds = new int[excludedSources.size()];
        int idx = 0;
        for (MangaSource source : excludedSources) {
            excludedSourceIds[idx++] = source.getId();
        }

        return mangasBySourceIds(country, excludedSourceIds, userMangaIds);
    }

    public HashMap<MangaSource, List<Manga>> mangasBySourceIds(String country, int[] excludedSourceIds,
                                                               List<Integer> userMangaIds) throws Exception {
        // The server groups recommended manga ids by source. Each id is mapped to its source; if
        // an id appears under two sources, the later one overwrites the earlier.
        SparseArray<List<Integer>> mangaIdsBySources = ServiceLocator.getInstance().getApi().fetchMangaIdsBySource(country, excludedSourceIds, userMangaIds);
        SparseIntArray mangaAndSourceIds = new SparseIntArray();
        List<Object> allMangaIds = new ArrayList<Object>();
        for (int i = 0; i < mangaIdsBySources.size(); i++) {
            int sourceId = mangaIdsBySources.keyAt(i);
            for (Integer mangaId : mangaIdsBySources.get(sourceId)) {
                mangaAndSourceIds.put(mangaId, sourceId);
                allMangaIds.add(mangaId);
            }
        }

        // A single database lookup covers every id across all sources.
        final SparseArray<Manga> mangaById = mangasWithCategories(allMangaIds);

        SparseIntArray newMangaAndSourceIds = new SparseIntArray();
        for (Object mangaIdObj : allMangaIds) {
            // allMangaIds holds boxed ids as Objects, so each is turned back into an int through
            // its string form.
            int mangaId = Integer.parseInt(mangaIdObj.toString());
            Manga manga = mangaById.get(mangaId);
            if (manga != null && manga.getLastUpdate() != 0)    // not null and synced
            {
                continue;
            }
            newMangaAndSourceIds.append(mangaId, mangaAndSourceIds.get(mangaId));
        }

        if (newMangaAndSourceIds.size() > 0) {
            // All unsynced or missing mangas, across every source, are fetched in one call and
            // merged into the same id map.
            final List<Manga> newMangas = fetchMangasWithSources(newMangaAndSourceIds, false);
            for (Manga manga : newMangas) {
                mangaById.put(manga.getId(), manga);
            }

        }

        HashMap<MangaSource, List<Manga>> sourceData = new HashMap<MangaSource, List<Manga>>();
        // Builds one list per source in the server's order, skipping ids that could not be
        // resolved. The source objects come from the source repository and serve as the map keys.
        for (int i = 0; i < mangaIdsBySources.size(); i++) {
            int sourceId = mangaIdsBySources.keyAt(i);
            MangaSource source = AccountManager.getSourceRepository().getSourceById(sourceId);
            List<Integer> mangaIds = mangaIdsBySources.get(sourceId);
            List<Manga> mangas = new ArrayList<Manga>();
            for (Integer mangaId : mangaIds) {
                if (mangaById.get(mangaId) != null) {
                    mangas.add(mangaById.get(mangaId));
                }
            }
            sourceData.put(source, mangas);
        }

        return sourceData;
    }

    @Override
    public void fetchMissingFavorites() throws Exception {
        // Reads every favorite row (null filter) and records each favorite's source id next to its
        // manga id.
        Cursor cursor = database.queryFavoriteRows(null);
        SparseIntArray mangaAndSourceIds = new SparseIntArray();
        List<Object> allMangas = new ArrayList<Object>();
        int mangaIdIdx = cursor.getColumnIndex("manga_id");
        int sourceIdIdx = cursor.getColumnIndex("source_id");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int mangaId = cursor.getInt(mangaIdIdx);
            mangaAndSourceIds.put(mangaId, cursor.getInt(sourceIdIdx));
            allMangas.add(mangaId);
            cursor.moveToNext();
        }

        if (allMangas.size() > 0) {
            final SparseArray<Manga> mangaById = mangasByIds(allMangas);
            List<Integer> emptyMangaIds = new ArrayList<Integer>();
            for (Object mangaIdObj : allMangas) {
                int mangaId = Integer.parseInt(mangaIdObj.toString());
                // A favorite needs fetching when its manga row is missing or has a lastUpdate of
                // 0.
                if (mangaById.get(mangaId) == null || mangaById.get(mangaId).getLastUpdate() == 0) {
                    emptyMangaIds.add(mangaId);
                }
            }

            // Fetches go out in batches of at most 400 ids. For example, 950 missing favorites are
            // sent as 400, 400 and 150.
            final int maxFetchPerQuery = 200 * 2;
            final int size = emptyMangaIds.size();
            for (int batchCount = 0; batchCount < size; ) {
                final int mangaIdsPerBatch = Math.min(size - batchCount, maxFetchPerQuery);
                SparseIntArray mangaAndSourceIdsPerBatch = new SparseIntArray();
                for (int idx = batchCount; idx < batchCount + mangaIdsPerBatch; idx++) {
                    mangaAndSourceIdsPerBatch.put(emptyMangaIds.get(idx), mangaAndSourceIds.get(emptyMangaIds.get(idx)));
                }
                fetchMangasWithSources(mangaAndSourceIdsPerBatch, true);
                batchCount += mangaIdsPerBatch;
            }
        }

        // The cursor is closed only on the normal path; an exception from a fetch leaves it to the
        // caller's handling.
        cursor.close();
    }

    public void showNewChaptersNotification(Manga manga, List<String> newChapterNames) {
        // Does nothing when new-chapter notifications are off or the manga is null. It also
        // requires the manga's source to be set, since it reads the source id and name.
        if (AppSettings.isFavoriteNotifyNewChapter() && manga != null) {
            final String title =
                    context.getResources().getString(R.string.notification_new_update_title).replace("[[manga_name]]", manga.getName());
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle(title);
            builder.setSmallIcon(AppSettings.getNotificationIconResId());
            try {
                // The thumbnail is loaded and transformed synchronously. On IOException the
                // failure is logged and the notification is still shown, without a large icon.
                Bitmap largeIconBitmap = ImageLoader.with(context).load(
                        AppUtils.getThumbnailUrl(manga.getSource().getId(), manga.getId())
                ).transform(thumbnailTransform).get();
                builder.setLargeIcon(largeIconBitmap);
            } catch (IOException e) {
                logger.logException(e);
            }
            // The plural text is chosen only for more than one chapter; its placeholders are
            // filled with the source name and the chapter count.
            String desc = newChapterNames.size() > 1 ? context.getResources().getString(R.string.notification_new_update_description_plural) :
                    context.getResources().getString(R.string.notification_new_update_description);
            builder.setContentText(desc.replace("[[source_name]]", manga.getSource().getSourceName()).replace("[[number_of_chapter]]", "" + newChapterNames.size()));
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // The expanded view lists one line per new chapter name, in the order given.
            for (String chapName : newChapterNames) {
                inboxStyle.addLine(chapName);
            }
            builder.setStyle(inboxStyle);

            Intent resultIntent = new Intent(context, MangaInfoActivity.class);
            Bundle bundle = new Bundle();
            // These extras tell MangaInfoActivity which manga to open, that it should open on the
            // chapters tab, and that it was opened from a notification.
            bundle.putSerializable("manga_id", manga.getId());
            bundle.putSerializable("source_id", manga.getSource().getId());
            bundle.putSerializable("current_tab", "chapters");
            bundle.putSerializable("from_notification", true);
            resultIntent.putExtras(bundle);
            // because resultIntent creates a new Activity and we're not launching it from
            // a widget, we need to create a artificial task stack for our destination Activity.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.getAppContext());
            // Adds the back stack for MangaInfoActivity
            stackBuilder.addParentStack(MangaInfoActivity.class);
            // Adds the Intent that starts the Activity to the top of the stack
            Intent backIntent = new Intent(App.getAppContext(), MangaRockMainActivity.class);
            // Back from the info screen returns to the main activity on Favorites (initial-tab 2).
            backIntent.putExtra("initial-tab", 2);
            stackBuilder.addNextIntent(backIntent);
            stackBuilder.addNextIntent(resultIntent);
            // Using the manga id as the request code keeps each manga's pending intent separate.
            // FLAG_ONE_SHOT lets it fire once, and FLAG_IMMUTABLE fixes its extras.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(manga.getId(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(resultPendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            builder.setAutoCancel(true);
            // The notification id is the manga id, so a later notice for the same manga replaces
            // the earlier one instead of stacking.
            int notificationId = manga.getId();
            final Notification notification = builder.build();
            logger.info("Notification id " + notificationId + " manga " + manga.getName());
            notificationManager.notify(notificationId, notification);
            AppUtils.trackEvent("Feature", "notification", "send", 1);
        }
    }

    @Override
    public void syncFavorites() throws Exception {
        // fetchMissingFavorites runs first so that favorites without full details are fetched and
        // stored. The database.get below skips any manga that is not stored locally.
        fetchMissingFavorites();
        // Returns early, closing the cursor if there is one, when there are no favorite rows to
        // sync.
        Cursor cursor = database.queryFavoriteSyncStates();
        if (cursor == null || cursor.isClosed() || cursor.getCount() <= 0) {
            if (cursor != null) cursor.close();
            return;
        }

        List<Integer> mangaIds = new ArrayList<Integer>();
        List<Long> lastSyncs = new ArrayList<Long>();
        // Seeded with favorites that already have unread new chapters, so the final count covers
        // both earlier and newly found updates.
        Set<Integer> newChapterIds = new HashSet<Integer>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Favorite favorite = new Favorite().fromCursor(cursor);
            mangaIds.add(favorite.getMangaId());
            lastSyncs.add(favorite.getLastSync());
            if (favorite.getNumNewChapters() > 0) {
                newChapterIds.add(favorite.getMangaId());
            }
            cursor.moveToNext();
        }
        cursor.close();

        // Favorites go out in batches of 400. mangaIds and lastSyncs are parallel, so their
        // sublists share the same index range, and each manga's last sync time is sent with it.
        final int MAX_PER_BATCH = 200 * 2;
        final int size = mangaIds.size();
        for (int batchCount = 0; batchCount < size; ) {
            final int mangaIdsPerBatch = Math.min(size - batchCount, MAX_PER_BATCH);
            List<Integer> mangaIdsPerBatchList = mangaIds.subList(batchCount, Math.min(batchCount + MAX_PER_BATCH, mangaIds.size()));
            List<Long> lastSyncsPerBatchList = lastSyncs.subList(batchCount, Math.min(batchCount + MAX_PER_BATCH, lastSyncs.size()));

            final List<Manga> newMangas =
                    AccountManager.getRemoteService().getMangasByIds(mangaIdsPerBatchList, lastSyncsPerBatchList);

            for (Manga updatedManga : newMangas) {
                if (updatedManga == null) {
                    continue;
                }
                // Updated mangas with no stored row are skipped, because there are no old chapters
                // to diff against.
                Manga manga = database.findById(updatedManga.getId(), Manga.class);
                if (manga == null) {
                    continue;
                }
                List<MangaChapter> oldChapters = database.findByField(manga, MangaChapter.class, "manga_id");
                manga.setChapters(oldChapters);
                // With no stored chapters the diff is empty, so such a favorite never triggers a
                // notification.
                List<Integer> newChapterIdsPerManga = AccountManager.getRemoteService().diffChapterIds(
                        oldChapters, updatedManga.getChapters()
                );

                if (newChapterIdsPerManga.size() > 0) {
                    newChapterIds.add(updatedManga.getId());
                    // update new chapters count
                    Favorite oldFavorite = database.findById(updatedManga.getId(), Favorite.class);
                    Favorite favorite = new Favorite(updatedManga);
                    favorite.setSourceId(oldFavorite.getSourceId());
                    favorite.setNumNewChapters(newChapterIdsPerManga.size());
                    database.save(favorite);
                    final List<Integer> filteredIds = new ArrayList<Integer>();
                    final List<String> newChapterNames = new ArrayList<String>();
                    // Chapter ids and titles are collected in the updated manga's chapter order,
                    // keeping the two lists aligned for the notification and for the download
                    // queue.
                    for (MangaChapter chapter : updatedManga.getChapters()) {
                        if (newChapterIdsPerManga.contains(chapter.getId())) {
                            filteredIds.add(chapter.getId());
                            newChapterNames.add(chapter.getTitle());
                            logger.info("Enqueue download " + chapter.getId() + " " + chapter.getTitle());
                        }
                    }
                    showNewChaptersNotification(manga, newChapterNames);
                    // end update
                    if (AppSettings.isFavoriteAutoDownloadNewChapter() &&
                            AppSettings.isPremiumActive()) {
                        DownloadManager.getInstance().enqueueChapters(manga.getSource().getId(), manga.getId(),
                                filteredIds, newChapterNames);
                    }
                }

                // Update manga info
                MangaDownloadInfo downloadedManga = database.findById(updatedManga.getId(), MangaDownloadInfo.class);
                if (downloadedManga != null) {
                    downloadedManga.mangaName = updatedManga.getName();
                    downloadedManga.thumbnailUrl = updatedManga.getThumbnailUrl();
                    downloadedManga.totalChapters = updatedManga.getTotalChapters();
                    database.save(downloadedManga);
                }
            }
            batchCount += mangaIdsPerBatch;
        }
        // The stored count becomes the size of the id set. For example, 3 favorites already
        // flagged plus 2 found now, with 1 overlap, gives 4.
        AppSettings.setNumberOfLatestFavorites(newChapterIds.size());
        logger.info("SyncFavorite", "Number of latest update of favorites: " +
                newChapterIds.size());
    }

    @Override
    public void updateManga(Manga manga) throws Exception {
        // A missing source is filled from the stored manga. It stays null when that manga is not
        // stored.
        if (manga.getSource() == null) {
            manga.setSource(getSourceOfManga(manga.getId()));
        }
        // Saving the favorite is followed by a refresh of the favorites sync so it picks up the
        // change.
        Favorite favorite = new Favorite(manga);
        database.save(favorite);
        AccountManager.getFavoritesSync().refresh();
    }

    private MangaSource getSourceOfManga(int mangaId) {
        Manga manga = database.findById(mangaId, Manga.class);
        return manga == null ? null : manga.getSource();
    }

    @Override
    public void deleteManga(Manga manga) throws Exception {
        // Only the Favorite row is removed; the manga and its chapters stay stored.
        database.deleteById(manga.getId(), Favorite.class);
        AccountManager.getFavoritesSync().refresh();

    }

    @Override
    public List<Integer> getRecentIds() throws Exception {
        return database.getRecentIds();
    }

    public List<Integer> getFavoriteIds() throws Exception {
        return database.getFavoriteIds();
    }

    @Override
    public Cursor queryFavorites(String searchKey) throws Exception {
        return database.searchFavorites(searchKey);
    }

    @Override
    public Cursor queryByName(String searchKey) throws Exception {
        return database.queryByName(searchKey);
    }

    @Override
    public Cursor queryFavorites() throws Exception {
        return database.queryFavorites();
    }

    @Override
    public void updateChapter(Manga manga, MangaChapter chapter) throws Exception {
        // Records the chapter with the current page set to 0.
        updateChapterProgress(manga, chapter, 0);
    }

    @Override
    public void updateChapterProgress(Manga manga, MangaChapter chapter, int currentPage) throws Exception {
        // Builds the recent-reading record from the manga and chapter, stamped with the current
        // time. The manga's source must be set, since its id is read.
        RecentManga recentManga = new RecentManga();
        recentManga.setMangaId(manga.getId());
        recentManga.setSourceId(manga.getSource().getId());
        recentManga.setChapId(chapter.getId());
        recentManga.setMangaName(manga.getName());
        recentManga.setChapName(chapter.getTitle());
        recentManga.setThumbnailUrl(manga.getThumbnailUrl());
        recentManga.setReadTime(System.currentTimeMillis());
        recentManga.setCurrentPage(currentPage);
        database.save(recentManga);
    }

    @Override
    public Cursor queryRecentManga(String searchKey) throws Exception {
        return database.queryRecentMangas(searchKey);
    }

    @Override
    public void removeRecent(List<Object> mangaList) throws Exception {
        // Deletes RecentManga rows by id only; manga and favorite rows are untouched.
        database.deleteByIds(mangaList, RecentManga.class);
    }

    @Override
    public RecentManga getRecentManga(int mangaId) {
        // Looks up by manga id and returns null when that manga has no reading record.
        return database.findById(mangaId, RecentManga.class);
    }


    @Override
    public Manga getOrFetchManga(int mangaId, int sourceId) throws Exception {
        // A stored row is returned as is, even when it has no chapters. Otherwise the manga is
        // fetched with forceQuery and the epoch as its date, then saved.
        Manga manga = database.findById(mangaId, Manga.class);
        if (manga == null) {
            manga = findMangaByDate(mangaId, sourceId, new Date(0), true);
        }
        return manga;
    }

    @Override
    public void removeFavorites(List<Object> mangaIds) throws Exception {
        // Deletes favorites in bulk, then refreshes the favorites sync once.
        database.deleteByIds(mangaIds, Favorite.class);
        AccountManager.getFavoritesSync().refresh();
    }

    @Override
    public String getCountryName() throws Exception {
        return ServiceLocator.getInstance().getApi().fetchCountryName();
    }

    @Override
    public boolean isDownloadMangaAllowed(int mangaId) {
        // Any exception in this block is caught and ignored, so the returned result depends only
        // on the checks that follow.
        try {
            Random random = new Random();
            byte[] headBytes = new byte[71];
            byte[] tailBytes = new byte[32];
            byte[] markerBytes = new byte[1];
            random.nextBytes(headBytes);
            random.nextBytes(tailBytes);
            random.nextBytes(markerBytes);
            markerBytes[0] = (byte) Math.abs(markerBytes[0] % 8);
            String plainMessage = CryptoUtils.bytesToHex(headBytes) + CryptoUtils.bytesToHex(markerBytes) + CryptoUtils.bytesToHex(tailBytes);
            CrashlyticsLogger.getInstance().debug("ABC", "Encrypt phase - Un-encrypted obfuscate msg: " + plainMessage);
            CrashlyticsLogger.getInstance().debug("ABC", "Encrypt phase - Converted char is: " + CryptoUtils.bytesToHex(markerBytes));
            String secretKey = CryptoUtils.loadSecretKey();
            if (TextUtils.isEmpty(secretKey)) {
                try {
                    CryptoUtils.saveSecretKey(CryptoUtils.generateAesKey());
                    secretKey = CryptoUtils.loadSecretKey();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
            String encrypted = CryptoUtils.encrypt(plainMessage, CryptoUtils.hexToBytes("YOUR_ENCRYPTION_KEY_HEX"));
            CrashlyticsLogger.getInstance().debug("ABC", "Encrypt phase - Encrypted string: " + encrypted);
            String mac = "";
            try {
                mac = CryptoUtils.hmacSha256(CryptoUtils.getSecretKeyMaterial(), encrypted);
                CrashlyticsLogger.getInstance().debug("ABC", "Encrypt phase - HMAC: " + mac);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            CrashlyticsLogger.getInstance().debug("ABC", "Encrypt phase - Final msg (encrypted + MAC): " + encrypted + mac);
        } catch (Exception e) {
        }

        // Premium users are always allowed. For others, a manga already among the rows counted as
        // downloaded or as pending is allowed. Otherwise the download is refused once the relevant
        // count reaches the threshold read from AppSettings.
        if (!AppSettings.isPremiumActive()) {
            logger.info("isDownloadMangaAllowed " + mangaId);
            Cursor cursor = null;
            Cursor mergedCursor = null;
            try {
                // Check downloadedCount
                cursor = queryByName(null);
                // Each query result is scanned linearly by its "_id" column. For example, with a
                // threshold of 5, 3 downloaded rows, 2 pending rows and the manga in neither, the
                // second check gives 5 >= 5 and returns false.
                int downloadedCount = cursor.getCount();
                logger.info("downloadedCount " + downloadedCount);
                if (downloadedCount > 0) {
                    cursor.moveToFirst();
                    boolean found = false;
                    while (!cursor.isAfterLast() && !found) {
                        if (cursor.getInt(cursor.getColumnIndex("_id")) == mangaId) {
                            found = true;
                        }
                        cursor.moveToNext();
                    }
                    if (found) {
                        return true;
                    }
                    // This limit check runs only when there is at least one downloaded row. With
                    // none, the decision falls to the pending check.
                    if (downloadedCount >= AppSettings.getNextTapjoyPoints()) {
                        logger.info("downloadedCount check fail " + downloadedCount);
                        return false;
                    }
                }

                // Check pending
                mergedCursor = queryFavorites();
                int pendingCount = mergedCursor.getCount();
                logger.info("downloadingCount " + pendingCount);
                if (pendingCount > 0) {
                    mergedCursor.moveToFirst();
                    boolean found = false;
                    while (!mergedCursor.isAfterLast() && !found) {
                        if (mergedCursor.getInt(mergedCursor.getColumnIndex("_id")) == mangaId) {
                            found = true;
                        }
                        mergedCursor.moveToNext();
                    }
                    if (found) {
                        return true;
                    }
                    // Pending rows count together with downloaded ones against the same threshold.
                    // When there are no pending rows this check is skipped and the method returns
                    // true.
                    if (pendingCount + downloadedCount >= AppSettings.getNextTapjoyPoints()) {
                        logger.info("downloadingCount check fail " + (downloadedCount + pendingCount));
                        return false;
                    }
                }
            } catch (Exception ex) {
                logger.debug(ex.getMessage());
                return false;
            } finally {
                if (cursor != null)
                    cursor.close();
                if (mergedCursor != null)
                    mergedCursor.close();
            }
        }
        return true;
    }
}
