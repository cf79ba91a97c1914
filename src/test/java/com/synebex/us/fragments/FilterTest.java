/*
 * Tests of the All Manga filter panel and the letter index that follows its sort. allManga() sets
 * touch mode, runs the first start, and waits until the count line reads five Harbor Comics manga.
 * Each test opens the panel from the menu, picks choices with the local click(), which matches a
 * view's exact text and calls performClick on it, closes the panel, and waits for the list. The
 * tests check the count line, the title order, the service intent a source change starts, the
 * index sections and the scroll they cause, and that choices survive a rebuild of the panel's
 * views.
 */
package com.synebex.us.fragments;

import static com.synebex.us.fragments.AllMangaTest.titles;
import static com.synebex.us.fragments.AllMangaTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.controls.MRSectionView;
import com.synebex.us.screens.MainScreenTest;
import com.synebex.us.screens.MangaRockMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** J4: the filter panel of All Manga, and the section index that follows its sort order. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void sourceCategoryStatusAndSortReloadTheList() throws Exception {
        MangaRockMainActivity main = allManga();
        shadowOf(main).clickMenuItem(R.id.action_filter);
        // The panel's views may not exist yet, so each check tests for null before isShown.
        TestSupport.waitFor(() -> main.findViewById(R.id.status_radiogroup) != null && main.findViewById(R.id.status_radiogroup).isShown());
        // Draining the queue here means the intent read at the end can only come from the choices
        // made below.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // Forgets the services the first run asked for.
        }
        click(main.findViewById(R.id.sources_radiogroup), "Sunrise Scans");
        click(main.findViewById(R.id.categories_grid), "Adventure");
        main.findViewById(R.id.status_on_going).performClick();
        main.findViewById(R.id.sort_by_name).performClick();
        shadowOf(main).clickMenuItem(R.id.action_close_filter);

        // The count line is formatted with Sunrise Scans and 2, so it matches only once the
        // source, category and status filters are all applied.
        waitForText(main, R.id.count, main.getString(R.string.manga_list_MangaSource_has_d_manga, "Sunrise Scans", 2));
        assertFalse(main.findViewById(R.id.status_radiogroup).isShown());
        // By rank it would be The Lost Map first.
        assertEquals(Arrays.asList("Blade of Dawn", "The Lost Map"), titles(main.findViewById(R.id.gridView)));
        // A new source also asks the background service to sync the catalogue.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.zalsavel.mangarock.android.lib.downloads.ACTION_SCHEDULE_TASK", service.getAction());
    }

    @Test
    public void sortByNameGivesLetterSectionsThatScrollTheList() throws Exception {
        MangaRockMainActivity main = allManga();
        shadowOf(main).clickMenuItem(R.id.action_filter);
        TestSupport.waitFor(() -> main.findViewById(R.id.sort_by_name) != null && main.findViewById(R.id.sort_by_name).isShown());
        main.findViewById(R.id.sort_by_name).performClick();
        shadowOf(main).clickMenuItem(R.id.action_close_filter);
        // The first title turning into Harbor Lights is the sign that the name sort has replaced
        // the rank order.
        TestSupport.waitFor(() -> "Harbor Lights".equals(titles(main.findViewById(R.id.gridView)).get(0)));
        List<String> shown = titles(main.findViewById(R.id.gridView));
        assertEquals(Arrays.asList("Harbor Lights", "Iron Tide", "Laugh Track", "Midnight Detective"), shown.subList(0, 4));
        // Second Spring sorts after the first screenful, so it is not among the rows laid out.
        assertFalse(shown.contains("Second Spring"));

        // A touch on the last letter of the index brings its manga into view.
        View index = main.findViewById(R.id.sectionView);
        // The first row's letter has its section too.
        assertEquals("[H, I, L, M, S]", Arrays.toString(((MRSectionView) index).getSectionIndexer().getSections()));
        View root = main.getWindow().getDecorView();
        // The whole window is drawn once, so the index has been through a draw pass before it gets
        // the touch events.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        long time = SystemClock.uptimeMillis();
        // The touch lands 2 pixels above the index's bottom edge and halfway across, which falls
        // on the last letter, S.
        index.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, index.getWidth() / 2f, index.getHeight() - 2, 0));
        // The release comes 50 ms after the press, at the same point, completing one tap.
        index.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, index.getWidth() / 2f, index.getHeight() - 2, 0));
        TestSupport.waitFor(() -> titles(main.findViewById(R.id.gridView)).contains("Second Spring"));
        // Jumping to S scrolls Harbor Lights out of the laid-out rows.
        assertFalse(titles(main.findViewById(R.id.gridView)).contains("Harbor Lights"));
    }

    /** The filter's views made again (its fragment kept) show its sources and choices. */
    @Test
    public void theFilterShowsItsChoicesInViewsMadeAgain() throws Exception {
        MangaRockMainActivity main = allManga();
        shadowOf(main).clickMenuItem(R.id.action_filter);
        TestSupport.waitFor(() -> main.findViewById(R.id.status_radiogroup) != null && main.findViewById(R.id.status_radiogroup).isShown());
        main.findViewById(R.id.status_on_going).performClick();
        ListScreens.remakeView(main, ((MangaListFragment) MainScreenTest.section(main)).filterFragment);
        // The status chosen before the rebuild is checked again in the new radio button.
        assertTrue(((RadioButton) main.findViewById(R.id.status_on_going)).isChecked());
        // click() asserts that each text exists, so these two lines show the sources and
        // categories were filled into the new views.
        click(main.findViewById(R.id.sources_radiogroup), "Sunrise Scans");
        click(main.findViewById(R.id.categories_grid), "Adventure");
    }

    /** The first run's main screen once All Manga shows source 4. */
    public static MangaRockMainActivity allManga() throws Exception {
        // Touch mode is set before the first start, so the main screen is created with it in
        // effect.
        AllMangaTest.touchMode();
        MangaRockMainActivity main = TestSupport.firstRun();
        // The count line naming Harbor Comics with 5 manga marks All Manga as loaded with source
        // 4.
        waitForText(main, R.id.count, main.getString(R.string.manga_list_MangaSource_has_d_manga, "Harbor Comics", 5));
        return main;
    }

    /** Clicks the view under root whose text is the given one. */
    static void click(View root, String text) {
        View view = find(root, text);
        // Fails with "no " and the text, rather than a NullPointerException, when nothing matches.
        assertTrue("no " + text, view != null);
        view.performClick();
    }

    private static View find(View view, String text) {
        // The text is compared whole through toString, so a partial match never counts.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
