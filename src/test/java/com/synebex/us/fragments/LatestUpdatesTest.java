/*
 * Drives the Latest Updates section through a Robolectric main activity. It starts from the
 * all-manga screen that FilterTest builds and adds a chapter through the test server's admin call.
 * It then opens the section from the side menu, switches the view mode, changes the source and
 * status in the filter panel, narrows the list with a search, and checks the intent that opens the
 * info screen. Loads finish asynchronously, so every step first waits with TestSupport.waitFor
 * until the grid holds the expected content, and only then asserts.
 */
package com.synebex.us.fragments;

import static com.synebex.us.fragments.AllMangaTest.headers;
import static com.synebex.us.fragments.AllMangaTest.items;
import static com.synebex.us.fragments.AllMangaTest.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import android.content.Intent;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.controls.stickygridview.ThumbnailGridViewItem;
import com.synebex.us.screens.MainScreenTest;
import com.synebex.us.screens.MangaInfoActivity;
import com.synebex.us.screens.MangaRockMainActivity;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** J5: Latest Updates of source 4 from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class LatestUpdatesTest {

    @Test
    public void listsTheSourceUpdatesFiltersSwitchesAndSearches() throws Exception {
        final MangaRockMainActivity main = FilterTest.allManga();
        // The chapter is added before the section opens, so the section's first load already
        // includes it.
        TestSupport.admin("addChapter?manga=403&title=Pilot");
        MainScreenTest.clickMenu(main, R.string.sidemenu_section_Browse_Manga__Latest_Updates);
        TestSupport.waitFor(() -> titles(main.findViewById(R.id.gridView)).size() == 5);
        // The titles are compared as sets because the grid groups titles by update day and does
        // not keep the catalogue's order.
        assertEquals(new TreeSet<String>(AllMangaTest.catalogue(4)), new TreeSet<String>(titles(main.findViewById(R.id.gridView))));
        List<String> days = headers((StickyGridHeadersGridView) main.findViewById(R.id.gridView));
        // The chapter just added makes Laugh Track today's update.
        assertEquals(2, days.size());
        // Two day headers means the new chapter put one title in a group of its own. In the order
        // headers() reads them, that group is the second.
        assertEquals(main.getString(R.string.humandate_today), days.get(1));

        shadowOf(main).clickMenuItem(R.id.action_switch);
        // Five ThumbnailGridViewItem cells show that the switched mode is drawn for all five
        // titles before the filter is opened.
        TestSupport.waitFor(() -> items(main.findViewById(R.id.gridView), ThumbnailGridViewItem.class) == 5);

        // The filter switches to source 1 and its completed mangas.
        shadowOf(main).clickMenuItem(R.id.action_filter);
        // The filter panel exists only after the menu click, so the wait checks both that the view
        // is found and that it is shown before anything is clicked in it.
        TestSupport.waitFor(() -> main.findViewById(R.id.status_completed) != null && main.findViewById(R.id.status_completed).isShown());
        FilterTest.click(main.findViewById(R.id.sources_radiogroup), "Sunrise Scans");
        main.findViewById(R.id.status_completed).performClick();
        shadowOf(main).clickMenuItem(R.id.action_close_filter);
        // Two titles are left: the completed mangas of the source chosen in the radio group.
        TestSupport.waitFor(() -> titles(main.findViewById(R.id.gridView)).size() == 2);
        assertEquals(new TreeSet<String>(Arrays.asList("Cat Cafe Chronicles", "Dragon Post")), new TreeSet<String>(titles(main.findViewById(R.id.gridView))));

        AllMangaTest.search(main, "post");
        TestSupport.waitFor(() -> titles(main.findViewById(R.id.gridView)).size() == 1);
        assertEquals("[Dragon Post]", titles(main.findViewById(R.id.gridView)).toString());
        AllMangaTest.tapItem(main, (StickyGridHeadersGridView) main.findViewById(R.id.gridView), "Dragon Post");
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(MangaInfoActivity.class.getName(), info.getComponent().getClassName());
        // The literal 104 is boxed to an Integer and compared with the Object from the extras, so
        // the extra must be stored as an int. A long extra would fail here.
        assertEquals(104, info.getExtras().get("manga_id"));
        assertEquals(1, info.getExtras().get("source_id"));
    }
}
