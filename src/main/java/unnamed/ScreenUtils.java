/*
 * Reads the screen size once, when the class is first loaded, and leaves dp conversion to
 * AppUtils.
 */
package unnamed;

import android.util.DisplayMetrics;

import com.synebex.us.App;

/**
 * The screen's size in pixels and dp conversion, read from the app's display metrics.
 */
public class ScreenUtils {

    public static int screenWidth;
    public static int screenHeight;

    static {
        // Read only at class load, so the fields don't follow later rotation or size changes
        // unless someone assigns them.
        DisplayMetrics metrics = App.getAppContext().getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public static int dpToPx(int dp) {
        return AppUtils.dpToPx(App.getAppContext(), dp);
    }
}
