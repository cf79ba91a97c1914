/*
 * Reads a server chapter in the reader and compares its pages with the images the server serves,
 * then checks the ad and discovery pages, the place kept in Recent and the read mark. Static
 * helpers here are shared with the other reader tests: pagerOf waits for the adapter, current
 * finds the child laid out at the scroll position, shown waits for that child's bitmap, and swipe
 * and tap send touch sequences and then run the main looper. Native graphics let sameAs compare
 * bitmaps pixel by pixel.
 */
package com.zalsavel.mangarock.android.viewer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.screens.MangaInfoActivity;
import com.synebex.us.screens.MangaInfoTest;
import com.synebex.us.screens.MangaRockMainActivity;
import com.zalsavel.mangarock.android.lib.model.RecentManga;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import unnamed.AccountManager;
import unnamed.DaoProvider;

/**
 * The reader (J9) on a chapter from the server: its pages in order, the ad and discovery pages,
 * the place kept in Recent and the chapter marked read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void showsTheServersPagesInOrderThenTheAdAndDiscoveryPages() throws Exception {
        Activity viewer = MangaInfoTest.tapAndOpen(MangaInfoTest.openInfo(TestSupport.firstRun(), "Harbor Lights"), "Chapter 1: The Lamp");
        ViewPager pager = pagerOf(viewer);
        // Five pages, then the ad page and the discovery page.
        assertEquals(5 + 2, pager.getAdapter().getCount());
        for (int page = 1; page <= 5; page++) {
            // serverPage fetches the same page again; sameAs requires equal pixels.
            assertTrue("page " + page, shown(pager).sameAs(serverPage(4011, page)));
            swipe(pager);
        }
        // The ad page holds the in-house ad, whose tap offers the learn-more dialog when offline.
        assertEquals(viewer.getResources().getDimensionPixelSize(R.dimen.native_ad_page_width), shown(pager).getWidth());
        // A null active network makes the app see no connection before the tap.
        shadowOf((ConnectivityManager) viewer.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(current(pager), 0.5f);
        assertEquals(viewer.getString(R.string.tapjoy_learn_more), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        swipe(pager);
        // The discovery page draws the stand-in's recommendations; a tap on one opens its info.
        ImageView discovery = current(pager);
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Where the recommendations are drawn is not known to the test. Each poll runs 500 ms
            // of looper time, then taps from 2% to 98% of the height in 2% steps, stopping once a
            // tap finishes the reader.
            for (float y = 0.02f; y < 1 && !viewer.isFinishing(); y += 0.02f) {
                tap(discovery, y);
            }
            return viewer.isFinishing();
        });
        Intent opened = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MangaInfoActivity.class.getName(), opened.getComponent().getClassName());
        // The tap must have opened the info screen of manga 404 or 405.
        assertTrue(Arrays.asList(404, 405).contains(opened.getIntExtra("manga_id", -1)));
    }

    @Test
    public void keepsThePlaceAndMarksTheChapterReadAtItsLastPage() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        ActivityController<PhotoViewer> reader = openReader(MangaInfoTest.openInfo(main, "Harbor Lights"), "Chapter 1: The Lamp");
        swipe(pagerOf(reader.get()));
        swipe(pagerOf(reader.get()));
        // Back at once: the reader closes while it may still be loading the next page.
        reader.get().onBackPressed();
        // Two swipes put the pager on index 2 before Back.
        assertTrue(reader.get().isFinishing());
        reader.pause().stop().destroy();
        TestSupport.waitFor(() -> {
            RecentManga recent = AccountManager.getMangaService().getRecentManga(401);
            // The stored page is the pager index, so 2 here is the third page.
            return recent != null && recent.getCurrentPage() == 2;
        });

        MangaInfoTest.tapText(main.findViewById(R.id.side_menu), main.getString(R.string.sidemenu_section_My_Manga__Recent));
        reader = openReader(main, "Harbor Lights");
        ViewPager pager = pagerOf(reader.get());
        assertEquals(2, pager.getCurrentItem());
        // Reopened from Recent, the pager is back on index 2, which is server page 3.
        assertTrue(shown(pager).sameAs(serverPage(4011, 3)));
        swipe(pager);
        // Turning the device recreates the reader on the page shown.
        pager = pagerOf(reader.recreate().get());
        // One swipe later the reader is recreated, and index 3 survives.
        assertEquals(3, pager.getCurrentItem());
        swipe(pager);
        assertTrue(shown(pager).sameAs(serverPage(4011, 5)));
        // The swipe to page 5, index 4, reaches the last page, after which chapter 4011 must be
        // marked read.
        TestSupport.waitFor(() -> DaoProvider.getInstance().getChapterDao().getChapter(4011).isRead());
        reader.get().onBackPressed();

        MangaInfoTest.tapText(main.findViewById(R.id.side_menu), main.getString(R.string.sidemenu_section_Browse_Manga__All_Manga));
        Activity info = MangaInfoTest.openInfo(main, "Harbor Lights");
        TextView read = (TextView) MangaInfoTest.find(info.getWindow().getDecorView(), "Chapter 1: The Lamp");
        TextView unread = (TextView) MangaInfoTest.find(info.getWindow().getDecorView(), "Chapter 2: Fog");
        // The info screen colours the read and unread chapters differently.
        assertEquals(info.getResources().getColor(R.color.chapter_text_read), read.getCurrentTextColor());
        assertEquals(info.getResources().getColor(R.color.chapter_text_unread), unread.getCurrentTextColor());
    }

    /** Taps as MangaInfoTest.tapAndOpen does, and starts the reader that opens with a controller. */
    static ActivityController<PhotoViewer> openReader(Activity activity, String text) throws Exception {
        MangaInfoTest.tapAndWait(activity, text);
        // The reader is built from the started intent, so the test holds a controller for
        // lifecycle calls and recreate.
        return Robolectric.buildActivity(PhotoViewer.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    public static ViewPager pagerOf(Activity viewer) throws Exception {
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewer_pager);
        TestSupport.waitFor(() -> pager.getAdapter() != null);
        return pager;
    }

    /** The page view the pager shows: the one laid out where it has scrolled to. */
    static ImageView current(ViewPager pager) {
        // Measures and lays out again first, so the children's positions match the current scroll.
        pager.measure(View.MeasureSpec.makeMeasureSpec(pager.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pager.getHeight(), View.MeasureSpec.EXACTLY));
        pager.layout(pager.getLeft(), pager.getTop(), pager.getRight(), pager.getBottom());
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page in view is the child whose left edge equals scrollX; if no child matches,
            // an AssertionError is thrown.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (ImageView) pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page view at " + pager.getCurrentItem());
    }

    /** The bitmap the shown page holds, once loaded. */
    public static Bitmap shown(ViewPager pager) throws Exception {
        ImageView view = current(pager);
        TestSupport.waitFor(() -> view.getDrawable() != null);
        // The cast expects the loaded drawable to be a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** A finger drags the page three quarters of the way to the left. */
    public static void swipe(ViewPager pager) {
        // For a 480-pixel-wide pager, the finger starts at x = 420 and drags 360 pixels to x = 60,
        // in ten moves 50 ms apart, lifting at 600 ms.
        int x = pager.getWidth() * 7 / 8, y = pager.getHeight() / 2, distance = pager.getWidth() * 3 / 4;
        long time = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, MotionEvent.ACTION_MOVE, x - distance * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 600, MotionEvent.ACTION_UP, x - distance, y, 0));
        // The frames that settle the page, as the system would draw them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        pager.computeScroll();
    }

    /** A finger taps the view in the middle of its width, at the given fraction of its height. */
    static void tap(View view, float fy) {
        float x = view.getWidth() / 2f, y = view.getHeight() * fy;
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 50 ms apart, then the looper runs so the click handler
        // executes.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap serverPage(int chapter, int page) throws Exception {
        // Decodes the expected page straight from the server over the network.
        try (InputStream in = new URL("https://images.example/p/" + chapter + "/" + page + ".jpg").openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
