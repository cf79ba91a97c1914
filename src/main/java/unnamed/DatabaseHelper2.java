/*
 * Opens the SQLite file under schema version 8 through ORMLite and builds or migrates its tables
 * from the model classes. onCreate creates the full set of tables, and onUpgrade picks a path by
 * the old version: drop and recreate for versions 1 to 4, or step-by-step changes from version 5
 * on. Except in clearTable, each TableUtils failure is rethrown as RuntimeException, so a failed
 * step aborts opening the database. close() is reference-counted through openCount, and clearTable
 * empties one table while keeping its schema.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zalsavel.mangarock.android.lib.model.Favorite;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaCategory;
import com.zalsavel.mangarock.android.lib.model.MangaCategoryMap;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;
import com.zalsavel.mangarock.android.lib.model.MangaDownloadInfo;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaUpdateInfo;
import com.zalsavel.mangarock.android.lib.model.RecentManga;
import com.zalsavel.mangarock.android.lib.model.RequestHeader;
import com.zalsavel.mangarock.android.lib.model.SourceHeader;
import com.zalsavel.mangarock.android.lib.tasks.ScheduledTask;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseHelper2 extends OrmLiteSqliteOpenHelper {

    /**
     * close() hands off to the real close only when this count drops to exactly zero. The
     * helper counts itself once when made; OpenHelperManager closes it once, after its last
     * release.
     */
    private final AtomicInteger openCount = new AtomicInteger(0);

    private Logger2 logger = CrashlyticsLogger.getInstance();

    public DatabaseHelper2(Context c){
        // The name and version go to the platform open helper, which calls onCreate for a new file
        // and onUpgrade when the stored version is lower than 8.
        super(c, "mangarock.db", null, 8);
        openCount.incrementAndGet();
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource source) {
        try {
            logger.debug(DatabaseHelper2.class.getName()+" onCreate");
            // createTable fails if the table already exists; only MangaCategoryMap, created last,
            // uses createTableIfNotExists and so tolerates an existing table.
            TableUtils.createTable(connectionSource, Manga.class);
            TableUtils.createTable(connectionSource, MangaSource.class);
            TableUtils.createTable(connectionSource, MangaCategory.class);
            TableUtils.createTable(connectionSource, SourceCategoryMap.class);
            TableUtils.createTable(connectionSource, MangaChapter.class);
            TableUtils.createTable(connectionSource, Favorite.class);
            TableUtils.createTable(connectionSource, RecentManga.class);
            TableUtils.createTable(connectionSource,MangaUpdateInfo.class);
            TableUtils.createTable(connectionSource,DownloadTask.class);
            TableUtils.createTable(connectionSource,ChapterPage.class);
            TableUtils.createTable(connectionSource,RequestHeader.class);
            TableUtils.createTable(connectionSource,SourceHeader.class);
            TableUtils.createTable(connectionSource,MangaDownloadInfo.class);
            TableUtils.createTable(connectionSource,TaskPoolEntry.class);
            TableUtils.createTable(connectionSource,ScheduledTask.class);
            TableUtils.createTableIfNotExists(connectionSource, MangaCategoryMap.class);
        } catch (SQLException e) {
            logger.debug(DatabaseHelper2.class.getName()+"Can't create database"+e.getMessage());
            // The overridden signature allows no checked exception, so the failure is rethrown
            // unchecked and the open fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * The third argument true tells ORMLite to ignore errors such as a missing table.
     * MangaDownloadInfo, TaskPoolEntry and MangaCategoryMap are not dropped here; the upgrade
     * paths drop MangaCategoryMap or MangaDownloadInfo with their own helpers.
     */
    private void dropTables(){
        try {
            TableUtils.dropTable(connectionSource, Manga.class, true);
            TableUtils.dropTable(connectionSource, MangaSource.class, true);
            TableUtils.dropTable(connectionSource, MangaCategory.class, true);
            TableUtils.dropTable(connectionSource, SourceCategoryMap.class, true);
            TableUtils.dropTable(connectionSource, MangaChapter.class, true);
            TableUtils.dropTable(connectionSource, Favorite.class, true);
            TableUtils.dropTable(connectionSource, RecentManga.class, true);
            TableUtils.dropTable(connectionSource,MangaUpdateInfo.class,true);
            TableUtils.dropTable(connectionSource,DownloadTask.class,true);
            TableUtils.dropTable(connectionSource,ChapterPage.class,true);
            TableUtils.dropTable(connectionSource,RequestHeader.class,true);
            TableUtils.dropTable(connectionSource,SourceHeader.class,true);
            TableUtils.dropTable(connectionSource,ScheduledTask.class,true);
        } catch (SQLException e) {
            logger.debug(DatabaseHelper2.class.getName()+"Can't drop database"+e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private void dropMangaCategoryMapTable(){
        try {
            TableUtils.dropTable(connectionSource, MangaCategoryMap.class, true);
        } catch (SQLException e) {
            logger.debug(DatabaseHelper2.class.getName()+"Can't drop database"+e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private void dropDownloadInfoTable(){
        try {
            TableUtils.dropTable(connectionSource, MangaDownloadInfo.class, true);
        } catch (SQLException e) {
            logger.debug(DatabaseHelper2.class.getName()+"Can't drop database"+e.getMessage());
            throw new RuntimeException(e);
        }
    }
    /**
     * Creates the TaskPoolEntry table, the step applied when upgrading from version 5.
     */
    private void createPageDownloadTable(){
        try {
            TableUtils.createTable(connectionSource, TaskPoolEntry.class);
        } catch (SQLException e) {
            logger.debug(DatabaseHelper2.class.getName()+"Can't creare table"+e.getMessage());
            throw new RuntimeException(e);
        }
    }
    private void addIsCompleteColumn(SQLiteDatabase database, ConnectionSource source){
        // Raw SQL by the table name MangaSource; the new is_complete column has no default, so
        // existing rows get NULL.
        database.execSQL("ALTER TABLE MangaSource ADD is_complete SMALLINT");
    }

    private void recreateRequestHeaders(SQLiteDatabase database, ConnectionSource source){
        // DROP TABLE without IF EXISTS throws if the table is missing. Existing header rows are
        // lost and the table comes back empty, under the name RequestHeader.
        database.execSQL("DROP TABLE request_headers");
        try {
            TableUtils.createTable(connectionSource,RequestHeader.class);
        } catch (SQLException e) {
            logger.debug(DatabaseHelper2.class.getName()+"Can't creare table"+e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource source, int oldVersion, int newVersion) {
        // Versions 1 to 4 rebuild everything through onCreate, which already yields the current
        // schema, so they break. Versions 5 to 7 fall through on purpose and apply each later step
        // in order. For example, going from 6 to 8 adds the column, then replaces request_headers
        // with the RequestHeader table.
        if (oldVersion<newVersion){
            switch(oldVersion){
                case 1:
                case 2:
                case 3:
                    dropTables();
                    dropMangaCategoryMapTable();
                    onCreate(database,connectionSource);
                    break;
                case 4:
                    dropTables();
                    dropDownloadInfoTable();
                    onCreate(database,connectionSource);
                    break;
                case 5:
                    //add page download table
                    createPageDownloadTable();
                case 6:
                    //add isComplete column
                    addIsCompleteColumn(database,connectionSource);
                case 7:
                    recreateRequestHeaders(database,connectionSource);
            }
        }
    }

    @Override
    public void close() {
        // decrementAndGet returns the new count, so with one reference the first close reaches 0
        // and really closes; any further close goes negative and does nothing.
        if (openCount.decrementAndGet() == 0) {
            super.close();
        }
    }

    /**
     * Removes every row of the table mapped by clazz and keeps the table; returns false after
     * printing the stack trace of a SQLException.
     */
    public boolean clearTable(Class<?> clazz){
        try {
            TableUtils.clearTable(connectionSource, clazz);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;

    }
}
