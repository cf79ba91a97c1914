/*
 * Opens a manga's info screen from the main screen and checks what it shows and what its buttons
 * start. The favorite button is checked by round trips through the Favorites section. The Read
 * button is checked through the reader request it sends, which follows read marks and saved
 * progress. Download and Delete are checked through the screens they start. The static helpers are
 * shared. openInfo calls tapAndOpen, which calls tapAndWait and TestSupport.next. tapAndWait waits
 * for the text with find, taps it through tapText, and waits for a start request. tapText climbs
 * from the found text to its list row and clicks that row.
 */
package com.synebex.us.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AccountManager;
import unnamed.DaoProvider;
import unnamed.PageRequest;

/**
 * The manga info screen (J8): summary, chapters and related manga from the server stand-in, the
 * favorite button and the Favorites section, and what Read, Download and Delete open. Also the
 * steps through the screens that the reader tests share.
 */
@RunWith(RobolectricTestRunner.class)
public class MangaInfoTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void showsTheMangaAndItsFavoriteButtonFillsAndEmptiesFavorites() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        MangaInfoActivity info = (MangaInfoActivity) openInfo(main, "Harbor Lights");
        assertEquals(Arrays.asList("Harbor Lights", "Mika Ueda", "A lighthouse keeper and the ships she guides home."),
                texts(info.findViewById(R.id.title), info.findViewById(R.id.author), info.findViewById(R.id.manga_description)));
        ListView chapters = (ListView) info.findViewById(R.id.listView);
        // Chapters are listed newest first, so the first three rows run from chapter 3 down to
        // chapter 1.
        assertEquals(Arrays.asList("Chapter 3: Signal", "Chapter 2: Fog", "Chapter 1: The Lamp"),
                texts(chapters.getChildAt(0).findViewById(R.id.item_title), chapters.getChildAt(1).findViewById(R.id.item_title),
                        chapters.getChildAt(2).findViewById(R.id.item_title)));

        // Related: the stand-in ranks the source's manga by shared categories.
        ((View) find(info.getWindow().getDecorView(), "Related").getParent()).performClick();
        ViewGroup related = (ViewGroup) info.findViewById(R.id.manga_discovery_view);
        // Each poll moves the clock 200 ms, so the rows posted after loading get to run while
        // waiting.
        TestSupport.waitFor(() -> {
            // The rows are posted 200 ms after they load.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return related.getChildCount() > 1;
        });
        // Three children: the first is not a manga row, and the next two are the two related
        // manga, in rank order.
        assertEquals(3, related.getChildCount());
        assertTrue(find(related.getChildAt(1), "Second Spring") != null && find(related.getChildAt(2), "Iron Tide") != null);

        // After the click the button offers removal, so the manga is now a favorite.
        press(info, R.string.manga_info_remove_favorite);
        info.onBackPressed();
        // Goes through the side menu's Favorites row, so the manga must be listed there to open
        // again.
        tapText(main.findViewById(R.id.side_menu), main.getString(R.string.sidemenu_section_My_Manga__Favorites));
        MangaInfoActivity again = (MangaInfoActivity) openInfo(main, "Harbor Lights");
        // Opened from Favorites, the info screen is on tab 1, and its button still offers removal.
        assertEquals(1, again.getCurrentTab());
        assertEquals(info.getString(R.string.manga_info_remove_favorite), ((Button) again.findViewById(R.id.info_favorite)).getText().toString());
        // Clicking again removes the favorite, so the button goes back to offering add.
        press(again, R.string.manga_info_add_favorite);
        again.onBackPressed();
        tapText(main.findViewById(R.id.side_menu), main.getString(R.string.sidemenu_section_My_Manga__Favorites));
        // With the only favorite removed, Favorites shows its empty placeholder and no longer
        // lists the manga.
        TestSupport.waitFor(() -> main.findViewById(R.id.empty_placeholder).isShown());
        assertEquals(null, find(main.getWindow().getDecorView(), "Harbor Lights"));
    }

    @Test
    public void readOpensTheFirstUnreadChapterAtItsSavedPageAndTheBarOpensDownloadAndDelete() throws Exception {
        MangaInfoActivity info = (MangaInfoActivity) openInfo(TestSupport.firstRun(), "Harbor Lights");
        // With no chapter read and no progress saved, Read opens chapter 4011 at page 0.
        assertRead(info, 4011, 0);
        DaoProvider.getInstance().getChapterDao().markChapterRead(4011);
        // Chapter 4011 is now read and 4012 has saved page 3, so Read must move on to 4012 at page
        // 3.
        AccountManager.getMangaService().updateChapterProgress(info.getManga(), DaoProvider.getInstance().getChapterDao().getChapter(4012), 3);
        assertRead(info, 4012, 3);

        for (int id : new int[]{R.id.info_download, R.id.info_delete}) {
            info.findViewById(id).performClick();
            // Each click's start request is consumed here, so the next pass sees its own.
            Intent intent = shadowOf(info).getNextStartedActivity();
            assertEquals((id == R.id.info_download ? DownloadChaptersActivity.class : DeleteChaptersActivity.class).getName(),
                    intent.getComponent().getClassName());
            // -1 as the default means a missing extra fails instead of matching.
            assertEquals(401, intent.getIntExtra("manga_id", -1));
            assertEquals("Harbor Lights", intent.getStringExtra("manga_name"));
            assertEquals(4, intent.getIntExtra("source_id", -1));
        }
    }

    /** Clicks the favorite button and waits for it to offer the other action. */
    private static void press(Activity info, int then) throws Exception {
        Button button = (Button) info.findViewById(R.id.info_favorite);
        button.performClick();
        // The wait ends only when the button shows the other action, which is when the change has
        // completed.
        TestSupport.waitFor(() -> button.getText().toString().equals(info.getString(then)));
    }

    private static void assertRead(Activity info, int chapterId, int page) throws Exception {
        info.findViewById(R.id.info_read).performClick();
        // Waits with peek, then consumes with get, so the second assertRead call sees only the new
        // request.
        TestSupport.waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(PhotoViewer.class.getName(), intent.getComponent().getClassName());
        PageRequest request = (PageRequest) intent.getSerializableExtra("reader_info");
        // getPageIndex carries the chapter id and getPageOffset the saved page, matched in that
        // order with the manga id and 4.
        assertEquals(Arrays.asList(401, chapterId, 4, page),
                Arrays.asList(request.getMangaId(), request.getPageIndex(), request.getPageSize(), request.getPageOffset()));
    }

    private static List<String> texts(View... views) {
        List<String> texts = new ArrayList<String>();
        for (View view : views) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** Taps the manga where the main screen lists it and waits for its info screen's chapters. */
    public static Activity openInfo(MangaRockMainActivity main, String name) throws Exception {
        Activity info = tapAndOpen(main, name);
        // Waits for chapter 1's row, so this helper suits only manga that have a chapter with that
        // title.
        waitForText(info, "Chapter 1: The Lamp");
        return info;
    }

    /** Waits for the text, taps the list item holding it, and starts what that opens. */
    public static Activity tapAndOpen(Activity activity, String text) throws Exception {
        tapAndWait(activity, text);
        // The start request was left in place by peek in tapAndWait, so TestSupport.next can start
        // the activity from it.
        return TestSupport.next(activity);
    }

    public static void tapAndWait(Activity activity, String text) throws Exception {
        waitForText(activity, text);
        tapText(activity.getWindow().getDecorView(), text);
        // Only waits for the request; starting the activity is left to the caller.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    public static void waitForText(Activity activity, String text) throws Exception {
        TestSupport.waitFor(() -> find(activity.getWindow().getDecorView(), text) != null);
    }

    public static void tapText(View root, String text) {
        View item = find(root, text);
        // Climbs from the text view to the view that is a direct child of an AdapterView, which is
        // the list row itself. If the text is not found, item is null and this throws.
        while (!(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) item.getParent();
        int position = list.getPositionForView(item);
        // Clicks through the AdapterView with the row's position and id, as a touch on that row
        // would.
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
    }

    public static View find(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text still matches
        // the plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first in child order; the first match in tree order wins, and null means nothing
        // shows the text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
