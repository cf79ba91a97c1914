/*
 * Tests of the Favorites section and its sync for new chapters, driven through the ListScreens
 * helpers. Each test adds favorites from info screens, opens Favorites, and checks the grid's
 * source headers, search, row clicks and the new-chapter badge. New chapters are added on the test
 * server through TestSupport.admin, and the refresh or SyncFavoriteTask then finds them and posts
 * a notification. The edit screen is started for a result: the test runs it with removeInEditMode
 * and passes its result code back to main. headers() reads the grid's header texts, and badge()
 * builds a wait condition on a row's count view.
 */
package com.synebex.us.fragments;

import static com.synebex.us.fragments.ListScreens.addFavorite;
import static com.synebex.us.fragments.ListScreens.click;
import static com.synebex.us.fragments.ListScreens.find;
import static com.synebex.us.fragments.ListScreens.held;
import static com.synebex.us.fragments.ListScreens.loaded;
import static com.synebex.us.fragments.ListScreens.open;
import static com.synebex.us.fragments.ListScreens.placeholder;
import static com.synebex.us.fragments.ListScreens.removeInEditMode;
import static com.synebex.us.fragments.ListScreens.search;
import static com.synebex.us.fragments.ListScreens.section;
import static com.synebex.us.fragments.ListScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.controls.stickygridview.RowGridViewItem;
import com.synebex.us.screens.EditFavoriteActivity;
import com.synebex.us.screens.MainScreenTest;
import com.synebex.us.screens.MangaInfoActivity;
import com.synebex.us.screens.MangaRockMainActivity;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.zalsavel.mangarock.android.lib.tasks.SyncFavoriteTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import unnamed.AppSettings;
import unnamed.DaoProvider;

/** J10: the Favorites section, its sync for new chapters, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void favoriteIsListedSearchedSyncedNotifiedAndRemoved() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        addFavorite((MangaInfoActivity) open(main, "Midnight Detective"));
        View screen = section(main, R.string.sidemenu_section_My_Manga__Favorites, "Midnight Detective");
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) main.findViewById(R.id.gridView);
        // Each header shows a source name and the number of favorites under it.
        assertEquals("[Harbor Comics (1)]", headers(grid).toString());
        // A query that matches nothing must bring up the not-found placeholder instead of the
        // Midnight Detective row.
        search(main, "nothing like it", placeholder(main, R.id.not_found_placeholder, "Midnight Detective"), "Midnight Detective");

        // A new chapter on the server: the refresh finds and notifies it; with no premium the
        // auto-download setting queues nothing.
        AppSettings.setFavoriteAutoDownloadNewChapter(true);
        // The admin call adds a chapter titled "Case 5" (the %20 is a URL-encoded space) to manga
        // 402 on the server.
        TestSupport.admin("addChapter?manga=402&title=Case%205");
        Menu menu = shadowOf(main).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_refresh).isVisible());
        menu.performIdentifierAction(R.id.action_refresh, 0);
        // The badge shows "1" for the one chapter the refresh found.
        TestSupport.waitFor(badge(screen, "Midnight Detective", "1"));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New chapters of Midnight Detective", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("[Case 5]", Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        // The pending intent carries a whole stack: main first and the info screen for manga 402
        // last, so going back from the info screen lands on main.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MangaRockMainActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(MangaInfoActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
        assertEquals(402, stack[stack.length - 1].getIntExtra("manga_id", 0));
        assertEquals(0, DaoProvider.getInstance().getDownloadDao().count());

        // Edit mode removes it and the list is empty.
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_edit, 0);
        // Robolectric records a start for result but does not run the started screen, so the test
        // builds the edit screen itself and hands its result back below.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity edit = removeInEditMode(EditFavoriteActivity.class, request.intent, "Midnight Detective");
        shadowOf(main).receiveResult(request.intent, shadowOf(edit).getResultCode(), null);
        TestSupport.waitFor(placeholder(main, R.id.empty_placeholder, "Midnight Detective"));
    }

    @Test
    public void favoritesAreGroupedBySourceAndRowsMapToTheirManga() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        addFavorite((MangaInfoActivity) open(main, "Midnight Detective"));
        addFavorite((MangaInfoActivity) open(main, "Iron Tide"));
        // A third favorite from source 1 is made by building the info screen straight from its
        // extras, since no row on main leads to it.
        Intent other = new Intent(main, MangaInfoActivity.class).putExtra("manga_id", 101).putExtra("source_id", 1);
        addFavorite(Robolectric.buildActivity(MangaInfoActivity.class, other).setup().get());
        View screen = section(main, R.string.sidemenu_section_My_Manga__Favorites, "Iron Tide");
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) main.findViewById(R.id.gridView);
        // Sunrise Scans comes first with its one manga; the two Harbor Comics favorites share the
        // second header.
        assertEquals("[Sunrise Scans (1), Harbor Comics (2)]", headers(grid).toString());
        final Callable<Boolean> tideOnly = placeholder(main, 0, "Midnight Detective");
        final Callable<Boolean> tide = shown(screen, "Iron Tide");
        // The search for "tide" is done once Midnight Detective is gone and Iron Tide is shown.
        search(main, "tide", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return tideOnly.call() && tide.call();
            }
        }, "Midnight Detective");

        // A row under the second header opens its own manga, in list and in thumbnail mode.
        click(screen, "Iron Tide");
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(405, opened.getIntExtra("manga_id", 0));
        assertEquals(4, opened.getIntExtra("source_id", 0));
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_switch, 0);
        TestSupport.waitFor(shown(screen, "Iron Tide"));
        // After the switch the grid shows thumbnails, with more than one column.
        assertTrue(grid.getNumColumns() > 1);
        assertEquals("[Sunrise Scans (1), Harbor Comics (2)]", headers(grid).toString());
        click(screen, "Iron Tide");
        assertEquals(405, shadowOf(main).getNextStartedActivity().getIntExtra("manga_id", 0));
        // Blade of Dawn is under the first header and opens the favorite added from source 1.
        click(screen, "Blade of Dawn");
        assertEquals(101, shadowOf(main).getNextStartedActivity().getIntExtra("manga_id", 0));

        // The edit list has header rows of its own: the row tapped is the one removed.
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_edit, 0);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity edit = removeInEditMode(EditFavoriteActivity.class, request.intent, "Iron Tide");
        assertTrue(find(edit.getWindow().getDecorView(), "Harbor Comics (2)").isShown());
        shadowOf(main).receiveResult(request.intent, shadowOf(edit).getResultCode(), null);
        TestSupport.waitFor(placeholder(main, 0, "Iron Tide"));
        assertTrue(find(screen, "Midnight Detective").isShown());
        // Only Iron Tide was removed, so Harbor Comics drops from 2 to 1 and Sunrise Scans is
        // unchanged.
        assertEquals("[Sunrise Scans (1), Harbor Comics (1)]", headers(grid).toString());
    }

    @Test
    public void newChaptersAddUpOverSyncsUntilTheNotificationOpensTheManga() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        addFavorite((MangaInfoActivity) open(main, "Midnight Detective"));
        View screen = section(main, R.string.sidemenu_section_My_Manga__Favorites, "Midnight Detective");
        TestSupport.admin("addChapter?manga=402&title=Case%205");
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_refresh, 0);
        TestSupport.waitFor(badge(screen, "Midnight Detective", "1"));
        TestSupport.admin("addChapter?manga=402&title=Case%206");
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_refresh, 0);
        // The second refresh adds Case 6 to the count already there, so the badge goes from "1" to
        // "2".
        TestSupport.waitFor(badge(screen, "Midnight Detective", "2"));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The one notification now covers both chapters: its text gives the count and the source,
        // and its lines give each title.
        assertEquals("2 new chapters on Harbor Comics", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("[Case 5, Case 6]", Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

        // The scheduled sync, with nothing new on the server, posts nothing.
        nm.cancelAll();
        // The task runs on a separate thread, and get() blocks until it is done and rethrows
        // anything it threw.
        Executors.newSingleThreadExecutor().submit(new Callable<Void>() {
            public Void call() throws Exception {
                new SyncFavoriteTask().execute();
                return null;
            }
        }).get();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // The notification opens the manga, which clears its count on Favorites.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        // The info screen is built from the last intent of the notification's stack, as tapping
        // the notification would open it.
        MangaInfoActivity info = Robolectric.buildActivity(MangaInfoActivity.class, stack[stack.length - 1]).setup().get();
        TestSupport.waitFor(loaded(info));
        info.finish();
        // Pausing and resuming main makes Favorites load again, and the badge must then be hidden
        // (count null).
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        TestSupport.waitFor(badge(screen, "Midnight Detective", null));
    }

    /**
     * The list shows in its view made again (the fragment kept); check-all tapped while the edit
     * list still loads does nothing, and once it has loaded it checks every row.
     */
    @Test
    public void aViewMadeAgainAndCheckAllBeforeTheEditListLoads() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        addFavorite((MangaInfoActivity) open(main, "Midnight Detective"));
        View screen = section(main, R.string.sidemenu_section_My_Manga__Favorites, "Midnight Detective");
        // The section's view is rebuilt while the fragment is kept, and the wait below shows the
        // row comes back in the new view.
        ListScreens.remakeView(main, MainScreenTest.section(main));
        TestSupport.waitFor(shown(screen, "Midnight Detective"));
        Activity edit = held(() -> {
            Activity editing = Robolectric.buildActivity(EditFavoriteActivity.class).setup().get();
            editing.findViewById(R.id.checkAll).performClick();
            return editing;
        });
        TestSupport.waitFor(shown(edit.getWindow().getDecorView(), "Midnight Detective"));
        // Now that the row is loaded, one check-all tap checks the only favorite, giving "1
        // selected".
        edit.findViewById(R.id.checkAll).performClick();
        assertEquals("1 selected", ((TextView) edit.findViewById(R.id.selectedText)).getText().toString());
    }

    private static List<String> headers(StickyGridHeadersGridView grid) {
        // Only positions below the grid's child count are read, and a header is kept only when it
        // is a TextView, so the list follows the grid's current layout.
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getHeaderAt(i) instanceof TextView) {
                texts.add(((TextView) grid.getHeaderAt(i)).getText().toString());
            }
        }
        return texts;
    }

    /** The row's new-chapter badge shows the count (null: hidden). */
    private static Callable<Boolean> badge(final View root, final String title, final String count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                View row = find(root, title);
                // Walks up from the title's text view to the RowGridViewItem that holds it; row
                // ends up null if the title is missing or no such parent exists.
                while (row != null && !(row instanceof RowGridViewItem)) {
                    row = (View) row.getParent();
                }
                TextView badge = row == null ? null : (TextView) row.findViewById(R.id.item_count);
                // With count null the badge must be hidden; otherwise it must be shown with
                // exactly that text. For example, badge(screen, "Midnight Detective", "2") is true
                // only while item_count shows "2".
                return badge != null && (count == null ? !badge.isShown() : badge.isShown() && count.contentEquals(badge.getText()));
            }
        };
    }
}
