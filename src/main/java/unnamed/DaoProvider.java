/*
 * Hands out one lazily created store per data area (manga, downloads, scheduled tasks, sources,
 * chapters, sessions, thumbnails), each built with the application context from App. The data
 * source mode is read from ServerConfigs once, when the singleton is created, and every getter
 * switches on it: the default branch builds the real implementation, MOCK builds a CacheStore for
 * manga and nothing else, and FAILED builds nothing. Each created store is cached in its field and
 * returned on later calls, so the mode read at first access holds for the life of the instance.
 */
package unnamed;

import com.synebex.us.App;

public class DaoProvider {
    /**
     * Fixed at construction; later changes to the environment reported by ServerConfigs do not
     * reach an existing instance.
     */
    private DataSourceMode mode;
    private static DaoProvider instance;
    private MangaDao mangaDao;
    private DownloadDao downloadDao;
    private ScheduledTaskDao scheduledTaskDao;
    private MangaSourceDao sourceDao;
    private ChapterStore chapterDao;
    private ThumbnailDao thumbnailDao;
    private SessionDao sessionDao;

    /**
     * Monitor used only around the singleton construction in getInstance.
     */
    private static Object lock = new Object();

    private DaoProvider(DataSourceMode mode) {
        this.mode = mode;
    }

    public static DaoProvider getInstance() {
        if (instance == null) {
            synchronized (lock) {
                instance = new DaoProvider(ServerConfigs.getEnvironment());
            }
        }
        return instance;
    }

    public MangaDao getMangaDao() {
        if (mangaDao == null) {
            // Example: in MOCK mode the first call stores a CacheStore and later calls return it;
            // in FAILED mode the field stays null, so each call runs the switch again and returns
            // null.
            switch (mode) {
                case MOCK:
                    mangaDao = new CacheStore(App.getAppContext());
                    break;

                case FAILED:
                    break;

                default:
                    mangaDao = new MangaRepository(App.getAppContext());
                    break;
            }
        }
        return mangaDao;
    }

    public DownloadDao getDownloadDao() {
        if (downloadDao == null) {
            // Only the default mode creates an instance here and in the getters below; under MOCK
            // or FAILED they return null, so callers must be ready for a null store.
            switch (mode) {
                case MOCK:
                    break;

                case FAILED:
                    break;

                default:
                    downloadDao = new DownloadDaoImpl(App.getAppContext());
                    break;
            }
        }
        return downloadDao;
    }

    public ScheduledTaskDao getScheduledTaskDao() {
        if (scheduledTaskDao == null) {
            switch (mode) {
                case MOCK:
                    break;

                case FAILED:
                    break;

                default:
                    scheduledTaskDao = new ScheduleController(App.getAppContext());
                    break;
            }
        }
        return scheduledTaskDao;
    }

    public MangaSourceDao getSourceDao() {
        if (sourceDao == null) {
            switch (mode) {
                case MOCK:
                    break;

                case FAILED:
                    break;

                default:
                    sourceDao = new MangaSourceManager(App.getAppContext());
                    break;
            }
        }
        return sourceDao;
    }

    public ChapterStore getChapterDao() {
        if (chapterDao == null) {
            switch (mode) {
                case MOCK:
                    break;

                case FAILED:
                    break;

                default:
                    chapterDao = new ChapterDaoImpl(App.getAppContext());
                    break;
            }
        }
        return chapterDao;
    }

    public SessionDao getSessionDao() {
        if (sessionDao == null) {
            switch (mode) {
                case MOCK:
                    break;

                case FAILED:
                    break;

                default:
                    sessionDao = new CloudAccountSync(App.getAppContext());
                    break;
            }
        }
        return sessionDao;
    }

    public ThumbnailDao getThumbnailDao() {
        if (thumbnailDao == null) {
            switch (mode) {
                case MOCK:
                    break;

                case FAILED:
                    break;

                default:
                    thumbnailDao = new ThumbnailCache(App.getAppContext());
                    break;
            }
        }
        return thumbnailDao;
    }
}
