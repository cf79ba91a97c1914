/*
 * Handles the signed-in account and gives callers static access to the shared DAOs. getInstance
 * lazily creates the one instance. Its methods read the current ParseUser through user, optionally
 * fetching it from the server first, then change and save it. Local state goes to AppSettings and
 * PrefsStore: the account state, the profile fetch time and the last backup time in ms. backup
 * turns the favorites and recent cursors into JSON text on the user, and restore reads that text
 * back into local rows.
 */
package unnamed;

import android.database.Cursor;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.synebex.us.App;
import com.zalsavel.mangarock.android.lib.model.Favorite;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.RecentManga;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Static facade the screens and tasks use to reach the shared DAOs of DaoProvider, under the
 * names each caller knows them by, and the country the catalogue is asked for. The instance holds
 * the cloud account logic over the signed-in ParseUser: log in and out, this device's link to the
 * account, and the backup of the favorites and the recent list.
 */
public class AccountManager {
    private static AccountManager instance;

    private AccountManager() {
    }

    /**
     * synchronized, so two threads calling at once still get a single instance.
     */
    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /** The most devices one account is linked to (the account screen shows "n of 5"). */
    private static final int MAX_DEVICES = 5;
    /**
     * 24 hours in ms, 86,400,000, which isProfileRefreshNeeded compares against.
     */
    private static final long PROFILE_REFRESH_INTERVAL = 24 * 60 * 60 * 1000L;
    /**
     * Key of the JSON array of linked device ids on the ParseUser.
     */
    private static final String DEVICES = "androidDeviceID";
    /**
     * PrefsStore key of the last backup or restore time, in ms.
     */
    private static final String LAST_BACKUP = "last-backup-user-data-timestamp";

    /** Records the signed-in user; CloudSyncTask links this device beside it. */
    public void onUserLoggedIn(ParseUser user) {
        // State 1 with the user's objectId; logout stores 0 and null.
        AppSettings.setAccountState(1, user.getObjectId());
        getAccountService().refresh();
    }

    /** Logs the user out, also to decline a login. */
    public void logout() {
        getAccountService().clearSession();
        AppSettings.setAccountState(0, null);
        // Zeroing the fetch time makes isProfileRefreshNeeded true on the next login, since any
        // current time is more than 24 h after 0.
        setProfileFetchTime(0);
        PrefsStore.putLong(LAST_BACKUP, 0);
    }

    /**
     * Links the device to the signed-in user. Returns null once it is linked, or the user's name
     * when MAX_DEVICES other devices already hold the account.
     */
    public String linkDevice(String deviceId) throws Exception {
        // Fetched first, so the check sees devices linked elsewhere since the last fetch.
        ParseUser user = user(true);
        JSONArray devices = user.getJSONArray(DEVICES);
        if (devices == null) devices = new JSONArray();
        // The match test runs before the limit test, so a device already on a full list still gets
        // null. Example: with five ids where deviceId is the third, the result is null; an
        // unlisted sixth id returns the user name and saves nothing.
        for (int i = 0; i < devices.length(); i++) {
            if (deviceId.equals(devices.getString(i))) return null;
        }
        if (devices.length() >= MAX_DEVICES) return user.getUsername();
        // put appends to the JSONArray in place and returns that same array, which is stored back
        // on the user and saved.
        user.put(DEVICES, devices.put(deviceId));
        user.save();
        return null;
    }

    /** Unlinks every device but the given one (null: this device) from the signed-in user. */
    public void deauthorizeDevices(String deviceId) throws Exception {
        ParseUser user = user(true);
        // Replaces the whole list with a single id, so every other device is dropped at once.
        user.put(DEVICES, new JSONArray().put(deviceId != null ? deviceId : StorageUtils.getDeviceId2(App.getAppContext())));
        user.save();
    }

    public boolean isProfileRefreshNeeded() {
        // True when more than 24 h have passed since the stored time, and always when nothing was
        // stored, since the default is 0.
        return System.currentTimeMillis() - PrefsStore.getLong("profile-fetch-time", 0L) > PROFILE_REFRESH_INTERVAL;
    }

    public void setProfileFetchTime(long time) {
        PrefsStore.putLong("profile-fetch-time", time);
    }

    /**
     * Saves the favorites and the recent list on the signed-in user (fetched first when asked),
     * with the time in lastBackup (seconds) and here (ms).
     */
    public void backup(boolean fetch) throws Exception {
        ParseUser user = user(fetch);
        // Each list is stored as JSON text, not as an array; rows writes every column with
        // getString, so numbers travel as strings.
        user.put("favorites", rows(getMangaService().queryFavorites(null)).toString());
        user.put("recent", rows(getMangaService().queryRecentManga(null)).toString());
        long now = System.currentTimeMillis();
        // Example: now = 123456789 ms stores lastBackup 123456, and restore multiplies it back to
        // 123456000, dropping the 789 ms.
        user.put("lastBackup", now / 1000);
        user.save();
        PrefsStore.putLong(LAST_BACKUP, now);
    }

    /**
     * Adds the backed-up favorites and recent entries of the signed-in user (fetched first when
     * asked) that the local lists lack. Before writing anything it throws SyncConflictException
     * for a licensed favorite: one whose source's catalogue is imported but no longer holds it.
     */
    public void restore(boolean fetch) throws Exception {
        ParseUser user = user(fetch);
        if (user.getString("favorites") == null) throw new ParseException(ParseException.OBJECT_NOT_FOUND, "no backup");
        JSONArray favorites = new JSONArray(user.getString("favorites"));
        List<Manga> mangas = new ArrayList<Manga>();
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject row = favorites.getJSONObject(i);
            // getInt accepts the numeric strings that backup wrote.
            int mangaId = row.getInt("_id"), sourceId = row.getInt("source_id");
            // Favorites already stored locally are skipped, so a second restore adds nothing.
            if (OrmliteMangaCacheService.getCurrent().findById(mangaId, Favorite.class) != null) continue;
            Manga manga = getMangaService().getMangaByKey(mangaId, sourceId);
            if (manga == null) {
                if (getSourceDao().hasSource(sourceId)) throw new SyncConflictException("manga " + mangaId + " left source " + sourceId);
                // When the source is not imported, a Manga is built from the backed-up row alone;
                // manga_name is copied to name for fromJson, changing the row in place.
                manga = Manga.fromJson(row.put("name", row.optString("manga_name")));
                manga.setSource(getSourceDao().getSourceById(sourceId));
            }
            mangas.add(manga);
        }
        for (Manga manga : mangas) {
            getMangaService().updateManga(manga);
        }
        JSONArray recent = new JSONArray(user.getString("recent"));
        for (int i = 0; i < recent.length(); i++) {
            JSONObject row = recent.getJSONObject(i);
            // Recent entries are matched by manga id only, so an existing local entry is kept
            // whatever its read_time.
            if (getMangaService().getRecentManga(row.getInt("_id")) != null) continue;
            RecentManga item = new RecentManga();
            item.setMangaId(row.getInt("_id"));
            item.setSourceId(row.getInt("source_id"));
            item.setChapId(row.getInt("chap_id"));
            // A column that was null at backup is absent from the row, because put with null adds
            // no key, so these fall back to null.
            item.setMangaName(row.optString("manga_name", null));
            item.setChapName(row.optString("chap_name", null));
            item.setThumbnailUrl(row.optString("thumbnail", null));
            item.setReadTime(row.getLong("read_time"));
            item.setCurrentPage(row.getInt("current_page"));
            item.save();
        }
        // Stored in ms, as backup does.
        PrefsStore.putLong(LAST_BACKUP, user.getLong("lastBackup") * 1000);
    }

    private static ParseUser user(boolean fetch) throws ParseException {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) throw new ParseException(ParseException.OBJECT_NOT_FOUND, "no user logged in");
        // fetch reloads the user from the server and blocks, so callers run off the main thread.
        return fetch ? user.<ParseUser>fetch() : user;
    }

    /** The cursor's rows as objects keyed by column name; closes the cursor. */
    private static JSONArray rows(Cursor cursor) throws JSONException {
        JSONArray rows = new JSONArray();
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.put(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /** The country code the catalogue server detected (or the system's until then). */
    public static String getCountry() {
        return AppSettings.getAppCountry();
    }

    /**
     * Each accessor below calls the DaoProvider getter for its type; the names differ only by
     * caller, so getSourceDao and getSourceService return the same thing.
     */
    public static MangaSourceDao getSourceRepository() { return DaoProvider.getInstance().getSourceDao(); }

    public static MangaSourceDao getSourceManager() { return DaoProvider.getInstance().getSourceDao(); }

    public static MangaSourceDao getSourceDao() { return DaoProvider.getInstance().getSourceDao(); }

    public static MangaSourceDao getSourceService() { return DaoProvider.getInstance().getSourceDao(); }

    public static MangaDao getRemoteService() { return DaoProvider.getInstance().getMangaDao(); }

    public static MangaDao getCatalogDao() { return DaoProvider.getInstance().getMangaDao(); }

    public static MangaDao getDataSource() { return DaoProvider.getInstance().getMangaDao(); }

    public static MangaDao getMangaService() { return DaoProvider.getInstance().getMangaDao(); }

    public static MangaDao getMangaManager() { return DaoProvider.getInstance().getMangaDao(); }

    public static ChapterStore getChapterMerger() { return DaoProvider.getInstance().getChapterDao(); }

    public static ScheduledTaskDao getTaskQueue() { return DaoProvider.getInstance().getScheduledTaskDao(); }

    public static DownloadDao getRequestDao() { return DaoProvider.getInstance().getDownloadDao(); }

    public static SessionDao getAccountService() { return DaoProvider.getInstance().getSessionDao(); }

    public static SessionDao getFavoritesSync() { return DaoProvider.getInstance().getSessionDao(); }

    /**
     * Deletes the downloads of the given chapters (MangaChapter ids): DownloadManager.cancel
     * removes each task's rows and page files.
     */
    public void deleteChapters(List ids) throws Exception {
        // An empty id list gives an empty task array, which is passed to cancel as is.
        List<DownloadTask> tasks = OrmliteMangaCacheService.getInstance(App.getAppContext()).getTasksOfChapters(ids);
        Long[] taskIds = new Long[tasks.size()];
        for (int i = 0; i < taskIds.length; i++) {
            taskIds[i] = tasks.get(i).taskId;
        }
        DownloadManager.getInstance().cancel(taskIds);
    }
}
