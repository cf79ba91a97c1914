/*
 * Serves as a single shared data-access object over one writable SQLite database that an ORMLite
 * helper opens, answering the app's queries about mangas, chapters, download tasks, requests,
 * favorites, recent reads, scheduled tasks and category names. Most methods build SQL or
 * SQLiteQueryBuilder queries and hand the open Cursor to the caller, who must close it. A few
 * methods use ORMLite DAOs for typed lists and for bulk inserts and deletes. All methods share the
 * static instance, its database handle and a static category-name cache. getInstance must run once
 * before getCurrent returns anything but null.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.SparseArray;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaCategoryMap;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrmliteMangaCacheService extends BaseDataAccess implements LibraryDao {

    //region Field
    private static volatile OrmliteMangaCacheService instance;
    /**
     * Category id to name, filled only by buildCategoryNames and shared by every caller; no entry
     * is ever removed, so a name stays as first read for the life of the process.
     */
    private static final SparseArray<String> categoryNameCache = new SparseArray<>();

    /**
     * Monitor for the double-checked creation in getInstance; it guards only construction, not the
     * queries.
     */
    private static Object instanceLock = new Object();
    //endregion

    //region Instance
    protected OrmliteMangaCacheService(Context context) {
        // The singleton outlives whoever first asks for it, so it keeps the application context
        // rather than the caller's context.
        this.context = context.getApplicationContext();
        // Both the raw SQL methods and the DAO-based methods (getChapters, insertMangas,
        // deleteMangas) go through this one helper, so they see the same database.
        helper = OpenHelperManager.getHelper(context, DatabaseHelper2.class);
        // One writable handle is opened here and reused by every query, update, delete and
        // transaction below.
        database = helper.getWritableDatabase();
    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built object. The context is used only on the call that creates the instance; later calls
     * ignore it.
     */
    public static OrmliteMangaCacheService getInstance(Context context) {
        if (instance == null)
            synchronized (instanceLock) {
                if (instance == null)
                    instance = new OrmliteMangaCacheService(context);
            }
        return instance;
    }

    /**
     * Returns null until getInstance has created the instance.
     */
    public static BaseDataAccess getCurrent() {
        return instance;
    }
    //endregion

    //region Manga
    @Override
    public Cursor queryMangasOfSource(int sourceId) {
        // The id is bound as a string argument; a null column list returns every column of Manga.
        Cursor c = database.query("Manga", null, "source_id = ?", new String[]{(sourceId + "")}, null, null, null);
        return c;
    }

    @Override
    public int deleteCategoryMaps(List<MangaCategoryMap> maps) {
        // Stays 0 for a null or empty list, since the batch loop then never runs.
        int rowsDeleted = 0;
        if (maps != null) {
            String deleteQuery;
            String tableName;
            tableName = "MangaCategoryMap";
            // Deletes go out in batches of at most 500 ids per statement. For 1203 maps, j takes
            // 0, 500 and 1000, and the last batch covers indices 1000 to 1202.
            int MAX_SQL_VARIABLE = 500;
            int LIMIT = 0;
            int BATCH = MAX_SQL_VARIABLE - LIMIT;
            for (int j = 0; j < maps.size(); j = j + BATCH) {
                String mangaIds = "";
                // Appends every id of the batch but the last with a trailing comma; the last id is
                // added after the loop, so the list never ends in a comma.
                for (int i = j; i < Math.min(maps.size(), j + BATCH) - 1; i++) {
                    mangaIds += maps.get(i).getMangaId() + ",";
                }
                int bound = Math.min(maps.size(), j + BATCH) - 1;
                mangaIds += maps.get(bound).getMangaId();

                // Matches on manga_id, so every MangaCategoryMap row of each listed manga is
                // removed, not only the rows passed in.
                deleteQuery = "manga_id IN (" + mangaIds + ")";
                // Sums the rows removed over all batches.
                rowsDeleted += database.delete(tableName, deleteQuery, null);
            }
        }
        return rowsDeleted;
    }

    @Override
    public List<MangaChapter> getChapters(int mangaId, boolean ascending) {
        // Stays null if the DAO query fails, so callers get null rather than an empty list on
        // error.
        List<MangaChapter> list = null;
        try {
            // ORMLite builds ORDER BY chapter_order (ASC or DESC from the flag) with WHERE
            // manga_id = mangaId.
            list = helper.getDao(MangaChapter.class).queryBuilder().orderBy("chapter_order", ascending).where().eq("manga_id", mangaId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public int updateTaskStatus(int status, long... taskIds) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // At least one id is required: with none, taskIds[taskIds.length - 1] throws
        // ArrayIndexOutOfBoundsException.
        String idsString = "";
        for (int i = 0; i < taskIds.length - 1; i++)
            idsString += taskIds[i] + ",";
        idsString += taskIds[taskIds.length - 1];
        // Returns how many DownloadTask rows got the new status.
        return database.update("DownloadTask", values, "id IN (" + idsString + ")", null);
    }

    @Override
    public void updateTasks(ContentValues values, Long... taskIds) {
        // Ids go out 100 per statement. For 250 ids, the statements cover indices 0–99, 100–199
        // and 200–249.
        final int BATCH = 100;
        String sql;
        for (int j = 0; j < taskIds.length; j = j + BATCH) {
            StringBuilder builder = new StringBuilder();
            // The SET clause is rebuilt for each batch from the same values, written into the
            // statement text as each value's toString form rather than as bound arguments.
            for (String key : values.keySet()) {
                builder.append(key);
                builder.append(" = ");
                builder.append(values.get(key));
                builder.append(",");
            }
            // Drops the comma after the last assignment.
            if (builder.length() > 0)
                builder.deleteCharAt(builder.length() - 1);
            sql = "UPDATE DownloadTask SET " + builder.toString();
            sql += " WHERE id IN (";
            builder = new StringBuilder();
            builder.append(sql);
            // Clamps the last batch to the array end, so boundPoint - 1 is the last id of this
            // batch.
            int boundPoint = Math.min(j + BATCH, taskIds.length);
            for (int i = j; i < boundPoint - 1; i++)
                builder.append(taskIds[i]).append(",");
            builder.append(taskIds[boundPoint - 1]);
            builder.append(")");
            sql = builder.toString();
            // execSQL returns no row count, which is why this method returns void.
            database.execSQL(sql);
        }
    }

    @Override
    public int updateRequest(long requestId, ContentValues contentValues) {
        String tableName = "Request";
        String whereClause = "id = ?";
        // Updates the one Request row with this id and returns the number of rows changed (0 or
        // 1).
        return database.update(tableName, contentValues, whereClause, new String[]{requestId + ""});
    }

    //endregion

    //region Download Task
    @Override
    public List<DownloadTask> getTasksOfChapter(int chapterId) {
        // Null on a failed query, as in getChapters.
        List<DownloadTask> list = null;
        try {
            list = helper.getDao(DownloadTask.class).queryBuilder().where().eq("chapter_id", chapterId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public List<DownloadTask> getTasksOfChapters(List<Integer> ids) {
        List<DownloadTask> list = null;
        try {
            // One IN query over all the given chapter ids; the result holds tasks of every listed
            // chapter.
            list = helper.getDao(DownloadTask.class).queryBuilder().where().in("chapter_id", ids).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }
    //endregion

    //region Request
    @Override
    public List<String> getChapterUrls(long taskId) {
        // An unknown task id yields this empty list rather than null.
        List<String> urls = new ArrayList<String>();
        DownloadTask task = findById(taskId, DownloadTask.class);
        if (task != null) {
            // Looks up ChapterPage rows whose task_id column refers to the task found above.
            List<ChapterPage> requests = findByField(task, ChapterPage.class, "task_id");
            for (ChapterPage request : requests) {
                urls.add(request.url);
            }
        }
        return urls;
    }

    @Override
    public String getCategoryNames(String categories) {
        // Categories are stored as dot-wrapped ids, e.g. ".3..7..12.": turning ".." into "," gives
        // ".3,7,12." and dropping the dots gives "3,7,12".
        categories = categories.replace("..", ",");
        categories = categories.replace(".", "");
        // A stored value of ".." becomes "," here and means no category; this overload returns
        // lowercase "none", while the int overload returns "None".
        if (categories.equals(","))
            return "none";
        String[] categoryIds = categories.split(",");
        List<Integer> values = new ArrayList<Integer>();
        for (String s : categoryIds)
            values.add(Integer.parseInt(s));
        return buildCategoryNames(values);
    }

    //endregion

    //region CategoryName query
    public String buildCategoryNames(List<Integer> categories) {
        // Only ids not yet in the cache are queried, so repeated calls for the same ids hit the
        // database once.
        List<Integer> requestedCategories = new ArrayList<Integer>();
        for (int categoryId : categories) {
            if (categoryNameCache.get(categoryId) == null) {
                requestedCategories.add(categoryId);
            }
        }
        if (requestedCategories.size() > 0) {
            String sourceCategoryTable = "SourceCategoryMap";
            String[] MangaCategoryProjection = {"categoryId", "categoryName"};
            // The ids are integers, so they are joined straight into the IN list.
            String select = "categoryId IN (" + TextUtils.join(",", requestedCategories) + ")";
            Cursor categoryCursor = database.query(sourceCategoryTable, MangaCategoryProjection, select, null, null, null, null);
            // The do/while reads a row before testing, so it runs only when the cursor has at
            // least one row.
            if (categoryCursor.getCount() > 0) {
                categoryCursor.moveToFirst();
                int categoryNameIndex = categoryCursor.getColumnIndex("categoryName");
                int categoryIdIndex = categoryCursor.getColumnIndex("categoryId");
                do {
                    // Fills the cache from each row so the lookup loop below can read every name
                    // from the cache.
                    categoryNameCache.put(categoryCursor.getInt(categoryIdIndex), categoryCursor.getString(categoryNameIndex));
                    categoryCursor.moveToNext();
                } while (!categoryCursor.isAfterLast());
            }
        }
        List<String> categoryNames = new ArrayList<String>();
        // Ids missing from SourceCategoryMap are skipped silently; a repeated id adds its name
        // twice.
        for (int categoryId : categories) {
            if (categoryNameCache.get(categoryId) != null) {
                categoryNames.add(categoryNameCache.get(categoryId));
            }
        }
        // Names are sorted alphabetically before joining with ", ", e.g. ids 7, 3 naming "Drama",
        // "Action" give "Action, Drama".
        Collections.sort(categoryNames);
        return TextUtils.join(", ", categoryNames);
    }

    @Override
    public String getCategoryNames(int mangaId) {
        String sourceCategoryTable = "SourceCategoryMap";
        Cursor categoryCursor;
        String where = "_id = ?";
        String tableName = "Manga";

        String[] projections;
        projections = new String[]{"categories"};
        // Reads only the dot-wrapped categories column of the one Manga row with this _id.
        categoryCursor = database.query(tableName, projections, where, new String[]{mangaId + ""}, null, null, null);
        categoryCursor.moveToFirst();
        // No matching manga row gives "None".
        if (!(categoryCursor.getCount() > 0 && categoryCursor.getColumnCount() > 0)) {
            return "None";
        }
        // Same dot-to-comma conversion as getCategoryNames(String), e.g. ".3..7." becomes "3,7",
        // which goes straight into the IN clause below.
        String categoryChunk = categoryCursor.getString(0).replace("..", ",").replace(".", "");
        if (categoryChunk.equals(","))
            return "None";
        String selection = "categoryId IN (" + categoryChunk + ")";
        // GROUP_CONCAT with DISTINCT folds all matching names into one comma-joined string in a
        // single row, with duplicate names removed.
        projections = new String[]{"GROUP_CONCAT(DISTINCT(categoryName))"};
        categoryCursor = database.query(sourceCategoryTable, projections, selection, null, null, null, "categoryName ASC");
        if (categoryCursor.getCount() > 0) {
            categoryCursor.moveToFirst();
            String categoryName = categoryCursor.getString(0);
            // The aggregate is null when no category id matched, and the method falls through to
            // "None".
            if (categoryName != null) {
                // Puts a space after each comma so the result reads like buildCategoryNames
                // output.
                return categoryName.replace(",", ", ");
            }
        }
        return "None";
    }
    //endregion

    //region Cursors
    @Override
    public Cursor queryChaptersNotDownloaded(int mangaId) {
        // Lists chapters of the manga that have no task with deleted = 0, control other than 2 and
        // status below 400, highest chapter_order first; chapters whose only tasks fail those
        // tests are still listed.
        return database.rawQuery("SELECT * FROM MangaChapter" + " WHERE "
                + "manga_id = ?"
                + " AND _id NOT IN (SELECT _id FROM MangaChapter, DownloadTask WHERE _id = chapter_id"
                + " AND deleted = 0"
                + " AND control != 2"
                + " AND status< 400)"
                + " ORDER BY chapter_order DESC", new String[]{mangaId + ""});
    }
    //endregion

    //region DownloadTasks

    @Override
    public Cursor queryByName(String name) {
        Cursor c;
        try {
            String downloadTable = "DownloadTask";
            String mangaTable = "MangaDownloadInfo";
            String sourceTable = "MangaSource";

            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            // LEFT JOINs keep every task row even when its manga info or source row is missing;
            // those columns then come back null.
            qb.setTables(downloadTable + " LEFT JOIN " + mangaTable + " ON "
                    + downloadTable + ".manga_id = " + mangaTable + ".manga_id LEFT JOIN "
                    + sourceTable + " ON " + downloadTable + ".source_id = " + sourceTable + ".id");

            String downloadManga = downloadTable + ".manga_id";
            // The manga id is aliased to _id, which Android CursorAdapter requires, and grouping
            // per manga gives one row per manga rather than per task.
            String[] projection = {
                    mangaTable + ".manga_id AS _id ", /* Use manga_id instead of task id to avoid duplication */
                    "COUNT(" + downloadManga + ") AS num_downloaded",
                    downloadTable + ".source_id",
                    sourceTable + ".sourceName",
                    mangaTable + ".manga_name",
                    mangaTable + ".thumbnailUrl",
                    mangaTable + ".total_chapters",
            };

            //filter SQL query if needed
            String selection = downloadTable + ".status IN (?, ?) AND " +
                    downloadTable + ".persisted = ? AND " +
                    "deleted = ? AND control != ? ";
            // Arguments must follow the order of the ? placeholders above: the two statuses 201
            // and 200, persisted 1, deleted 0 and control 2. The name pattern, when present, comes
            // last.
            List<String> expressions = new ArrayList<String>();
            expressions.add("201");
            expressions.add("200");
            expressions.add("1");
            expressions.add("0");
            expressions.add("2");
            if (!TextUtils.isEmpty(name)) {
                selection += " AND " + mangaTable + ".manga_name LIKE ?";
                // The name is wrapped in % so it matches anywhere in the manga name.
                expressions.add("%" + name + "%");
            }
            String[] params = new String[expressions.size()];
            expressions.toArray(params);

            String groupBy = downloadManga;
            String having = null;
            String sortOrder = downloadTable + ".source_id ASC, "
                    + mangaTable + ".manga_name ASC";

            // Any exception from building or running this query, such as a missing
            // MangaDownloadInfo table, sends the call to the fallback below.
            c = qb.query(database, projection, selection, params, groupBy, having, sortOrder);

        } catch (Exception e) {
            c = searchDownloadedMangaFallback(name);
        }
        return c;
    }

    /**
     * Same filter, grouping and sort as queryByName, but reads manga data from the Manga table.
     * Its columns are _id, name and totalChapters instead of manga_name and total_chapters, so
     * cursor readers see different names depending on which path ran.
     */
    private Cursor searchDownloadedMangaFallback(String name) {
        String downloadTable = "DownloadTask";
        String mangaTable = "Manga";
        String sourceTable = "MangaSource";

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(downloadTable + " LEFT JOIN " + mangaTable + " ON "
                + downloadTable + ".manga_id = " + mangaTable + "._id LEFT JOIN "
                + sourceTable + " ON " + downloadTable + ".source_id = " + sourceTable + ".id");

        String[] projection = {
                mangaTable + "._id",
                "COUNT(manga_id) AS num_downloaded",
                downloadTable + ".source_id",
                sourceTable + ".sourceName",
                mangaTable + ".name",
                mangaTable + ".thumbnailUrl",
                mangaTable + ".totalChapters",
        };

        //filter SQL query if needed
        String selection = downloadTable + ".status IN (?, ?) AND " +
                downloadTable + ".persisted = ? AND " +
                "deleted = ? AND control != ? ";
        List<String> expressions = new ArrayList<String>();
        expressions.add("201");
        expressions.add("200");
        expressions.add("1");
        expressions.add("0");
        expressions.add("2");
        if (!TextUtils.isEmpty(name)) {
            selection += " AND " + mangaTable + ".name LIKE ?";
            expressions.add("%" + name + "%");
        }

        String[] params = new String[expressions.size()];
        expressions.toArray(params);

        // The unqualified manga_id resolves to DownloadTask's column, since the joined Manga table
        // uses _id.
        String groupBy = "manga_id";
        String having = null;
        String sortOrder = downloadTable + ".source_id ASC, "
                + mangaTable + ".name ASC";

        return qb.query(database, projection, selection, params, groupBy, having, sortOrder);
    }

    @Override
    public Cursor queryFavorites() {
        String downloadTable = "DownloadTask";
        String mangaTable = "Manga";

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(downloadTable + " LEFT JOIN " + mangaTable + " ON "
                + downloadTable + ".manga_id = " + mangaTable + "._id");

        // One row per manga that has tasks with status from 1 up to but not including 200. SQLite
        // comparisons yield 1 or 0, so the SUMs count matching tasks. With task statuses 192, 1
        // and 1, num_downloading is 1, num_queuing is 2 and total_queuing is 0.
        String[] projection = {mangaTable + "._id",
                mangaTable + ".name",
                mangaTable + ".thumbnailUrl",
                "SUM(" + downloadTable + ".status = 192) AS num_downloading",
                "SUM(" + downloadTable + ".status != 192) AS num_queuing",
                "CASE WHEN SUM(" + downloadTable + ".status = 192) = 0 THEN 1 ELSE 0 END AS total_queuing",
        };
        String selection = downloadTable + ".status >= ?" + " AND " +
                downloadTable + ".status < ? AND control != ? AND " +
                "deleted = ? AND persisted = ?";
        // Order matches the placeholders: status at least 1, status below 200, control not 2,
        // deleted 0, persisted 1.
        String[] selectionArgs = new String[]{"1", "200", "2", "0", "1"};
        String groupBy = downloadTable + ".manga_id";
        String having = null;
        // total_queuing ASC puts mangas with at least one task at status 192 ahead of those with
        // none.
        String sortOrder = "total_queuing ASC, num_downloading DESC, num_queuing DESC";

        return qb.query(database, projection, selection, selectionArgs, groupBy, having, sortOrder);
    }
    //endregion

    //region Recent manga

    @Override
    public Cursor queryRecentMangas(String q) {
        Cursor c;
        // With no search text, every recent entry is returned, most recently read first.
        if (q == null || q.isEmpty()) {
            c = database.query("RecentManga", null, null, null, null, null, "read_time DESC");
        } else {
            String table = "RecentManga";
            // The text may match either the manga name or the chapter name.
            String selection = "manga_name LIKE ? OR chap_name LIKE ?";
            String[] selectionArgs = {"%" + q + "%", "%" + q + "%"};
            String orderBy = "read_time DESC";

            c = database.query(table, null, selection, selectionArgs, null, null, orderBy);
        }
        return c;
    }

    //endregion

    //region Manga Sync

    @Override
    public Cursor queryMangaFiltered(int sourceId, String country, int mangaStatus, List<String> mangaGenres, int sort, String q) {
        String table, selection;
        String[] selectionArgs;
        String orderBy;

        String[] projections = new String[]{"_id", "name", "author", "rank", "status", "source_id"};

        List<String> args = new ArrayList<String>();

        // Each clause ends with a space so the next "AND" can be appended directly.
        selection = "source_id = ? ";
        args.add(sourceId + "");
        // Advanced Filter 1 add stage filter
        switch (mangaStatus) {
            // mangaStatus 1 filters on stored status 1, 2 on stored status 0, and any other value
            // adds no status filter.
            case 1:
                selection += "AND status = ? ";
                args.add("1");
                break;
            case 2:
                selection += "AND status = ? ";
                args.add("0");
                break;
            default:
                break;
        }
        // Advanced Filter 2 sort by
        if (sort == 1) {
            orderBy = "name";
        } else if (sort == 2) {
            orderBy = "lastUpdate";
        } else {
            orderBy = "rank";
        }
        if (mangaGenres != null && mangaGenres.size() > 0) {
            StringBuilder genreBuilder = new StringBuilder();
            for (int index = 0; index < mangaGenres.size(); index++) {
                String g = mangaGenres.get(index);
                // Genre clauses are joined with AND, so a manga must carry every selected genre.
                // The dots in the pattern stop "1" from matching "12": genres ["3", "7"] add
                // "%.3.%" and "%.7.%".
                genreBuilder.append("categories")
                        .append(" LIKE ?");
                args.add("%." + g + ".%");
                if (index < mangaGenres.size() - 1) {
                    genreBuilder.append(" AND ");
                }
            }
            selection += "AND (" + genreBuilder.toString() + ")";
        }
        // Search filter
        if (!TextUtils.isEmpty(q)) {
            // The search text may match name or author; its two arguments are added in the same
            // order as the placeholders.
            selection += "AND (name LIKE ? OR author LIKE ?) ";
            args.add("%" + q + "%");
            args.add("%" + q + "%");
        }

        // Query arguments
        selectionArgs = new String[args.size()];
        selectionArgs = args.toArray(selectionArgs);
        // Logs only the WHERE text, not its arguments.
        logger.debug("OrmliteMRCacheServiceImpl", selection);
        table = "Manga";
        return database.query(table, projections, selection, selectionArgs, null, null, orderBy);
    }

    @Override
    public Cursor queryDownloadsByManga(int id) {
        // Every column of every task of the manga, whatever its status.
        return database.query("DownloadTask", null, "manga_id = ?", new String[]{id + ""}, null, null, null);
    }

    @Override
    public Cursor queryMangaPage(int sourceId, String country, int mangaStatus, int sort, String q) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String mangaTable = "Manga";
        String mangaUpdateTable = "MangaUpdate";
        // The INNER JOIN keeps only mangas that have a MangaUpdate row with the same _id, and the
        // source filter is applied to the MangaUpdate side.
        qb.setTables(mangaTable + " INNER JOIN " + mangaUpdateTable + " ON " + mangaUpdateTable + "._id = " + mangaTable + "._id");

        // .WHERE
        String selection = mangaUpdateTable + ".source_id = ? ";
        List<String> args = new ArrayList<String>();
        args.add(sourceId + "");
        // Same status mapping as queryMangaFiltered: 1 gives status 1, 2 gives status 0, others
        // give no filter.
        switch (mangaStatus) {
            case 1:
                selection += " AND " + mangaTable + ".status = ? ";
                args.add("1");
                break;
            case 2:
                selection += " AND " + mangaTable + ".status = ? ";
                args.add("0");
                break;
            default:
                break;
        }
        if (q != null && q.length() > 0) {
            selection += " AND (" + mangaTable + ".name LIKE ? OR " + mangaTable + ".author LIKE ?) ";
            args.add("%" + q + "%");
            args.add("%" + q + "%");
        }
        // .ORDERBY
        String orderBy;
        // Sort 2 orders by MangaUpdate.time, oldest first, unlike queryMangaFiltered, which orders
        // by Manga.lastUpdate.
        switch (sort) {
            case 1:
                orderBy = mangaTable + ".name ASC";
                break;
            case 2:
                orderBy = mangaUpdateTable + ".time ASC";
                break;
            default:
                orderBy = mangaTable + ".rank ASC";
        }

        String[] selectionArgs = new String[args.size()];
        selectionArgs = args.toArray(selectionArgs);
        // A null projection returns every column of both joined tables.
        return qb.query(database, null, selection, selectionArgs, null, null, orderBy);
    }

    @Override
    public int deleteUpdateInfos(int sourceId) {
        // Returns how many MangaUpdate rows of the source were removed.
        return database.delete("MangaUpdate", "source_id = ?", new String[]{sourceId + ""});
    }

    @Override
    public Cursor queryChapters(int mangaId, boolean downloadedOnly, boolean ascending) {
        Cursor c;
        // The suffix starts with a space so it can be appended after "chapter_order".
        String sort = ascending ? " ASC" : " DESC";
        if (downloadedOnly) {
            // Downloaded-only keeps chapters that have a live, persisted task with status from 200
            // up to but not including 400.
            String query = "SELECT * FROM MangaChapter"
                    + " WHERE manga_id = ?"
                    + " AND _id IN (SELECT _id FROM MangaChapter, DownloadTask WHERE _id = chapter_id"
                    + " AND status>= 200"
                    + " AND status < 400"
                    + " AND deleted = 0 AND control != 2 AND persisted = 1)"
                    + "  ORDER BY chapter_order" + sort;
            c = database.rawQuery(query, new String[]{mangaId + ""});
        } else {
            c = database.query("MangaChapter", null, "manga_id = ?", new String[]{mangaId + ""}, null, null, "chapter_order" + sort);
        }
        return c;
    }

    @Override
    public int deleteChapters(int mangaId) {
        // Returns the number of chapter rows removed.
        return database.delete("MangaChapter", "manga_id = ?", new String[]{mangaId + ""});
    }

    //endregion

    //region Download queue
    @Override
    public Cursor queryPendingTasks() {
        // Pending means status 1, not control 2 and not deleted. Higher priority comes first, and
        // within a priority the lower id, i.e. the older task.
        return database.rawQuery("SELECT * FROM DownloadTask" +
                        " WHERE status = 1" +
                        " AND control != 2" +
                        " AND deleted != 1" +
                        " ORDER BY priority DESC, id ASC",
                null);
    }

    @Override
    public Cursor queryPendingTasksOfManga(int mangaId) {
        // The id is an int, so concatenating it adds only digits to the statement.
        String query = "SELECT * FROM DownloadTask WHERE manga_id = " + mangaId +
                " AND status = 1" +
                " AND control != 2" +
                " AND deleted != 1" +
                " ORDER BY priority DESC, id ASC";
        return database.rawQuery(query, null);
    }

    @Override
    public Cursor queryStartedTasks() {
        // Started means any status below 200 other than 1. Within a priority, tasks with more
        // successful requests come first.
        return database.rawQuery("SELECT * FROM DownloadTask WHERE status != 1 AND status < 200" +
                        " AND control != 2" +
                        " AND deleted != 1" +
                        " ORDER BY priority DESC, num_requests_success DESC, id ASC"
                , null);
    }

    @Override
    public Cursor queryStartedTasksOfManga(int mangaId) {
        String query = "SELECT * FROM DownloadTask WHERE manga_id = " + mangaId +
                " AND status != 1 AND status < 200" +
                " AND control != 2" +
                " AND deleted != 1" +
                " ORDER BY priority DESC, num_requests_success DESC, id ASC";

        return database.rawQuery(query, null);
    }

    @Override
    public int countUnfinishedTasks() {
        // COUNT always yields exactly one row, so column 0 can be read after moveToFirst, and it
        // is 0 when nothing matches.
        Cursor cursor = database.rawQuery("SELECT COUNT(id) FROM DownloadTask" +
                " WHERE status < 200" +
                " AND deleted = 0 AND control != 2 AND persisted = 1", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        // The cursor stays inside this method, so it is closed here instead of by the caller.
        cursor.close();
        return count;
    }

    @Override
    public Cursor queryEndedTasksWithPages() {
        // Ended tasks have status in [200, 300) or [400, 600), are neither deleted nor control 2,
        // and still have rows in Request or RequestHeader.
        return database.rawQuery("SELECT * FROM DownloadTask"
                + " WHERE "
                + "deleted = 0 AND control != 2"
                + " AND ((status >= 200 AND status < 300"
                + ") OR (status >= 400 AND status < 600))"
                + " AND ((id IN (SELECT DISTINCT task_id AS id FROM Request"
                + ")) OR (id IN (SELECT DISTINCT task_id AS id FROM RequestHeader)))", null);
    }

    @Override
    public Cursor queryDeletedTasks() {
        // Tasks flagged deleted come before those only marked with control 2.
        return database.rawQuery("SELECT * FROM DownloadTask"
                + " WHERE deleted = 1 OR control = 2"
                + " ORDER BY deleted DESC "
                , null);
    }

    //endregion

    //region Scheduled Task

    boolean hasScheduledTask(String task) {
        String table = "ScheduledTask";
        String[] columns = null;
        String select = "task_tag = ?";
        String[] selectArgs = new String[]{task};
        String groupby = null;
        String having = null;
        String orderby = null;
        // Null columns selects every column, but only the row count is used.
        Cursor cursor = database.query(table, columns, select, selectArgs, groupby, having, orderby);
        boolean hasTask = false;
        // A null or closed cursor counts as no task.
        if (cursor != null && !cursor.isClosed()) {
            hasTask = cursor.getCount() > 0;
            cursor.close();
        }
        return hasTask;
    }

    @Override
    public boolean hasSyncMangasTask() {
        // Each has…Task method only supplies its tag to hasScheduledTask.
        return hasScheduledTask("SyncMangasTask");
    }

    @Override
    public boolean hasSyncFavoriteTask() {
        return hasScheduledTask("SyncFavoriteTask");
    }

    @Override
    public boolean hasCleanupTask() {
        return hasScheduledTask("CleanupTask");
    }

    @Override
    public boolean hasCheckParseAccountTask() {
        return hasScheduledTask("CheckParseAccountTask");
    }

    @Override
    public Cursor queryScheduledTasks() {
        return database.query("ScheduledTask", null, null, null, null, null, null);
    }
    //endregion

    @Override
    public Cursor queryFavoriteSyncStates() {
        // Two-argument MAX is SQLite's scalar maximum, so last_sync is the later of the manga's
        // lastUpdate and the favorite's own sync time. The INNER JOIN drops favorites without a
        // Manga row.
        String sql = "SELECT Favorites.manga_id, Favorites.source_id, Favorites.num_new_chapters, "
                + "MAX(Manga.lastUpdate,Favorites.last_sync) AS last_sync FROM Favorites INNER JOIN Manga ON Favorites.manga_id = Manga._id";
        return database.rawQuery(sql, null);
    }

    @Override
    public Cursor searchFavorites(String q) {
        Cursor cursor;

        String orderBy;
        // The user setting chooses between most recently synced first and alphabetical; both group
        // by source first.
        if (AppSettings.isFavoriteSortByLatestUpdate()) {
            orderBy = "Favorites.source_id ASC, Favorites.last_sync DESC";
        } else {
            orderBy = "Favorites.source_id ASC, Favorites.manga_name ASC";
        }
        // manga_id is aliased to _id for CursorAdapter; sourceName comes from the joined
        // MangaSource table.
        String[] projection = new String[]{"Favorites.manga_id AS _id", "Favorites.manga_name", "Favorites.author", "Favorites.num_new_chapters", "Favorites.thumbnailUrl", "Favorites.source_id", "MangaSource.sourceName"};
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // LEFT JOINs keep favorites whose manga or source row is missing, with null in those
        // columns.
        qb.setTables("Favorites LEFT JOIN Manga ON Favorites.manga_id = Manga._id LEFT JOIN MangaSource ON Favorites.source_id = MangaSource.id");
        if (q == null || q.isEmpty()) {
            cursor = qb.query(database, projection, null, null, null, null, orderBy);
        } else {
            String selection = "Favorites.manga_name LIKE ? OR Favorites.author LIKE ?";
            String[] selectionArgs = new String[]{"%" + q + "%", "%" + q + "%"};
            cursor = qb.query(database, projection, selection, selectionArgs, null, null, orderBy);
        }

        return cursor;
    }

    @Override
    public List<Integer> getFavoriteIds() {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] projection = new String[]{"Favorites.manga_id"};
        qb.setTables("Favorites");

        Cursor cursor = qb.query(database, projection, null, null, null, null, "Favorites.manga_id ASC");
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ids.add(cursor.getInt(cursor.getColumnIndex("manga_id")));
            cursor.moveToNext();
        }
        cursor.close();
        return ids;
    }

    @Override
    public List<Integer> getRecentIds() {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] columns = new String[]{"RecentManga._id"};
        qb.setTables("RecentManga");

        Cursor c = qb.query(database, columns, null, null, null, null, "RecentManga._id ASC");
        ArrayList<Integer> ids = new ArrayList<Integer>();
        c.moveToFirst();
        // Same walk as getFavoriteIds, over RecentManga ids in ascending order.
        while (!c.isAfterLast()) {
            ids.add(c.getInt(c.getColumnIndex("_id")));
            c.moveToNext();
        }
        c.close();
        return ids;
    }

    @Override
    public Cursor queryTaskProgress(int id) {
        // The first SELECT covers live, persisted tasks below status 200 that have Request rows.
        // success_requests counts requests at status 200, and group_progress is 0 only for tasks
        // at status 192. A task at 192 with 10 requests, 4 of them at 200, gives 4, 10 and 0.
        String query = "SELECT "
                + "DownloadTask.id AS _id, "
                + "MangaChapter.title AS chapter_name, "
                + "SUM(Request.status=200) AS success_requests, "
                + "COUNT(Request.id) AS total_requests, "
                + "CASE WHEN DownloadTask.status=192 THEN 0 ELSE 1 END AS group_progress"
                + " FROM DownloadTask, Request, MangaChapter"
                + " WHERE Request.task_id = DownloadTask.id AND "
                + "MangaChapter._id = DownloadTask.chapter_id AND "
                + "DownloadTask.manga_id = " + id + " AND "
                + "DownloadTask.status < 200 AND "
                + "DownloadTask.control != 2 AND "
                + "DownloadTask.deleted = 0" + " AND "
                + "DownloadTask.persisted = 1"
                + " GROUP BY DownloadTask.id";
        //UNION with all chapters have no Requests associated
        query += " UNION SELECT "
                + "DownloadTask.id AS _id, "
                + "MangaChapter.title AS chapter_name, "
                + "0 AS success_requests, "
                + "0 AS total_requests, "
                + "1 AS group_progress"
                + " FROM DownloadTask, MangaChapter"
                + " WHERE MangaChapter._id = DownloadTask.chapter_id AND "
                + "DownloadTask.manga_id = " + id + " AND "
                + "DownloadTask.status < 200 AND "
                + "DownloadTask.control != 2 AND "
                + "DownloadTask.deleted = 0" + " AND "
                + "DownloadTask.persisted = 1"
                + " AND DownloadTask.id NOT IN (SELECT "
                + "Request.task_id FROM Request) ";
        // This ORDER BY applies to the whole UNION, so tasks at status 192 come first.
        query += " ORDER BY group_progress ASC";
        logger.debug(query);
        return database.rawQuery(query, null);
    }

    //region Manga table

    @Override
    public void deleteSourceMangas(int sourceId) {
        String table = "Manga";
        String whereClause = "source_id = ?";
        String[] params = new String[]{sourceId + ""};
        // The deleted row count is discarded.
        database.delete(table, whereClause, params);
    }

    @Override
    public List<Long> getUnpersistedTaskIds() {
        List<Long> ids = new ArrayList<Long>();
        // Ids of tasks whose persisted flag is 0, in whatever order SQLite returns them.
        Cursor cursor = database.query("DownloadTask", new String[]{"id"}, "persisted = ?", new String[]{"0"}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ids.add(cursor.getLong(cursor.getColumnIndex("id")));
            cursor.moveToNext();
        }
        cursor.close();
        return ids;
    }

    @Override
    public void insertMangas(List<Manga> mangas) throws Exception {
        if (mangas != null && mangas.size() > 0) {
            try {
                Dao<Manga, ?> mangaDao = helper.getDao(Manga.class);
                int max = mangas.size();
                int BATCH = 2000;
                // Every create runs inside one transaction; the 2000-row batches only split the
                // loop, not the commit.
                database.beginTransaction();
                try {
                    for (int i = 0; i < max; i += BATCH) {
                        List<Manga> batch = mangas.subList(i, Math.min((i + BATCH), max));
                        for (Manga b : batch) {
                            mangaDao.create(b);
                        }
                    }
                    // Reached only when every create succeeded; without it, endTransaction rolls
                    // all inserts back.
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } catch (SQLException e) {
                logger.error("OrmliteMRCacheServiceImpl", e.getMessage());
                // After an SQLException, including one from getDao, the rolled-back Manga table is
                // dropped and rebuilt empty, losing the rows of every source. Errors from the
                // rebuild reach the caller.
                recreateMangaTable();
            } catch (Exception e) {
                // Other exceptions are only logged, and whatever the transaction did is rolled
                // back.
                logger.error("OrmliteMRCacheServiceImpl", e.getMessage());
            }
        }
    }

    @Override
    public int deleteMangas(List<Manga> mangas) throws Exception {
        int numDeleted = 0;
        if (mangas != null && mangas.size() > 0) {
            try {
                Dao<Manga, ?> mangaDao = helper.getDao(Manga.class);
                int max = mangas.size();
                // Each DAO delete call receives at most 500 mangas, which bounds the size of each
                // statement.
                int BATCH = 500;
                for (int i = 0; i < max; i += BATCH) {
                    List<Manga> batch = mangas.subList(i, Math.min((i + BATCH), max));
                    // There is no transaction here, so batches deleted before a failure stay
                    // deleted.
                    if (batch != null && batch.size() != 0)
                        numDeleted += mangaDao.delete(batch);
                    else
                        break;
                }
            } catch (SQLException e) {
                logger.debug(e.getMessage());
                // On an SQLException the Manga table is dropped and recreated empty, and the count
                // of rows deleted so far is returned.
                recreateMangaTable();
            } catch (Exception e) {
                logger.debug(e.getMessage());
            }
        }
        return numDeleted;
    }

    private void recreateMangaTable() throws Exception {
        // The true flag has ORMLite ignore errors from the drop, so a missing table does not stop
        // the create.
        TableUtils.dropTable(helper.getConnectionSource(), Manga.class, true);
        // Recreates the table from the Manga class's current mapping, with no rows.
        TableUtils.createTable(helper.getConnectionSource(), Manga.class);
    }

    @Override
    public Cursor queryFavoriteRows(String condition) throws Exception {
        Cursor cursor;
        // Null or empty text returns every Favorites row and column.
        if (TextUtils.isEmpty(condition)) {
            String table = "Favorites";
            cursor = database.query(table, null, null, null, null, null, null);
        } else {
            String table = "Favorites";
            // Otherwise the text is bound inside % wildcards and matched against manga_name only.
            String selection = "manga_name LIKE " + "?" + " ";
            String[] selectArgs = new String[]{"%" + condition + "%"};

            cursor = database.query(table, null, selection, selectArgs, null, null, null);
        }
        return cursor;
    }

    //endregion


}
