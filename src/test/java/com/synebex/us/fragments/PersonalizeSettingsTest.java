/*
 * Checks the Personalize section through the running main activity. personalize() opens the
 * section through onSideMenuItemClick, idles the main looper and returns the section fragment's
 * view. tap() sends real touch events to the window, so each widget goes through its own enabled
 * and click handling. After each change the tests move to All Manga before reading AppSettings,
 * reading DownloadManager's private concurrency field, or restarting through
 * MangaRockStartActivity. resetApp runs before every test; open() sets source 4 so the screen
 * starts as a later run instead of the first run.
 */
package com.synebex.us.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.screens.MangaRockMainActivity;
import com.synebex.us.screens.MangaRockStartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;

import unnamed.AppSettings;
import unnamed.DownloadManager;

/** J17: Personalize changes are saved on leaving, survive a restart and take effect. */
@RunWith(RobolectricTestRunner.class)
public class PersonalizeSettingsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void personalizeChangesSurviveARestart() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        View screen = personalize(main);
        Spinner storage = (Spinner) screen.findViewById(R.id.storage_spinner);
        String root = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath();
        // Only the "Internal: " prefix, the external files path and the opening parenthesis of the
        // label are checked; the text after them is free.
        assertTrue(storage.getSelectedItem().toString().startsWith("Internal: " + root + " ("));
        assertEquals(root, AppSettings.getDownloadsStorage());

        CheckBox smartReading = (CheckBox) screen.findViewById(R.id.check_smart_reading);
        assertFalse(smartReading.isChecked());
        tap(smartReading);
        ((Spinner) screen.findViewById(R.id.screen_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Opening All Manga leaves Personalize. The test expects both changes to be stored by this
        // point.
        main.onSideMenuItemClick(SideMenuFragment.ALL_MANGA);

        Activity launcher = Robolectric.buildActivity(MangaRockStartActivity.class).setup().get();
        // A fresh launcher activity, as on a cold start. TestSupport.next returns the main
        // activity it starts.
        MangaRockMainActivity restarted = (MangaRockMainActivity) TestSupport.next(launcher);
        // The restarted main screen opens on the favorites fragment, found by the "section" tag
        // that personalize() also uses.
        assertTrue(restarted.getSupportFragmentManager().findFragmentByTag("section") instanceof MangaFavoriteFragment);
        screen = personalize(restarted);
        assertTrue(((CheckBox) screen.findViewById(R.id.check_smart_reading)).isChecked());
        assertEquals(2, ((Spinner) screen.findViewById(R.id.screen_spinner)).getSelectedItemPosition());
    }

    /** Concurrency changes only on Wi-Fi: 4 with "Wi-Fi maximum", else 2. */
    @Test
    public void wifiMaximumRaisesTheDownloadConcurrencyOnWifi() throws Exception {
        MangaRockMainActivity main = open();
        tap(personalize(main).findViewById(R.id.check_wifi_max));
        main.onSideMenuItemClick(SideMenuFragment.ALL_MANGA);
        assertTrue(AppSettings.isDownloadWithWifiMaximum());
        // With no Wi-Fi network reported, the value stays 2 even though the option is on.
        assertEquals(2, concurrency());

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments give a connected Wi-Fi network (subtype 0, available), so the connectivity
        // manager now reports Wi-Fi as the active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The concurrency is read only after Personalize has been opened and left again with Wi-Fi
        // active.
        personalize(main);
        main.onSideMenuItemClick(SideMenuFragment.ALL_MANGA);
        assertEquals(4, concurrency());
        // Unticking the option with Wi-Fi still active must bring the value back to 2.
        tap(personalize(main).findViewById(R.id.check_wifi_max));
        main.onSideMenuItemClick(SideMenuFragment.ALL_MANGA);
        assertEquals(2, concurrency());
    }

    /** A stored premium flag without a verified token leaves the premium-only option locked. */
    @Test
    public void autoDownloadOfNewChaptersStaysLockedWithoutPremium() throws Exception {
        // The flag is stored before the activity is built, so the screen sees it from its first
        // load.
        AppSettings.setPremiumVersion(true);
        MangaRockMainActivity main = open();
        CheckBox autoDown = (CheckBox) personalize(main).findViewById(R.id.check_auto_down_new_chapter);
        assertFalse(autoDown.isEnabled());
        // A tap on a disabled checkbox leaves it unticked. Because the touch goes through the
        // window, the disabled state is honoured.
        tap(autoDown);
        assertFalse(autoDown.isChecked());
        main.onSideMenuItemClick(SideMenuFragment.ALL_MANGA);
        assertFalse(AppSettings.isFavoriteAutoDownloadNewChapter());
    }

    /** The main screen of a later run (source 4 chosen). */
    private static MangaRockMainActivity open() throws Exception {
        // The server is started before the activity is built, so the activity's first loads reach
        // it.
        TestSupport.startServer();
        AppSettings.setMangaSource(4);
        return Robolectric.buildActivity(MangaRockMainActivity.class, new Intent()).setup().get();
    }

    private static View personalize(MangaRockMainActivity main) {
        main.onSideMenuItemClick(SideMenuFragment.PERSONALIZE);
        // Idling runs the posted fragment transaction, so the fragment's view exists when it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("section").getView();
    }

    private static int concurrency() throws Exception {
        // The private field is read by name. If it is renamed, getDeclaredField throws
        // NoSuchFieldException.
        Field field = DownloadManager.class.getDeclaredField("concurrency");
        field.setAccessible(true);
        return field.getInt(DownloadManager.getInstance());
    }

    /** A finger's tap on the middle of the view, scrolled into sight, as the window receives it. */
    private static void tap(View view) {
        // true asks for an immediate scroll, without animation, that brings the whole view into
        // sight. Idling lets the layout settle.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        // The assert fails if the view stays off screen, so no tap is ever sent to empty space.
        assertTrue(view.getGlobalVisibleRect(new Rect()));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The tap lands at the view's centre in window coordinates. A 100 by 48 view at (16, 400)
        // is tapped at (66, 424).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP event comes 50 ms after the DOWN, with the same down time, which makes a short
        // press rather than a long one.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The 500 ms idle lets the click and pressed-state callbacks, posted after UP, run before
        // the caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
