/* Stand-in for the SlidingMenu library's activity helper (com.slidingmenu.lib): joins a SlidingMenu to an activity. */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

/**
 * Gives an activity a sliding menu. The activity creates it in onCreate, registers its content
 * and its menu (behind) view, and calls onPostCreate, which puts the menu behind the window's
 * content. Whether the menu showed is kept across a saved instance state.
 */
public class SlidingMenuHelper {
    private static final String KEY_OPEN = "SlidingMenuHelper.open";

    private final Activity activity;
    private SlidingMenu slidingMenu;
    private View aboveView;
    private View behindView;
    private boolean openOnStart;

    public SlidingMenuHelper(Activity activity) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        slidingMenu = new SlidingMenu(activity);
        openOnStart = savedInstanceState != null && savedInstanceState.getBoolean(KEY_OPEN);
    }

    /** Slides the window: both views must be registered by now. */
    public void onPostCreate(Bundle savedInstanceState) {
        if (aboveView == null || behindView == null) {
            throw new IllegalStateException("setContentView and setBehindContentView must be called in onCreate");
        }
        // This is always SLIDING_WINDOW here; the library's helper uses SLIDING_CONTENT when
        // sliding the action bar is turned off.
        slidingMenu.attachToActivity(activity, SlidingMenu.SLIDING_WINDOW);
        if (openOnStart) slidingMenu.showMenu(false);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    /** Finds a view in the menu. */
    public View findViewById(int id) {
        return behindView == null ? null : behindView.findViewById(id);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_OPEN, slidingMenu.isMenuShowing());
    }

    /** The activity's content, which the activity itself has put in its window. */
    public void registerAboveContentView(View view, ViewGroup.LayoutParams params) {
        aboveView = view;
    }

    public void setBehindContentView(View view, ViewGroup.LayoutParams params) {
        behindView = view;
        view.setLayoutParams(params);
        slidingMenu.setMenu(view);
    }

    public void showMenu() {
        slidingMenu.showMenu(true);
    }

    /** Shows the content. */
    public void hideMenu() {
        slidingMenu.showContent(true);
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingMenu.setSlidingEnabled(enabled);
    }
}
