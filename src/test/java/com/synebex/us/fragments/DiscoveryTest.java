/*
 * Robolectric tests cover the Discovery section. It lists the mangas of sources 1 and 7 under
 * their source headers and starts the info screen for a tapped manga. It shows the empty
 * placeholder when offline, and it still fills its grid when the activity is made anew mid-load.
 * Each test gets its main activity from FilterTest.allManga() and switches sections with
 * MainScreenTest.clickMenu. Expected titles come from AllMangaTest.catalogue, and the grid's
 * titles and headers are read with AllMangaTest helpers.
 */
package com.synebex.us.fragments;

import static com.synebex.us.fragments.AllMangaTest.headers;
import static com.synebex.us.fragments.AllMangaTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.screens.MainScreenTest;
import com.synebex.us.screens.MangaInfoActivity;
import com.synebex.us.screens.MangaRockMainActivity;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** J7: Discovery shows the other sources' mangas from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class DiscoveryTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void listsTheOtherSourcesMangasAndOpensTheInfoScreen() throws Exception {
        final MangaRockMainActivity main = FilterTest.allManga();
        MainScreenTest.clickMenu(main, R.string.actionbar_title_Discovery);
        // The expected list is the union of source 1's and source 7's catalogues.
        List<String> expected = new ArrayList<String>(AllMangaTest.catalogue(1));
        expected.addAll(AllMangaTest.catalogue(7));
        // The test waits on the count first because the grid fills asynchronously. Sets then
        // compare the titles without regard to order or grouping.
        TestSupport.waitFor(() -> titles(main.findViewById(R.id.gridView)).size() == expected.size());
        assertEquals(new TreeSet<String>(expected), new TreeSet<String>(titles(main.findViewById(R.id.gridView))));
        // There are exactly two section headers, one for each listed source.
        assertEquals(new TreeSet<String>(Arrays.asList("Sunrise Scans", "Librairie Lune")),
                new TreeSet<String>(headers((StickyGridHeadersGridView) main.findViewById(R.id.gridView))));
        assertTrue(!main.findViewById(R.id.empty_placeholder).isShown());

        // The started intent must carry manga 702 from source 7. This shows the tap, made inside a
        // sectioned grid, resolves to the right item.
        AllMangaTest.tapItem(main, (StickyGridHeadersGridView) main.findViewById(R.id.gridView), "Cafe des Amis");
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(MangaInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(702, info.getExtras().get("manga_id"));
        assertEquals(7, info.getExtras().get("source_id"));
    }

    @Test
    public void offlineShowsThePlaceholder() throws Exception {
        final MangaRockMainActivity main = FilterTest.allManga();
        // With no active network, the section shows its placeholder and the grid stays empty.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainScreenTest.clickMenu(main, R.string.actionbar_title_Discovery);
        TestSupport.waitFor(() -> main.findViewById(R.id.empty_placeholder).isShown());
        assertTrue(titles(main.findViewById(R.id.gridView)).isEmpty());
    }

    @Test
    public void aRotationWhileLoadingStillShowsTheMangas() throws Exception {
        FilterTest.allManga();
        // A second main activity is built through a controller so that the test can recreate it.
        ActivityController<MangaRockMainActivity> controller = Robolectric.buildActivity(MangaRockMainActivity.class).setup();
        MainScreenTest.clickMenu(controller.get(), R.string.actionbar_title_Discovery);
        // Opening Discovery shows a loading dialog, and the test holds on to it across the
        // recreation.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The screen is made anew before the first Discovery's results come back; its loading
        // dialog goes with it.
        final MangaRockMainActivity main = controller.recreate().get();
        assertFalse(loading.isShowing());
        // After recreation Discovery is still the selected section, and its grid reaches seven
        // titles once the results arrive.
        assertTrue(MainScreenTest.section(main) instanceof MangaDiscoveryFragment);
        TestSupport.waitFor(() -> titles(main.findViewById(R.id.gridView)).size() == 7);
    }
}
