/*
 * Reads and writes the catalogue filter in the default SharedPreferences through static accessors;
 * every setter commits synchronously.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.synebex.us.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The catalogue filter: status (0 all, 1 completed, 2 on going), sort order (0 rank, 1 name,
 * 2 time) and the selected category ids, kept in the default SharedPreferences.
 */
public class FilterPrefs {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
    }

    public static int getStatus() {
        return prefs().getInt("filter_status", 0);
    }

    public static void setStatus(int status) {
        // commit writes to disk before it returns, so it blocks the calling thread.
        prefs().edit().putInt("filter_status", status).commit();
    }

    public static int getSortOrder() {
        return prefs().getInt("filter_sort_order", 0);
    }

    public static void setSortOrder(int sortOrder) {
        prefs().edit().putInt("filter_sort_order", sortOrder).commit();
    }

    /** The selected category ids; empty when no category is selected. */
    public static List<String> getSelectedCategories() {
        // Categories are stored as one comma-joined string, so [3, 7] becomes "3,7" and ids must
        // not contain commas.
        String joined = prefs().getString("filter_categories", "");
        List<String> categories = new ArrayList<String>();
        if (!TextUtils.isEmpty(joined)) {
            // split drops trailing empty strings, so "3,7," reads back as [3, 7].
            categories.addAll(Arrays.asList(joined.split(",")));
        }
        return categories;
    }

    /** Null or an empty list clears the selection. */
    public static void setSelectedCategories(List<String> categories) {
        // An empty list joins to "", which reads back as an empty list.
        String joined = categories == null ? "" : TextUtils.join(",", categories);
        prefs().edit().putString("filter_categories", joined).commit();
    }
}
