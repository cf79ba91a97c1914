/*
 * Drives the source-settings screen through the running app and checks four things: what it lists,
 * which rows can be toggled, what it saves and which sources it pre-checks for each app language.
 * Each test reaches the screen either from the main screen's side menu or from the intro. It finds
 * rows by their shown name and toggles them with tap, which sends real touch events through the
 * window rather than calling click handlers. The list, texts, checked, row and check helpers see
 * only rows currently laid out as children of the ListView.
 */
package com.synebex.us.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.fragments.SideMenuFragment;
import com.zalsavel.mangarock.android.lib.model.MangaSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.AccountManager;
import unnamed.AppSettings;

/** J15: the source screen lists, checks, saves and describes the sources; the rules of saving and pre-selection. */
@RunWith(RobolectricTestRunner.class)
public class SourceSettingsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the state resetApp leaves and not from a
        // choice an earlier test saved.
        TestSupport.resetApp();
    }

    @Test
    public void sourcesAreListedByLanguageCheckedSavedAndDescribed() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        main.onSideMenuItemClick(SideMenuFragment.MANGA_SOURCES);
        MangaSourceSettingsActivity screen = (MangaSourceSettingsActivity) TestSupport.next(main);
        ListView list = list(screen);
        // Row order is the prompt row, then each language heading in upper case followed by that
        // language's sources.
        assertEquals(Arrays.asList("Select your favorite manga sources.", "ENGLISH", "Harbor Comics", "Sunrise Scans",
                "Old Archive", "FRENCH", "Librairie Lune"), texts(list));
        CheckBox archive = check(list, "Old Archive");
        // The box's state is recorded rather than assumed, so the assertion below only proves that
        // tapping the disabled row changed nothing.
        boolean archiveChecked = archive.isChecked();
        assertFalse(archive.isEnabled());
        tap(row(list, "Old Archive"));
        assertEquals(archiveChecked, archive.isChecked());

        // A tap on the row itself, not on its box, is enough to leave the source checked.
        tap(row(list, "Librairie Lune"));
        assertTrue(check(list, "Librairie Lune").isChecked());
        // The info button inside Harbor Comics' row opens an alert carrying that source's
        // description; trim ignores any surrounding whitespace.
        tap(row(list, "Harbor Comics").findViewById(R.id.item_info_button));
        assertEquals("The default catalogue.", ((TextView) screen.findViewById(R.id.basealert_message)).getText().toString().trim());

        // Done saves the checked sources and finishes the screen.
        shadowOf(screen).clickMenuItem(R.id.action_done);
        assertTrue(screen.isFinishing());
        // The saved list is checked through waitFor instead of once, so the assertion does not
        // depend on the write having landed when finishing starts.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // What the database keeps, not the in-memory sources.
                TestSupport.resetApp();
                String ids = "";
                for (MangaSource source : AccountManager.getSourceDao().getSources()) {
                    // Each id is followed by a space, so sources 4, 1 and 7 build exactly "4 1 7
                    // ", and the order the DAO returns matters.
                    ids += source.getId() + " ";
                }
                return ids.equals("4 1 7 ");
            }
        });
    }

    /**
     * saveSelectedSources answers false while no ENABLED source is checked; a deselected current
     * source gives way, and All Manga shows the new one.
     */
    @Test
    public void noAvailableSourceCheckedKeepsTheScreenOpenAndDeselectingTheCurrentMovesOn() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        main.onSideMenuItemClick(SideMenuFragment.MANGA_SOURCES);
        MangaSourceSettingsActivity screen = (MangaSourceSettingsActivity) TestSupport.next(main);
        ListView list = list(screen);
        // Unchecking Harbor Comics and Sunrise Scans leaves Old Archive as the only checked row,
        // and that row is disabled.
        tap(row(list, "Harbor Comics"));
        tap(row(list, "Sunrise Scans"));
        assertTrue(check(list, "Old Archive").isChecked());
        // Back tries to save; with no enabled source checked, the screen stays open and shows the
        // none-checked toast.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.settings_sources_none_checked), ShadowToast.getTextOfLatestToast());
        // The current source stays 4 because nothing was saved.
        assertEquals(4, AppSettings.getMangaSource());

        // Re-checking Sunrise Scans gives an enabled checked source, so back now saves and
        // finishes, and the current source moves to 1.
        tap(row(list, "Sunrise Scans"));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(1, AppSettings.getMangaSource());
        // Back on the main screen, All Manga shows the new current source at once.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
        // The label must start with the name followed by a space, so a longer name that merely
        // begins the same way does not match.
        TestSupport.waitFor(() -> ((TextView) main.findViewById(R.id.count)).getText().toString().startsWith("Sunrise Scans "));
    }

    /** MODE_SELECT checks the app language's sources (else English ones); MODE_MANAGE shows the saved choice. */
    @Test
    public void firstRunChecksTheAppLanguageAndManageKeepsTheSavedChoice() throws Exception {
        // Unlike the other tests, this one goes through the launcher and the intro, so the screen
        // opens in its first-run selection.
        TestSupport.startServer();
        TestSupport.admin("reset");
        // The language is set before the launcher runs, so the pre-selection sees French.
        AppSettings.setAppLanguage("fr");
        Activity launcher = Robolectric.buildActivity(MangaRockStartActivity.class).setup().get();
        IntroActivity intro = (IntroActivity) TestSupport.next(launcher);
        intro.findViewById(R.id.btn_start).performClick();
        MangaSourceSettingsActivity screen = (MangaSourceSettingsActivity) TestSupport.next(intro);
        ListView list = list(screen);
        // Index 1 is the first language heading after the prompt row; with French as the app
        // language, the French heading comes first and is written in French.
        assertEquals("FRANÇAIS", texts(list).get(1));
        assertEquals(Arrays.asList("Librairie Lune"), checked(list));
        tap(row(list, "Sunrise Scans"));
        // Back does not close the screen here; the test waits for a skip control to appear and
        // uses it to reach the main screen.
        screen.onBackPressed();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.skip) != null;
            }
        });
        screen.findViewById(R.id.skip).performClick();
        MangaRockMainActivity main = (MangaRockMainActivity) TestSupport.next(screen);
        // Two sources are checked, and the current source saved is 7.
        assertEquals(7, AppSettings.getMangaSource());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The title must appear in a visible view anywhere under the decor view, as found
                // by shows.
                return shows(main.getWindow().getDecorView(), "La Lune Rousse");
            }
        });

        // Changing the language afterwards does not alter the manage view: it lists just the saved
        // choice.
        AppSettings.setAppLanguage("en");
        main.onSideMenuItemClick(SideMenuFragment.MANGA_SOURCES);
        assertEquals(Arrays.asList("Sunrise Scans", "Librairie Lune"), checked(list((Activity) TestSupport.next(main))));

        // No source in German: the English ones are checked, besides the saved choice.
        AppSettings.setAppLanguage("de");
        // An explicit MODE_SELECT start repeats the first-run pre-selection on a setup that
        // already has a saved choice.
        Intent select = new Intent().putExtra("mode", MangaSourceSettingsActivity.MODE_SELECT);
        Activity selecting = Robolectric.buildActivity(MangaSourceSettingsActivity.class, select).setup().get();
        // German has no sources, so every English source, the disabled Old Archive included, is
        // checked along with the saved Librairie Lune; Sunrise Scans appears only once.
        assertEquals(Arrays.asList("Harbor Comics", "Sunrise Scans", "Old Archive", "Librairie Lune"), checked(list(selecting)));
    }

    /**
     * Waits until the list has more than one child (the prompt row plus at least one more), then
     * looks the ListView up again rather than reusing the one seen inside the callable.
     */
    private static ListView list(final Activity screen) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) screen.findViewById(R.id.list_view);
                return list != null && list.getChildCount() > 1;
            }
        });
        return (ListView) screen.findViewById(R.id.list_view);
    }

    /** The texts the rows show, in order. */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View name = row.findViewById(R.id.item_name);
            View title = row.findViewById(R.id.item_title);
            // Source rows show item_name and headings show item_title; a row with neither is cast
            // to a TextView itself, as the prompt row is, and any other kind of row fails that
            // cast.
            texts.add(((TextView) (name != null ? name : title != null ? title : row)).getText().toString());
        }
        return texts;
    }

    /**
     * Collects, in on-screen order, the names of rows whose item_check is checked; heading rows
     * have no box and are skipped.
     */
    private static List<String> checked(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox check = (CheckBox) list.getChildAt(i).findViewById(R.id.item_check);
            if (check != null && check.isChecked()) {
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
            }
        }
        return names;
    }

    /**
     * Finds a laid-out row by its exact name; fail throws, so the null return is never reached and
     * a missing or scrolled-off row stops the test with its name.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.item_name);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        fail("no row " + name);
        return null;
    }

    /**
     * Returns the named row's checkbox and shares row's failure on an unknown name.
     */
    private static CheckBox check(ListView list, String name) {
        return (CheckBox) row(list, name).findViewById(R.id.item_check);
    }

    /**
     * Depth-first search for a TextView with exactly this text; isShown also requires every
     * ancestor to be visible, so text inside a hidden view does not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** A finger's tap on the middle of the view, as the window receives it. */
    private static void tap(View view) {
        // Fails early if no part of the view is on screen, since a touch there would reach some
        // other view.
        assertTrue(view.getGlobalVisibleRect(new Rect()));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates of the centre: a view at window position (20, 300) that is 200 by 60
        // is touched at (120.0, 330.0), and dividing by 2f keeps half pixels.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        // Dispatching from the root view sends the event through the same hit testing a finger
        // does, so disabled rows and the info button behave as they do in use.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event, which makes a short press rather than a
        // long one.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper for 500 ms runs the click the view posts after the up event, and
        // whatever that click starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
