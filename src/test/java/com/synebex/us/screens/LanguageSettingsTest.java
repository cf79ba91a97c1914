/*
 * Drives the language screen with real touch events on its list rows. Picking a new language and
 * leaving is expected to save the language code and restart through the launcher in a fresh task,
 * ending in a main screen with that locale. Picking another language and then the first one again
 * must just close the screen. row() finds a row among the list's laid-out children by its title,
 * and tap() sends it a finger down and up, then lets the main looper run.
 */
package com.synebex.us.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.widget.ListView;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.fragments.SideMenuFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import unnamed.AppSettings;

/** J16: picking another language restarts the app through the launcher in it (J1's restart). */
@RunWith(RobolectricTestRunner.class)
public class LanguageSettingsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void anotherLanguageRestartsTheAppThroughTheLauncherInIt() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        main.onSideMenuItemClick(SideMenuFragment.LANGUAGE);
        LanguageSettingsActivity screen = (LanguageSettingsActivity) TestSupport.next(main);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // The check mark marks the current language, English after a fresh first run.
        assertEquals(View.VISIBLE, row(list, "English").findViewById(R.id.item_check).getVisibility());
        tap(row(list, "Français"));
        assertEquals(View.VISIBLE, row(list, "Français").findViewById(R.id.item_check).getVisibility());
        // Other rows keep their space but hide the mark: INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row(list, "English").findViewById(R.id.item_check).getVisibility());

        // Leaving the screen is what applies the choice; tapping a row only moves the mark.
        screen.onBackPressed();
        assertEquals("fr", AppSettings.getAppLanguage());
        // peek leaves the start request in place so TestSupport.next can start the launcher from
        // it.
        Intent restart = shadowOf(screen).peekNextStartedActivity();
        assertEquals(MangaRockStartActivity.class.getName(), restart.getComponent().getClassName());
        // Compares the whole flag set, so any extra flag on the restart intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        Activity launcher = TestSupport.next(screen);
        // The launcher in turn starts the main screen, which must come up with French resources.
        Activity restarted = TestSupport.next(launcher);
        assertTrue(restarted instanceof MangaRockMainActivity);
        assertEquals("fr", restarted.getResources().getConfiguration().locale.getLanguage());
    }

    /** Up (or Back) with the language as it was just closes the screen. */
    @Test
    public void unchangedLanguageClosesWithoutRestart() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        main.onSideMenuItemClick(SideMenuFragment.LANGUAGE);
        LanguageSettingsActivity screen = (LanguageSettingsActivity) TestSupport.next(main);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // Goes to another language and back, so the final choice equals the one on entry.
        tap(row(list, "Deutsch"));
        tap(row(list, "English"));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        // getNextStartedActivity being null proves no restart was requested.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("en", AppSettings.getAppLanguage());
    }

    private static View row(ListView list, String language) {
        // Only laid-out children are searched, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.item_title);
            if (text != null && text.getText().toString().equals(language)) {
                return list.getChildAt(i);
            }
        }
        // fail throws, so the null after it is never returned.
        fail("no row " + language);
        return null;
    }

    /** A finger's tap on the middle of the view, as the window receives it. */
    private static void tap(View view) {
        // A view that is not visible on screen would not receive the touch, so the test stops here
        // instead.
        assertTrue(view.getGlobalVisibleRect(new Rect()));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates: a view at (0, 120) that is 480 by 96 is tapped at
        // (240, 168).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        // Both events go to the root view, so the list's own touch handling sees them as a real
        // tap would.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down at the same point, short enough to count as a tap rather than
        // a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the main looper 500 ms ahead so work the click posted, such as the list's item
        // click, has run before the caller checks the rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
