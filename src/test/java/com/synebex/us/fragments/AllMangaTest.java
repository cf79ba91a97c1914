/*
 * Robolectric tests of the All Manga list. The first test checks the grid against the stub
 * server's data set in row and thumbnail modes, then search with its cross-source footer, a tap
 * through to a manga, and a refresh after the server drops a manga. The second checks that a
 * source or search chosen while the list reloads still takes effect. The static helpers walk view
 * trees for titles, headers and counts and send real touch events; they are public so other list
 * tests can use them.
 */
package com.synebex.us.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.controls.stickygridview.RowGridViewItem;
import com.synebex.us.controls.stickygridview.ThumbnailGridViewItem;
import com.synebex.us.screens.MRCrossSearchActivity;
import com.synebex.us.screens.MangaInfoActivity;
import com.synebex.us.screens.MangaRockMainActivity;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/** J3: All Manga on the stand-in's catalogue of source 4. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class AllMangaTest {

    @Before
    public void setUp() throws Exception {
        // Clears singletons left by an earlier test in the same JVM.
        TestSupport.resetApp();
    }

    @Test
    public void showsTheSourceCatalogueSwitchesModesSearchesAndRefreshes() throws Exception {
        // Set before the app starts, so the grid keeps no selection during the taps below.
        touchMode();
        final MangaRockMainActivity main = TestSupport.firstRun();
        // Expected names come from the same data set the stub server uses, so the test follows
        // that file.
        List<String> names = catalogue(4);
        waitForText(main, R.id.count, main.getString(R.string.manga_list_MangaSource_has_d_manga, "Harbor Comics", names.size()));
        // Compared as sets, so order and duplicate titles are not checked.
        assertEquals(new TreeSet<String>(names), new TreeSet<String>(titles(main.findViewById(R.id.gridView))));
        // The default mode shows one row item per manga.
        assertEquals(names.size(), items(main.findViewById(R.id.gridView), RowGridViewItem.class));

        shadowOf(main).clickMenuItem(R.id.action_switch);
        // The switch counts as done once the number of thumbnail cells equals the catalogue size.
        TestSupport.waitFor(() -> items(main.findViewById(R.id.gridView), ThumbnailGridViewItem.class) == names.size());
        assertEquals(0, items(main.findViewById(R.id.gridView), RowGridViewItem.class));

        search(main, "tide");
        // While searching, the count uses a plural format, here with one match.
        waitForText(main, R.id.count, main.getResources().getQuantityString(R.plurals.manga_found_format, 1, "Harbor Comics", 1));
        assertEquals("[Iron Tide]", titles(main.findViewById(R.id.gridView)).toString());
        // The query has three letters, so the footer hint stays hidden and the tap starts a
        // cross-source search with the query and the current source.
        View footer = tapFooter(main, (StickyGridHeadersGridView) main.findViewById(R.id.gridView));
        assertEquals(View.GONE, footer.findViewById(R.id.tvNotEnoughKeywords).getVisibility());
        Intent cross = shadowOf(main).getNextStartedActivity();
        assertEquals(MRCrossSearchActivity.class.getName(), cross.getComponent().getClassName());
        assertEquals("tide", cross.getStringExtra("search-across-sources-keywords"));
        assertEquals(4, cross.getIntExtra("search-across-sources-localsourceid", 0));
        // Under the search's headers a tap still opens the manga tapped.
        tapItem(main, (ViewGroup) main.findViewById(R.id.gridView), "Iron Tide");
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(MangaInfoActivity.class.getName(), info.getComponent().getClassName());
        // The boxed extra is compared with a boxed int, so the check passes only if the extra is
        // an Integer.
        assertEquals(405, info.getExtras().get("manga_id"));
        // Three letters at least are needed to search the other sources; the footer's row grows
        // to show the hint.
        search(main, "ti");
        footer = tapFooter(main, (StickyGridHeadersGridView) main.findViewById(R.id.gridView));
        assertTrue(footer.findViewById(R.id.tvNotEnoughKeywords).getVisibility() == View.VISIBLE);
        // A two-letter query starts nothing, so no activity is recorded.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertFooterFits((StickyGridHeadersGridView) main.findViewById(R.id.gridView));

        // Clearing the query brings back the full count.
        search(main, "");
        waitForText(main, R.id.count, main.getString(R.string.manga_list_MangaSource_has_d_manga, "Harbor Comics", names.size()));
        // The server drops manga 403, so the refresh has to reload from it and show one manga
        // fewer.
        TestSupport.admin("removeManga?manga=403");
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitForText(main, R.id.count, main.getString(R.string.manga_list_MangaSource_has_d_manga, "Harbor Comics", names.size() - 1));
        assertFalse(titles(main.findViewById(R.id.gridView)).contains("Laugh Track"));
    }

    /** A source picked, or a search typed, while the list loads on return to the screen is loaded after it. */
    @Test
    public void aSourceOrSearchChosenWhileTheListLoadsIsLoadedAfterIt() throws Exception {
        final MangaRockMainActivity main = FilterTest.allManga();
        ListScreens.held(() -> {
            returnTo(main);
            shadowOf(main).clickMenuItem(R.id.action_filter);
            TestSupport.waitFor(() -> main.findViewById(R.id.sources_radiogroup) != null && main.findViewById(R.id.sources_radiogroup).isShown());
            FilterTest.click(main.findViewById(R.id.sources_radiogroup), "Sunrise Scans");
            return shadowOf(main).clickMenuItem(R.id.action_close_filter);
        });
        // The count names the newly picked source with its full catalogue, so the pick wasn't lost
        // to the reload.
        waitForText(main, R.id.count, main.getString(R.string.manga_list_MangaSource_has_d_manga, "Sunrise Scans", catalogue(1).size()));
        ListScreens.held(() -> {
            returnTo(main);
            search(main, "dawn");
            return null;
        });
        // The earlier source and the search apply together, giving one match in that source.
        waitForText(main, R.id.count, main.getResources().getQuantityString(R.plurals.manga_found_format, 1, "Sunrise Scans", 1));
        assertEquals("[Blade of Dawn]", titles(main.findViewById(R.id.gridView)).toString());
    }

    /** The user leaves the main screen and comes back to it, which loads the list again. */
    private static void returnTo(Activity main) {
        // Pausing and resuming through instrumentation runs the lifecycle callbacks directly,
        // without starting another activity.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
    }

    /** A finger on the screen puts it in touch mode, where lists keep no selection. */
    public static void touchMode() {
        // Reaches the instrumentation through ActivityThread, which Robolectric provides, to
        // switch touch mode on.
        android.app.ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
    }

    /** The names of the live mangas of a source in the stand-in's data set. */
    public static List<String> catalogue(int sourceId) throws Exception {
        List<String> names = new ArrayList<String>();
        // Rows whose first field is manga and whose third field equals the source id add their
        // fourth field. Other rows and columns are ignored, and a row with too few fields throws
        // ArrayIndexOutOfBoundsException.
        BufferedReader in = new BufferedReader(new InputStreamReader(
                AllMangaTest.class.getResourceAsStream("/stubs/server/catalog.txt"), "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            String[] f = line.split("\\|");
            if (f[0].equals("manga") && f[2].equals("" + sourceId)) {
                names.add(f[3]);
            }
        }
        in.close();
        return names;
    }

    /** Types in the shown section's search box and lets its 200 ms wait pass. */
    public static void search(MangaRockMainActivity main, String text) {
        // The shown section is found by tag and must be one of the two list fragments; any other
        // type fails the cast.
        android.support.v4.app.Fragment section = main.getSupportFragmentManager().findFragmentByTag("section");
        (section instanceof MangaListFragment ? ((MangaListFragment) section).searchView
                : ((MangaLatestFragment) section).searchView).setQuery(text, false);
        // 300 ms of main-looper time covers the 200 ms wait, so the query has been applied by the
        // time this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    public static void waitForText(final Activity screen, final int id, final String text) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The cast assumes the view is a TextView, and a missing view throws inside the
                // condition.
                return text.equals(((TextView) screen.findViewById(id)).getText().toString());
            }
        });
    }

    /** The item titles shown under the view, top to bottom. */
    public static List<String> titles(View view) {
        List<String> titles = new ArrayList<String>();
        // Only each view's own visibility is checked, and the recursion stops at a view that isn't
        // VISIBLE, so a title under a GONE parent is skipped.
        if (view.getVisibility() == View.VISIBLE) {
            if (view.getId() == R.id.item_title) {
                titles.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    titles.addAll(titles(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return titles;
    }

    /** The texts of the sticky headers the grid shows (it draws them itself), top to bottom. */
    public static List<String> headers(StickyGridHeadersGridView grid) {
        List<String> headers = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // getHeaderAt takes a child index, not an adapter position, so only the headers of
            // on-screen rows are found.
            View header = grid.getHeaderAt(i);
            if (header instanceof TextView && header.getVisibility() == View.VISIBLE) {
                headers.add(((TextView) header).getText().toString());
            }
        }
        return headers;
    }

    /** The grid row under the search footer is as tall as the footer's content. */
    private static void assertFooterFits(StickyGridHeadersGridView grid) {
        int row = footerRow(grid);
        View footer = grid.getHeaderAt(row);
        // Measured at the grid's exact width with free height, the way a row would lay it out.
        footer.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The row child holding the footer must be exactly this tall, so the hint text isn't cut
        // off.
        assertEquals(footer.getMeasuredHeight(), grid.getChildAt(row).getHeight());
    }

    /** Taps the grid where it shows the search footer, as a user does; returns the footer. */
    public static View tapFooter(Activity screen, StickyGridHeadersGridView grid) {
        int row = footerRow(grid);
        View footer = grid.getHeaderAt(row);
        // The tap lands on the row child, not on the footer view, because the grid draws headers
        // itself instead of attaching them.
        tap(screen, grid, grid.getChildAt(row));
        return footer;
    }

    /** The grid's child that shows the search footer. */
    private static int footerRow(StickyGridHeadersGridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View header = grid.getHeaderAt(i);
            // The footer is recognised by the continue-search button it contains.
            if (header != null && header.getVisibility() == View.VISIBLE && header.findViewById(R.id.btnContinueSearch) != null) {
                return i;
            }
        }
        throw new AssertionError("no search footer shown");
    }

    /** Taps the grid's item that shows the title. */
    public static void tapItem(Activity screen, ViewGroup grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The first direct child whose subtree shows the title is the one tapped.
            if (titles(grid.getChildAt(i)).contains(title)) {
                tap(screen, grid, grid.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** A finger down and up on the middle of a child of the view. */
    private static void tap(Activity screen, View parent, View child) {
        // The system gives the front window the focus, which a click in a list needs.
        ((ShadowViewRootImpl) Shadow.extract(screen.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        // The child's centre in the parent's coordinates, which is what dispatchTouchEvent on the
        // parent expects.
        float x = (child.getLeft() + child.getRight()) / 2f, y = (child.getTop() + child.getBottom()) / 2f;
        long time = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, short enough to count as a tap and not a long press.
        parent.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A full second of looper time lets the click run and any start it posts settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** How many views of the type are shown under the view. */
    public static int items(View view, Class<?> type) {
        // The view counts itself only when shown but still descends into its children; a hidden
        // parent makes isShown false for them, so they aren't counted.
        int count = type.isInstance(view) && view.isShown() ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += items(((ViewGroup) view).getChildAt(i), type);
        }
        return count;
    }
}
