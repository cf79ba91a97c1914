/*
 * Reads and writes each setting through typed helpers over the application context's default
 * SharedPreferences, one key per setting, with the default given at the read. Some values depend
 * on more than their key. Premium also needs CryptoUtils.isValidStoredKey, the minimum update
 * version falls back to the installed versionCode, and offline install asks the PackageManager on
 * Android O and later.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.synebex.us.App;
import com.synebex.us.R;
import com.tapjoy.Tapjoy;

import java.util.Locale;

/**
 * The app's settings, kept in the default SharedPreferences.
 */
public class AppSettings {

    /** Mangas a user without premium may download before the limit applies. */
    public static final int FREE_DOWNLOAD_MANGAS = 5;

    /**
     * Looked up on each call, so the class keeps no state of its own and every setting goes
     * through the application context.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
    }

    private static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private static void putBoolean(String key, boolean value) {
        // commit, unlike apply, writes to disk before returning, so every setter blocks its
        // calling thread for the write.
        prefs().edit().putBoolean(key, value).commit();
    }

    private static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    private static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    // ---- Language and country

    /** The app language code; the system language until one is chosen. */
    public static String getAppLanguage() {
        // The default is read at each call, so until a language is stored the result follows the
        // current system locale, e.g. "fr" on a French device.
        return prefs().getString("app_language", Locale.getDefault().getLanguage());
    }

    public static void setAppLanguage(String language) {
        prefs().edit().putString("app_language", language).commit();
    }

    /** The country code the catalogue server detected, or the system's until then. */
    public static String getAppCountry() {
        return prefs().getString("app_country", Locale.getDefault().getCountry());
    }

    public static void setAppCountry(String country) {
        prefs().edit().putString("app_country", country).commit();
    }

    public static void setUserLocationDetected(boolean detected) {
        putBoolean("user_location_detected", detected);
    }

    // ---- Browsing

    /** The chosen manga source id, -1 until the user picks one. */
    public static int getMangaSource() {
        return getInt("manga_source", -1);
    }

    public static void setMangaSource(int sourceId) {
        putInt("manga_source", sourceId);
    }

    /** 1 list, 2 thumbnails, kept per fragment class. */
    public static int getFragmentViewMode(String fragmentName) {
        // The key joins the prefix and the fragment name, e.g. a fragment name "Recent" gives
        // "view_mode_Recent". Each fragment therefore keeps its own mode, and one never seen
        // starts at 1.
        return getInt("view_mode_" + fragmentName, 1);
    }

    public static void setFragmentViewMode(String fragmentName, int mode) {
        putInt("view_mode_" + fragmentName, mode);
    }

    /** 0 All Manga, 1 Latest Updates, 2 Favorites, 3 Downloads, 4 Recent. */
    public static int getStartupScreen() {
        return getInt("startup_screen", 0);
    }

    public static void setStartupScreen(int screen) {
        putInt("startup_screen", screen);
    }

    public static void setNumberOfLatestUpdates(int count) {
        putInt("latest_updates_count", count);
    }

    public static int getNumberOfLatestFavorites() {
        return getInt("latest_favorites_count", 0);
    }

    public static void setNumberOfLatestFavorites(int count) {
        putInt("latest_favorites_count", count);
    }

    public static void setMangaCount(int count) {
        putInt("manga_count", count);
    }

    // ---- Personalize

    public static boolean isViewerDoubleBackToExit() {
        return getBoolean("viewer_double_back_to_exit", false);
    }

    public static void setViewerDoubleBackToExit(boolean value) {
        putBoolean("viewer_double_back_to_exit", value);
    }

    public static boolean isAutoDownloadNextChapter() {
        return getBoolean("auto_download_next_chapter", false);
    }

    public static void setAutoDownloadNextChapter(boolean value) {
        putBoolean("auto_download_next_chapter", value);
    }

    public static boolean isDownloadWithWifiOnly() {
        return getBoolean("download_wifi_only", false);
    }

    public static void setDownloadWithWifiOnly(boolean value) {
        putBoolean("download_wifi_only", value);
    }

    public static boolean isDownloadWithWifiMaximum() {
        return getBoolean("download_wifi_maximum", false);
    }

    public static void setDownloadWithWifiMaximum(boolean value) {
        putBoolean("download_wifi_maximum", value);
    }

    public static boolean isFavoriteNotifyNewChapter() {
        return getBoolean("favorite_notify_new_chapter", true);
    }

    public static void setFavoriteNotifyNewChapter(boolean value) {
        putBoolean("favorite_notify_new_chapter", value);
    }

    public static boolean isFavoriteAutoDownloadNewChapter() {
        return getBoolean("favorite_auto_download_new_chapter", false);
    }

    public static void setFavoriteAutoDownloadNewChapter(boolean value) {
        putBoolean("favorite_auto_download_new_chapter", value);
    }

    public static boolean isViewerSmartReading() {
        return getBoolean("viewer_smart_reading", false);
    }

    public static void setViewerSmartReading(boolean value) {
        putBoolean("viewer_smart_reading", value);
    }

    public static boolean isFavoriteSortByLatestUpdate() {
        return getBoolean("favorite_sort_latest_update", false);
    }

    public static void setFavoriteSortByLatestUpdate(boolean value) {
        putBoolean("favorite_sort_latest_update", value);
    }

    public static boolean isViewerDiscovery() {
        return getBoolean("viewer_discovery", true);
    }

    public static void setViewerDiscovery(boolean value) {
        putBoolean("viewer_discovery", value);
    }

    public static boolean isSystemDataReduction() {
        return getBoolean("system_data_reduction", false);
    }

    public static void setSystemDataReduction(boolean value) {
        putBoolean("system_data_reduction", value);
    }

    public static boolean isViewerVolumeNavigation() {
        return getBoolean("viewer_volume_navigation", false);
    }

    public static void setViewerVolumeNavigation(boolean value) {
        putBoolean("viewer_volume_navigation", value);
    }

    /** A key of DownloadStorage.getStorageDirs(), or null until one is chosen. */
    public static String getDownloadsStorage() {
        return prefs().getString("downloads_storage", null);
    }

    public static void setDownloadsStorage(String path) {
        prefs().edit().putString("downloads_storage", path).commit();
    }

    // ---- Premium and offers

    /** Premium is active only when the stored premium state is set and its token verifies. */
    public static boolean isPremiumActive() {
        // The stored flag is checked first, so the token is only examined when the flag is set. A
        // stored true whose token fails the check still counts as not premium.
        return getBoolean("premium_version", false) && CryptoUtils.isValidStoredKey();
    }

    public static void setPremiumVersion(boolean premium) {
        putBoolean("premium_version", premium);
    }

    /** Forgets the premium state and its token, as a new account signs in. */
    public static void clearPremiumIdentity() {
        // One edit removes all three keys and commits once, so they go together; afterwards
        // isPremiumActive reads the default false.
        prefs().edit().remove("premium_version").remove("xxx").remove("wtf").commit();
    }

    /** How many mangas a user without premium may keep downloaded or queued. */
    public static int getNextTapjoyPoints() {
        // Until a value is stored the limit is FREE_DOWNLOAD_MANGAS, that is 5.
        return getInt("next_tapjoy_points", FREE_DOWNLOAD_MANGAS);
    }

    public static void showTapjoyOffers(Context context) {
        Tapjoy.showOffers(context);
    }

    /** Milliseconds between refreshes of the reader's ad page. */
    public static long getPhotoviewerNativeAdRefreshInterval() {
        // Defaults to 60000 ms, one minute, until another interval is stored.
        return prefs().getLong("native_ad_refresh_interval", 60000L);
    }

    // ---- Account

    /** 1 while a cloud account is signed in, 0 otherwise. */
    public static int getAccountState() {
        return getInt("account_state", 0);
    }

    public static void setAccountState(int state, String userId) {
        // State and user id are written in one edit and one commit, so they are stored together.
        prefs().edit().putInt("account_state", state).putString("account_user_id", userId).commit();
    }

    // ---- Notifications and update

    public static int getNotificationIconResId() {
        return R.drawable.ic_app;
    }

    public static long getUpdateLastCheck() {
        return prefs().getLong("update_last_check", 0L);
    }

    public static void setUpdateLastCheck(long time) {
        prefs().edit().putLong("update_last_check", time).commit();
    }

    /** The version an offered update must exceed; the installed version until one is stored. */
    public static int getUpdateMinVersion() {
        // Starts at 0, so if the package lookup fails, an unstored minimum reads as 0.
        int installed = 0;
        try {
            Context context = App.getAppContext();
            // Looks up this app's own package; its versionCode, e.g. 42, becomes the default
            // below.
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // keeps 0
        }
        // A stored value always wins over the installed version, e.g. stored 50 with installed 42
        // gives 50; with nothing stored it gives 42.
        return getInt("update_min_version", installed);
    }

    public static void setUpdateMinVersion(int version) {
        putInt("update_min_version", version);
    }

    /** Whether this app may install a downloaded package. */
    public static boolean isOfflineInstallEnabled() {
        // From Android O the user grants package installs per app, which canRequestPackageInstalls
        // reports; below O this returns true without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return App.getAppContext().getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }
}
