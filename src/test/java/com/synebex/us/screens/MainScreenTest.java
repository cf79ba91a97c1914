/*
 * Checks the main screen's side menu and Back handling. clickMenu finds a menu row by its title
 * and clicks it, then runs pending fragment transactions so the new section is in place at once.
 * section() reads the fragment tagged "section". One test walks every section row, then the rows
 * that start other screens. The other opens the main screen on a given tab and checks that Back
 * first closes the All Manga filter and only then finishes the activity.
 */
package com.synebex.us.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.fragments.AllMangaTest;
import com.synebex.us.fragments.MRCloudLoginFragment;
import com.synebex.us.fragments.MangaDiscoveryFragment;
import com.synebex.us.fragments.MangaDownloadFragment;
import com.synebex.us.fragments.MangaFavoriteFragment;
import com.synebex.us.fragments.MangaLatestFragment;
import com.synebex.us.fragments.MangaListFragment;
import com.synebex.us.fragments.MangaRecentFragment;
import com.synebex.us.fragments.PersonalizeSettingsFragment;
import com.synebex.us.fragments.SideMenuFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.SideMenuItem;

/** J2: the main screen's side menu, its first section and Back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void sideMenuSwitchesSectionsAndOpensSettingsScreens() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        // After the first run, the section is the All Manga list.
        assertTrue(section(main) instanceof MangaListFragment);
        // Each row pairs a menu title with the fragment class it must put in the section slot. All
        // Manga comes last, so the loop ends where it began.
        Object[][] sections = {
                {R.string.sidemenu_section_Browse_Manga__Latest_Updates, MangaLatestFragment.class},
                {R.string.sidemenu_section_My_Manga__Favorites, MangaFavoriteFragment.class},
                {R.string.sidemenu_section_My_Manga__Downloads, MangaDownloadFragment.class},
                {R.string.sidemenu_section_My_Manga__Recent, MangaRecentFragment.class},
                {R.string.actionbar_title_Discovery, MangaDiscoveryFragment.class},
                {R.string.sidemenu_cloud_log_in, MRCloudLoginFragment.class},
                {R.string.sidemenu_personalize, PersonalizeSettingsFragment.class},
                {R.string.sidemenu_section_Browse_Manga__All_Manga, MangaListFragment.class},
        };
        for (Object[] row : sections) {
            clickMenu(main, (Integer) row[0]);
            assertEquals(row[1], section(main).getClass());
            // isVisible guards against a fragment that was added but is hidden or not attached.
            assertTrue(section(main).isVisible());
        }
        // These rows start activities instead of replacing the section.
        Object[][] screens = {
                {R.string.actionbar_title_Language, LanguageSettingsActivity.class},
                {R.string.sidemenu_manga_sources, MangaSourceSettingsActivity.class},
                {R.string.actionbar_title_about_us, AboutUsActivity.class},
                {R.string.actionbar_title_disclaimer, DisclaimerActivity.class},
        };
        for (Object[] row : screens) {
            clickMenu(main, (Integer) row[0]);
            // getNextStartedActivity consumes the request, so each pass sees only the screen its
            // own click started.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), started.getComponent().getClassName());
        }
        // None of the screen rows replaced the section, so All Manga is still there.
        assertTrue(section(main) instanceof MangaListFragment);
    }

    @Test
    public void initialTabOpensItsSectionAndBackClosesTheFilterFirst() throws Exception {
        // The first run is needed so the main screen below opens straight away rather than going
        // back through setup.
        TestSupport.firstRun();
        // The initial-tab extra picks the section the main screen opens on.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("initial-tab", SideMenuFragment.LATEST_UPDATES);
        final MangaRockMainActivity main = Robolectric.buildActivity(MangaRockMainActivity.class, intent).setup().get();
        assertTrue(section(main) instanceof MangaLatestFragment);

        clickMenu(main, R.string.sidemenu_section_Browse_Manga__All_Manga);
        // Waits for the count line, here "Harbor Comics" with 5 manga, so the list is loaded
        // before the filter is opened.
        AllMangaTest.waitForText(main, R.id.count, main.getString(R.string.manga_list_MangaSource_has_d_manga, "Harbor Comics", 5));
        shadowOf(main).clickMenuItem(R.id.action_filter);
        TestSupport.waitFor(() -> main.findViewById(R.id.status_radiogroup) != null && main.findViewById(R.id.status_radiogroup).isShown());
        main.onBackPressed();
        // The first Back closes the open filter and keeps the activity open.
        TestSupport.waitFor(() -> !main.findViewById(R.id.status_radiogroup).isShown());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // With no filter open, Back finishes the main screen.
        assertTrue(main.isFinishing());
    }

    public static Fragment section(MangaRockMainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("section");
    }

    /** Opens the side menu and clicks its row with the given title; the new section is shown on return. */
    public static void clickMenu(MangaRockMainActivity main, int title) {
        main.showMenu();
        View view = main.getSupportFragmentManager().findFragmentById(R.id.side_menu).getView();
        // The side menu fragment's view is either the list itself or a group whose first child is
        // the list.
        ListView menu = (ListView) (view instanceof ListView ? view : ((ViewGroup) view).getChildAt(0));
        ListAdapter adapter = menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((SideMenuItem) adapter.getItem(i)).getTitle().equals(main.getString(title))) {
                // A fresh row view from the adapter is passed, so rows that are not on screen can
                // be clicked too.
                menu.performItemClick(adapter.getView(i, null, menu), i, adapter.getItemId(i));
                // Runs the section's fragment transaction now, so callers can read section() as
                // soon as this returns.
                main.getSupportFragmentManager().executePendingTransactions();
                return;
            }
        }
        // Reached only when no row's title equals the string, which then names the missing row.
        throw new AssertionError("no menu row " + main.getString(title));
    }
}
