/*
 * Tests of the Downloads section, built on the DownloadScreens helpers. download() runs the first
 * app start, queues chapters 1 and 2 of Harbor Lights, serves the background service until both
 * tasks reach status 200, and opens Downloads. The first test checks the tab and group counts,
 * then has the server fail chapter 1's pages, so the reader can only show them from disk. The
 * second test deletes chapter 1 from the info screen, queues chapter 3 without serving it, and
 * empties both tabs through their edit screens, checking the chapter folders on disk and the
 * download table.
 */
package com.synebex.us.fragments;

import static com.synebex.us.fragments.DownloadScreens.click;
import static com.synebex.us.fragments.DownloadScreens.find;
import static com.synebex.us.fragments.DownloadScreens.finished;
import static com.synebex.us.fragments.DownloadScreens.open;
import static com.synebex.us.fragments.DownloadScreens.queue;
import static com.synebex.us.fragments.DownloadScreens.serve;
import static com.synebex.us.fragments.DownloadScreens.shown;
import static com.synebex.us.fragments.DownloadScreens.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.screens.EditDownloadedActivity;
import com.synebex.us.screens.EditDownloadingActivity;
import com.synebex.us.screens.MainScreenTest;
import com.synebex.us.screens.MangaInfoActivity;
import com.synebex.us.screens.MangaRockMainActivity;
import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

import unnamed.DaoProvider;
import unnamed.PathBuilder;

/** J13: the Downloads section shows, opens and removes what is downloaded. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsSectionTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // The service controller is static and outlives a test, so it is cleared here; otherwise
        // serve() would reuse a service made for the previous test's app.
        DownloadScreens.service = null;
    }

    @Test
    public void downloadedMangaIsListedAndItsChapterReadsFromItsFiles() throws Exception {
        final MangaRockMainActivity main = download();
        assertEquals("Downloaded (1)", ((TextView) main.findViewById(R.id.tab_downloaded)).getText().toString());
        // Both downloaded chapters count toward "2 of 3"; Harbor Lights has a third chapter that
        // was not queued.
        assertTrue(find(main, "Harbor Comics (1)") != null && find(main, "2 of 3 downloaded") != null);

        // The server no longer serves chapter 1's pages: the reader shows them from their files.
        for (int page = 1; page <= 5; page++) {
            TestSupport.admin("failPage?url=/p/4011/" + page + ".jpg&count=100");
        }
        final MangaInfoActivity info = (MangaInfoActivity) open(main, "Harbor Lights");
        // Opened from Downloads, the info screen lists only downloaded chapters, so chapter 3 must
        // be missing below.
        assertTrue(info.isDownloadedMode());
        TestSupport.waitFor(shown(info, "Chapter 2: Fog"));
        assertTrue(find(info, "Chapter 1: The Lamp") != null && find(info, "Chapter 3: Signal") == null);
        info.findViewById(R.id.info_read).performClick();
        // The read click starts the reader some time later, so the test waits for that start
        // before TestSupport.next picks it up.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(info).peekNextStartedActivity() != null;
            }
        });
        final PhotoViewer reader = (PhotoViewer) TestSupport.next(info);
        final ViewPager pager = (ViewPager) reader.findViewById(R.id.viewer_pager);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both laid-out pages must have a drawable, and with the server failing chapter
                // 1's pages those drawables can only come from the files.
                return pager.getChildCount() == 2 && ((ImageView) pager.getChildAt(0)).getDrawable() != null
                        && ((ImageView) pager.getChildAt(1)).getDrawable() != null;
            }
        });
        assertTrue(find(reader, "Chapter 1: The Lamp") != null);
        assertTrue(pager.getAdapter().getCount() > 5);

        // When its loader resets, the list is left empty, with no group header.
        MainScreenTest.section(main).getLoaderManager().destroyLoader(0);
        assertTrue(main.findViewById(R.id.empty_placeholder).isShown());
    }

    @Test
    public void deletedChaptersAndRemovedDownloadsLoseTheirFiles() throws Exception {
        final MangaRockMainActivity main = download();
        // Harbor Lights is opened from All Manga, not Downloads, so its info screen shows the
        // delete button for the full chapter list.
        click(main.findViewById(R.id.side_menu), main.getString(R.string.sidemenu_section_Browse_Manga__All_Manga));
        final MangaInfoActivity info = (MangaInfoActivity) open(main, "Harbor Lights");
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return info.getManga() != null;
            }
        });
        info.findViewById(R.id.info_delete).performClick();
        // Check-all tapped while the chapters still load does nothing.
        final Activity delete = ListScreens.held(() -> {
            Activity screen = TestSupport.next(info);
            screen.findViewById(R.id.checkAll).performClick();
            return screen;
        });
        // The chapter rows are checked only after they show, since the earlier check-all tap fell
        // in the loading time.
        TestSupport.waitFor(shown(delete, "Chapter 2: Fog"));
        click(delete, "Chapter 1: The Lamp");
        delete.findViewById(R.id.actionBtn).performClick();
        TestSupport.waitFor(finished(delete));
        // Only chapter 1 was picked, so its folder must be gone while chapter 2's stays.
        assertFalse(new File(PathBuilder.chapterDir(401, 4011)).exists());
        assertTrue(new File(PathBuilder.chapterDir(401, 4012)).exists());
        info.finish();
        // Chapter 3 is queued but never served, so it stays queued and Harbor Lights also appears
        // in the Downloading tab.
        queue(main, "Harbor Lights", "Chapter 3: Signal");

        // Each tab's edit screen removes the checked manga's downloaded or queued chapters.
        click(main.findViewById(R.id.side_menu), main.getString(R.string.sidemenu_section_My_Manga__Downloads));
        // Chapter 1 is deleted and chapter 3 is not downloaded, so the count drops from "2 of 3"
        // to "1 of 3".
        TestSupport.waitFor(shown(main, "1 of 3 downloaded"));
        Class<?>[] screens = {EditDownloadedActivity.class, EditDownloadingActivity.class};
        int[] tabs = {R.id.tab_downloaded, R.id.tab_downloading};
        // Pass 0 empties the Downloaded tab and pass 1 the Downloading tab; screens[i] is the edit
        // class each tab must open.
        for (int i = 0; i < 2; i++) {
            main.findViewById(tabs[i]).performClick();
            TestSupport.waitFor(shown(main, "Harbor Lights"));
            shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_edit, 0);
            final Activity edit = TestSupport.next(main);
            assertEquals(screens[i], edit.getClass());
            TestSupport.waitFor(shown(edit, "Harbor Lights"));
            click(edit, "Harbor Lights");
            edit.findViewById(R.id.actionBtn).performClick();
            TestSupport.waitFor(finished(edit));
            // Back on the main screen, the tab loads again and has nothing left.
            new Instrumentation().callActivityOnPause(main);
            new Instrumentation().callActivityOnResume(main);
            TestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return main.findViewById(R.id.empty_placeholder).isShown() && find(main, "Harbor Lights") == null;
                }
            });
        }
        assertFalse(new File(PathBuilder.chapterDir(401, 4012)).exists());
        // Zero rows means both chapter 2's download and chapter 3's queued task were removed.
        assertEquals(0, DaoProvider.getInstance().getDownloadDao().count());
    }

    /** Downloads chapters 1 and 2 of Harbor Lights and shows the Downloads section. */
    private static MangaRockMainActivity download() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        queue(main, "Harbor Lights", "Chapter 1: The Lamp", "Chapter 2: Fog");
        serve();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both chapters' tasks must reach status 200 before the Downloads section is
                // opened.
                return task(4011).status == 200 && task(4012).status == 200;
            }
        });
        click(main.findViewById(R.id.side_menu), main.getString(R.string.sidemenu_section_My_Manga__Downloads));
        // Runs the main looper so the section switch has been handled before the wait for its
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.waitFor(shown(main, "Harbor Lights"));
        return main;
    }
}
