/*
 * Covers the Recent section by building real reading history. read() opens a manga's info screen
 * from the main list, optionally adds it to favorites, opens a chapter in PhotoViewer, moves to a
 * page, and waits until the service's RecentManga record holds that page. The tests then use the
 * ListScreens helpers to open Recent, check the PageRequest the reader receives from a row or
 * header, search, remove the entry in edit mode, and switch to thumbnail mode. Reading must be
 * saved before Recent is opened. The main activity is paused while the edit screen runs and
 * resumed after it, as when another screen covers it.
 */
package com.synebex.us.fragments;

import static com.synebex.us.fragments.ListScreens.addFavorite;
import static com.synebex.us.fragments.ListScreens.click;
import static com.synebex.us.fragments.ListScreens.find;
import static com.synebex.us.fragments.ListScreens.open;
import static com.synebex.us.fragments.ListScreens.placeholder;
import static com.synebex.us.fragments.ListScreens.removeInEditMode;
import static com.synebex.us.fragments.ListScreens.search;
import static com.synebex.us.fragments.ListScreens.section;
import static com.synebex.us.fragments.ListScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.controls.stickygridview.RowGridViewItem;
import com.synebex.us.controls.stickygridview.ThumbnailFullRowGridViewItem;
import com.synebex.us.controls.stickygridview.ThumbnailGridViewItem;
import com.synebex.us.screens.EditRecentActivity;
import com.synebex.us.screens.MangaInfoActivity;
import com.synebex.us.screens.MangaRockMainActivity;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.zalsavel.mangarock.android.lib.model.RecentManga;
import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.concurrent.Callable;

import unnamed.AccountManager;
import unnamed.PageRequest;

/** J11: the Recent section, resuming the reader from it, and its thumbnail mode. */
@RunWith(RobolectricTestRunner.class)
public class RecentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void readChapterIsListedResumedSearchedAndRemoved() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        // This records page 2 of the chapter as the latest read of this manga.
        read(main, "Midnight Detective", "Case 2", 2, false);
        View screen = section(main, R.string.sidemenu_section_My_Manga__Recent, "Case 2");
        // The row shows both the chapter and the manga's title.
        assertTrue(find(screen, "Midnight Detective").isShown());

        // Tapping it resumes the reader on that chapter and page.
        PhotoViewer viewer = (PhotoViewer) open(main, "Midnight Detective");
        PageRequest request = (PageRequest) viewer.getIntent().getSerializableExtra("reader_info");
        // The page offset 2 matches the page that read() moved to. The id and page index are
        // compared as the service stored them.
        assertEquals(402, request.getMangaId());
        assertEquals(4022, request.getPageIndex());
        assertEquals(2, request.getPageOffset());
        TestSupport.waitFor(pages(viewer));
        // The adapter is awaited first, because the current item is only meaningful once pages
        // exist. Item 2 shows the reader reopened on the saved page.
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.viewer_pager)).getCurrentItem());
        viewer.finish();

        // A query with no match must show the not-found placeholder and hide the row. The helper
        // then clears the query and waits for the row again.
        search(main, "no such chapter", placeholder(main, R.id.not_found_placeholder, "Midnight Detective"), "Midnight Detective");

        // Edit mode removes it; back on Recent the list is empty.
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_edit, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EditRecentActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing here and resuming after the edit screen finishes mirrors the activity stack
        // while another screen is on top.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        removeInEditMode(EditRecentActivity.class, intent, "Midnight Detective");
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        // The empty placeholder, with the title gone from the tree, shows that Recent reloaded
        // without the removed entry.
        TestSupport.waitFor(placeholder(main, R.id.empty_placeholder, "Midnight Detective"));
    }

    @Test
    public void thumbnailModeShowsTheLatestReadAsFullRowHeaderAndModesArePerSection() throws Exception {
        final MangaRockMainActivity main = TestSupport.firstRun();
        read(main, "Midnight Detective", "Case 2", 2, false);
        // This manga is read second, so it is the latest read. It is also added to favorites for
        // the Favorites check at the end.
        read(main, "Harbor Lights", "Chapter 1: The Lamp", 1, true);
        View screen = section(main, R.string.sidemenu_section_My_Manga__Recent, "Case 2");
        // After the switch, the test waits until the older chapter shows in the new layout before
        // reading the grid.
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_switch, 0);
        TestSupport.waitFor(shown(screen, "Case 2"));

        // Row 0, the latest read, is the full-row header; the older one is the cell under it.
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) main.findViewById(R.id.gridView);
        View header = grid.getHeaderAt(0);
        assertTrue(header instanceof ThumbnailFullRowGridViewItem);
        assertNotNull(find(header, "Chapter 1: The Lamp"));
        // The header holds only the latest read. The older chapter must be in a cell, not in the
        // header.
        assertNull(find(header, "Case 2"));
        // Drawn, the header's cover is one column wide, as the cell's under it is.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        View cell = find(screen, "Case 2");
        while (!(cell instanceof ThumbnailGridViewItem)) cell = (View) cell.getParent();
        assertEquals(cell.findViewById(R.id.item_thumbnail).getLayoutParams().width, header.findViewById(R.id.item_thumbnail).getLayoutParams().width);
        click(screen, "Case 2");
        PageRequest request = (PageRequest) shadowOf(main).getNextStartedActivity().getSerializableExtra("reader_info");
        assertEquals(4022, request.getPageIndex());
        // The cell opens the older read at the offset it was saved at, 2.
        assertEquals(2, request.getPageOffset());
        grid.performHeaderClick(header, 0);
        request = (PageRequest) shadowOf(main).getNextStartedActivity().getSerializableExtra("reader_info");
        assertEquals(4011, request.getPageIndex());
        // The header click opens the latest read at offset 1, the page read() moved to.
        assertEquals(1, request.getPageOffset());

        // Favorites keep their own mode (list); Recent comes back in thumbnails.
        screen = section(main, R.string.sidemenu_section_My_Manga__Favorites, "Harbor Lights");
        // In Favorites the title sits inside a RowGridViewItem. Switching Recent to thumbnails
        // therefore left Favorites in list mode.
        assertTrue(parentOf(find(screen, "Harbor Lights"), RowGridViewItem.class));
        click(main.findViewById(R.id.side_menu), main.getString(R.string.sidemenu_section_My_Manga__Recent));
        // Recent's view is rebuilt, so the test waits for a grid whose first header is the
        // full-row thumbnail again.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View grid = main.findViewById(R.id.gridView);
                return grid != null && ((StickyGridHeadersGridView) grid).getHeaderAt(0) instanceof ThumbnailFullRowGridViewItem;
            }
        });
    }

    /**
     * From the main screen's list: the manga's info (optionally added to favorites), its chapter
     * in the reader, moved to the page, which the reader saves.
     */
    private static void read(MangaRockMainActivity main, String manga, String chapter, final int page, boolean favorite) throws Exception {
        // open() taps the manga by title, so the main list must show it.
        MangaInfoActivity info = (MangaInfoActivity) open(main, manga);
        if (favorite) {
            addFavorite(info);
        }
        // Tab 1 of the info screen lists the chapters that open() then taps by title.
        info.getActionBar().selectTab(info.getActionBar().getTabAt(1));
        PhotoViewer viewer = (PhotoViewer) open(info, chapter);
        TestSupport.waitFor(pages(viewer));
        ((ViewPager) viewer.findViewById(R.id.viewer_pager)).setCurrentItem(page);
        // The id is read from the info screen before that screen is finished at the end.
        final int mangaId = info.getManga().getId();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The service is polled until its saved page equals the page moved to, so the
                // record exists before the viewer closes.
                RecentManga recent = AccountManager.getMangaService().getRecentManga(mangaId);
                return recent != null && recent.getCurrentPage() == page;
            }
        });
        // The viewer is closed before the info screen that started it.
        viewer.finish();
        info.finish();
    }

    private static Callable<Boolean> pages(final PhotoViewer viewer) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // A set adapter is taken to mean that the chapter's pages have loaded.
                return ((ViewPager) viewer.findViewById(R.id.viewer_pager)).getAdapter() != null;
            }
        };
    }

    private static boolean parentOf(View view, Class<?> type) {
        // The view itself is checked first. The walk stops at a parent that is not a View, such as
        // the window root, or at null.
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (type.isInstance(view)) {
                return true;
            }
        }
        return false;
    }
}
