/*
 * Static wrappers over the app context's default SharedPreferences. Reads take the caller's
 * default, and each write makes its own edit.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.synebex.us.App;

/**
 * Loose values kept in the default SharedPreferences under the caller's keys.
 */
public class PrefsStore {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        // commit writes synchronously, so the call blocks until the value is stored and a read
        // made right after sees it.
        prefs().edit().putString(key, value).commit();
    }

    public static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }
}
