/*
 * Helpers that act on the app's screens as a user would and then wait for the effect. find locates
 * a TextView by its exact text with a depth-first walk, and click climbs from that view to its
 * AdapterView row and fires an item click. shown, placeholder and loaded build the Callable
 * conditions that TestSupport.waitFor polls. The larger steps (section, search, open, addFavorite,
 * removeInEditMode) follow one order: wait until the text shows, click, then wait for the result.
 * No state is kept between calls.
 */
package com.synebex.us.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.screens.MangaInfoActivity;
import com.synebex.us.screens.MangaRockMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import unnamed.DatabaseHelper2;

/** What FavoritesTest and RecentTest do on the screens as a user: open, tap, search, edit. */
final class ListScreens {

    /**
     * Never instantiated; only the static helpers are used.
     */
    private ListScreens() {
    }

    /** On the info screen: waits for the manga, taps Add to favorites, waits for it, leaves. */
    static void addFavorite(final MangaInfoActivity info) throws Exception {
        // The favorite button's label depends on the loaded manga, so it is read only after
        // getManga is non-null.
        TestSupport.waitFor(loaded(info));
        final TextView button = (TextView) info.findViewById(R.id.info_favorite);
        assertEquals(info.getString(R.string.manga_info_add_favorite), button.getText().toString());
        button.performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // contentEquals compares the characters of whatever CharSequence the button holds,
                // so a styled label still matches.
                return info.getString(R.string.manga_info_remove_favorite).contentEquals(button.getText());
            }
        });
        // The info screen is finished so that the caller's later steps act on the screen beneath
        // it.
        info.finish();
    }

    static Callable<Boolean> loaded(final MangaInfoActivity info) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return info.getManga() != null;
            }
        };
    }

    /** Opens a section from the side menu and waits for the text; returns the screen. */
    static View section(MangaRockMainActivity main, int item, String text) throws Exception {
        // The side menu is itself an adapter view, so the entry is clicked as a list row found by
        // its label.
        click(main.findViewById(R.id.side_menu), main.getString(item));
        // The decor view is returned so callers can search the whole window, including
        // placeholders outside the list.
        View screen = main.getWindow().getDecorView();
        TestSupport.waitFor(shown(screen, text));
        return screen;
    }

    /** Searches the open section, waits for the result, then clears the search. */
    static void search(MangaRockMainActivity main, String query, Callable<Boolean> result, String listed) throws Exception {
        Menu menu = shadowOf(main).getOptionsMenu();
        menu.findItem(R.id.action_search).expandActionView();
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Passing false for submit sends only a text change, so the section filters as the query
        // is typed.
        search.setQuery(query, false);
        TestSupport.waitFor(result);
        // The query is cleared, and the helper waits until the listed text shows again. Later
        // steps therefore start from the full list, not the filtered one.
        search.setQuery("", false);
        TestSupport.waitFor(shown(main.getWindow().getDecorView(), listed));
        menu.findItem(R.id.action_search).collapseActionView();
    }

    /** Starts the edit screen, checks the row, taps delete and waits for the screen to finish. */
    static Activity removeInEditMode(Class<? extends Activity> type, Intent intent, String row) throws Exception {
        // setup() takes the activity through create, start and resume until it is visible, so its
        // views exist before the wait.
        final Activity edit = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.waitFor(shown(edit.getWindow().getDecorView(), row));
        click(edit.getWindow().getDecorView(), row);
        // A single tap on one row must select exactly one item.
        assertEquals("1 selected", ((TextView) edit.findViewById(R.id.selectedText)).getText().toString());
        edit.findViewById(R.id.actionBtn).performClick();
        // The delete completes and the screen finishes on a later pass of the loop, so isFinishing
        // is polled. The activity is returned for callers to inspect.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        return edit;
    }

    /** Runs the step while this thread holds the app's database, so loads it starts wait until it ends. */
    static <T> T held(Callable<T> step) throws Exception {
        SQLiteDatabase db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper2.class).getWritableDatabase();
        // If the step throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally block rolls back whatever the step wrote.
        db.beginTransaction();
        try {
            T result = step.call();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /** Detaches and attaches the fragment: its view is destroyed and made again, as the back stack does. */
    static void remakeView(FragmentActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commit();
        // commit only schedules the transaction. Running the pending work after each commit makes
        // the detach destroy the view before the attach recreates it.
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /** The placeholder (0: none) shows and the text is gone. */
    static Callable<Boolean> placeholder(final Activity activity, final int id, final String gone) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // An id of 0 skips the placeholder check. find also matches hidden TextViews, so
                // "gone" means no view in the tree shows that text at all.
                return (id == 0 || activity.findViewById(id).isShown()) && find(activity.getWindow().getDecorView(), gone) == null;
            }
        };
    }

    static Callable<Boolean> shown(final View root, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                View view = find(root, text);
                // isShown is true only when the view and every ancestor are visible and attached
                // to a window.
                return view != null && view.isShown();
            }
        };
    }

    /** Taps the list row showing the text and starts the activity it asks for. */
    static Activity open(final Activity from, String text) throws Exception {
        TestSupport.waitFor(shown(from.getWindow().getDecorView(), text));
        click(from.getWindow().getDecorView(), text);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the started intent queued, so TestSupport.next can still take it
                // once it is there.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return TestSupport.next(from);
    }

    /** Clicks the list or grid row that holds a text view showing the text. */
    static void click(View root, String text) {
        // If no view shows the text, find returns null and the loop below throws.
        View item = find(root, text);
        // The loop climbs until the direct parent is the list, so item becomes the row view whose
        // adapter position can be looked up.
        while (!(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) item.getParent();
        int position = list.getPositionForView(item);
        // The adapter's id for that position is passed, as a real tap would pass it to the
        // item-click listener.
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
    }

    static View find(View view, String text) {
        // The match is on the whole text, not a substring. It is exact and case-sensitive.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The walk is depth-first, pre-order, and the first match wins. The instanceof test in the
        // loop condition stops the descent at views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
