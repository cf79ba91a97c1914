/*
 * Robolectric tests cover chapter downloads. Chapters of Harbor Lights are queued from its info
 * screen, and serve() pumps the download service by hand. The results are checked on the progress
 * screen, in the download tasks and in the chapter directories. Failing pages are set up on the
 * server through TestSupport.admin before queuing. Retry delays are crossed by advancing the main
 * looper's clock 11 s at a time. NATIVE graphics mode lets assertPages decode the saved JPEGs and
 * compare them with the server's images.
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.screens.DownloadProgressActivity;
import com.synebex.us.screens.MangaRockMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import unnamed.DownloadPool;
import unnamed.PathBuilder;

/**
 * J12: chapters picked on the info screen download from the server into storage; in the start's
 * graphics mode, where each saved page is decoded for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadChaptersTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // Clearing the shared service field keeps one test from serving another's service.
        DownloadScreens.service = null;
    }

    @Test
    public void pickedChaptersAreFetchedPageByPageWithProgressAndARetry() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        // The server fails page 3 of chapter 4011 once (count=1), so a single retry is enough.
        TestSupport.admin("failPage?url=/p/4011/3.jpg&count=1");
        queue(main, "Harbor Lights", "Chapter 1: The Lamp", "Chapter 2: Fog");
        final Activity progress = progress(main);
        assertTrue(find(progress, "Chapter 2: Fog") != null);

        // Page 3 of chapter 1 fails once: chapter 2 completes, chapter 1 waits to retry at 4 of 5.
        serve();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return task(4011).retryCount == 1 && task(4011).status == 1 && find(progress, "Chapter 2: Fog") == null;
            }
        });
        // 80% is 4 of chapter 1's 5 pages, saved before the failed page.
        TestSupport.waitFor(shown(progress, "80%"));
        // Chapter 4012 completed with its 4 pages, each matching the server's image.
        assertPages(4012, 4);
        // Advancing 11 s passes the retry delay. The wait then keeps serving until chapter 1's row
        // leaves the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                serve();
                return find(progress, "Chapter 1: The Lamp") == null;
            }
        });
        assertPages(4011, 5);
    }

    @Test
    public void pausedDownloadResumesToTheEndAndACancelledOneLeavesNoFiles() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        // Two 30-page chapters are added so that the pause lands mid-download. The test refers to
        // them as chapters 9033 and 9034 of manga 401.
        TestSupport.admin("addChapter?manga=401&title=Long&pages=30");
        TestSupport.admin("addChapter?manga=401&title=Longer&pages=30");
        queue(main, "Harbor Lights", "Long", "Longer");
        final Activity progress = progress(main);
        serve();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return percent(progress, "Long") > 0 && percent(progress, "Longer") > 0;
            }
        });
        shadowOf(progress).getOptionsMenu().performIdentifierAction(R.id.action_pause, 0);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The pause counts as settled only when both tasks show status 193 and neither
                // task id is still in the DownloadPool. Only then is no worker left to write pages
                // after the file count.
                return task(9033).status == 193 && task(9034).status == 193
                        && !DownloadPool.getInstance().contains(task(9033).taskId) && !DownloadPool.getInstance().contains(task(9034).taskId);
            }
        });
        int files = new File(PathBuilder.chapterDir(401, 9033)).list().length;
        // Long stopped part way, between 1 and 29 pages. Longer's directory exists, so its absence
        // later proves a real deletion.
        assertTrue(files > 0 && files < 30 && new File(PathBuilder.chapterDir(401, 9034)).exists());

        // The edit screen cancels the checked chapter, its files go, and both screens close.
        shadowOf(progress).getOptionsMenu().performIdentifierAction(R.id.action_edit, 0);
        // The request is kept before next() takes the edit screen. This lets the edit screen's
        // result be handed back by hand with receiveResult.
        Intent request = shadowOf(progress).peekNextStartedActivityForResult().intent;
        final Activity edit = TestSupport.next(progress);
        TestSupport.waitFor(shown(edit, "Longer"));
        click(edit, "Longer");
        edit.findViewById(R.id.actionBtn).performClick();
        TestSupport.waitFor(finished(edit));
        assertFalse(new File(PathBuilder.chapterDir(401, 9034)).exists());
        shadowOf(progress).receiveResult(request, shadowOf(edit).getResultCode(), null);
        // The edit screen's result makes the progress screen finish too.
        assertTrue(progress.isFinishing());

        // Resumed, the paused chapter goes on from its pages on disk to the end.
        final Activity again = progress(main);
        // The new progress screen lists only Long, still between 0% and 100%.
        assertTrue(find(again, "Longer") == null);
        assertTrue(percent(again, "Long") > 0 && percent(again, "Long") < 100);
        shadowOf(again).getOptionsMenu().performIdentifierAction(R.id.action_resume, 0);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                serve();
                return find(again, "Long") == null;
            }
        });
        // After the resume, all 30 pages are on disk, so the pages saved before the pause were
        // kept and the rest added.
        assertEquals(30, new File(PathBuilder.chapterDir(401, 9033)).list().length);
        assertEquals(200, task(9033).status);
    }

    @Test
    public void pageThatKeepsFailingIsRetriedThenReported() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        // count=100 keeps page 3 failing on every attempt.
        TestSupport.admin("failPage?url=/p/4011/3.jpg&count=100");
        queue(main, "Harbor Lights", "Chapter 1: The Lamp");
        serve();
        // Two retries, then one with the URLs loaded again, each after the retry delay.
        for (int i = 0; i < 3; i++) {
            // Each round waits until the service is asked to start again, serves it, and checks
            // the task is still at status 1. It then advances 11 s, past the retry delay.
            TestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
                }
            });
            serve();
            assertEquals(1, task(4011).status);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        }
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return task(4011).status == 491;
            }
        });
        // After the last retry the task ends at status 491 with this error message.
        assertEquals("Failed after reload", task(4011).errorMessage);
    }

    /** The Downloads section's Downloading tab, whose Harbor Lights row opens the chapters' progress. */
    private static Activity progress(MangaRockMainActivity main) throws Exception {
        // The main looper is idled so the Downloads section's views exist before the tab is
        // clicked.
        click(main.findViewById(R.id.side_menu), main.getString(R.string.sidemenu_section_My_Manga__Downloads));
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tab_downloading).performClick();
        final Activity progress = open(main, "Harbor Lights");
        assertTrue(progress instanceof DownloadProgressActivity);
        // The test waits for the percent label to show, so the chapter rows are bound before
        // callers read them.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return progress.findViewById(R.id.percent) != null && progress.findViewById(R.id.percent).isShown();
            }
        });
        return progress;
    }

    private static int percent(Activity progress, String chapter) {
        View row = find(progress, chapter);
        // The loop walks up from the chapter's text view to the child of the AdapterView, that is,
        // the row. A chapter with no row leaves find returning null, and this loop then throws.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        String text = ((TextView) row.findViewById(R.id.percent)).getText().toString();
        // The last character is dropped before parsing, so "80%" gives 80.
        return Integer.parseInt(text.substring(0, text.length() - 1));
    }

    /** The chapter's directory holds exactly its pages 1.jpg.., each the server's page of that number. */
    private static void assertPages(int chapterId, int count) throws Exception {
        File dir = new File(PathBuilder.chapterDir(401, chapterId));
        assertEquals(count, dir.list().length);
        for (int page = 1; page <= count; page++) {
            // Saved pages are named by number from 1. The server's copy comes from the image URL
            // for the same chapter and page, and both are compared at pixel (10, 10).
            Bitmap file = BitmapFactory.decodeFile(new File(dir, page + ".jpg").getPath());
            Bitmap served;
            try (InputStream in = new URL("https://images.example/p/" + chapterId + "/" + page + ".jpg").openStream()) {
                served = BitmapFactory.decodeStream(in);
            }
            assertEquals("page " + page, served.getPixel(10, 10), file.getPixel(10, 10));
        }
    }
}
