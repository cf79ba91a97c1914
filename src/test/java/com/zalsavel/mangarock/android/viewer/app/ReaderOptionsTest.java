/*
 * Checks how the reader follows the AppSettings options. Most tests build PhotoViewer directly on
 * three local JPEGs with onLocalFiles, then drive it with key events, Back presses and lifecycle
 * calls. The auto-download test instead opens a server chapter through the info screen and reads
 * the download queue. Each setting is changed before the reader it applies to is built.
 */
package com.zalsavel.mangarock.android.viewer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.screens.MangaInfoTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import unnamed.AppSettings;
import unnamed.DaoProvider;

/**
 * The reader's options from Personalize (volume keys, double Back, discovery page, auto-download
 * of the next chapter) and the end of the ad page's refreshes when the reader closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ReaderOptionsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void volumeKeysTurnPagesOnlyWhenTheSettingIsOn() throws Exception {
        PhotoViewer viewer = onLocalFiles().get();
        ViewPager pager = ReaderTest.pagerOf(viewer);
        press(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
        // With volume navigation off, the key leaves the pager on its first page.
        assertEquals(0, pager.getCurrentItem());

        AppSettings.setViewerVolumeNavigation(true);
        press(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
        // With it on, two downs advance to index 2 and one up goes back to 1.
        assertEquals(2, pager.getCurrentItem());
        press(viewer, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void backClosesAtOnceOrAtTheSecondPressWithinTwoSeconds() throws Exception {
        PhotoViewer viewer = onLocalFiles().get();
        viewer.onBackPressed();
        // Without double-Back, a single press finishes the reader.
        assertTrue(viewer.isFinishing());

        AppSettings.setViewerDoubleBackToExit(true);
        // A new reader, since the first one is already finishing.
        viewer = onLocalFiles().get();
        viewer.onBackPressed();
        assertFalse(viewer.isFinishing());
        // The first press only shows the tap-back toast.
        assertEquals(viewer.getString(R.string.settings_tap_back), ShadowToast.getTextOfLatestToast());
        // The reader times the presses by the wall clock.
        Thread.sleep(2100);
        viewer.onBackPressed();
        // Over two seconds after the first press, this press starts over instead of closing.
        assertFalse(viewer.isFinishing());
        viewer.onBackPressed();
        // An immediate second press closes the reader.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void theAdPageStopsRefreshingWhenTheReaderCloses() throws Exception {
        ActivityController<PhotoViewer> controller = onLocalFiles();
        // Waits for the first page's bitmap before time is advanced.
        ReaderTest.shown(ReaderTest.pagerOf(controller.get()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // After a simulated minute the open reader still has work scheduled on the main looper.
        assertFalse(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());

        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Once destroyed, a minute later nothing is left scheduled.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    @Test
    public void withoutDiscoveryAndWithAutoDownloadTheNextChapterIsQueued() throws Exception {
        AppSettings.setViewerDiscovery(false);
        AppSettings.setAutoDownloadNextChapter(true);
        PhotoViewer viewer = (PhotoViewer) MangaInfoTest.tapAndOpen(
                MangaInfoTest.openInfo(TestSupport.firstRun(), "Harbor Lights"), "Chapter 1: The Lamp");
        // Five pages plus one, where ReaderTest counts five plus two with discovery on.
        assertEquals(5 + 1, ReaderTest.pagerOf(viewer).getAdapter().getCount());

        // A null filter lists all queued downloads; exactly one is expected, chapter 4012, the one
        // after the chapter opened.
        Cursor queued = DaoProvider.getInstance().getDownloadDao().queryByFilter(null);
        assertEquals(1, queued.getCount());
        queued.moveToFirst();
        assertEquals(4012, queued.getInt(queued.getColumnIndex("chapter_id")));
        queued.close();
    }

    private static ActivityController<PhotoViewer> onLocalFiles() throws Exception {
        // Writes to "pages", apart from LocalPagesTest's "photos" directory.
        String[] files = LocalPagesTest.writeJpegs(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pages"), 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewer.class).putExtra("photo_files", files);
        // setup() runs the activity up to resumed and visible. The controller is returned so a
        // test can pause, stop and destroy it later.
        return Robolectric.buildActivity(PhotoViewer.class, intent).setup();
    }

    private static void press(PhotoViewer viewer, int keyCode) {
        // Sends both down and up, as a real key press does.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
