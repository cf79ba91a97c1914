/*
 * Covers the app's start: a first run through the setup screens, and a later start through the
 * launcher. The first test checks the saved source and that the main screen opens on the All Manga
 * list. The second sets the startup screen, then starts the launcher and checks which section and
 * title the main screen opens with.
 */
package com.synebex.us.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.fragments.MangaLatestFragment;
import com.synebex.us.fragments.MangaListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppSettings;

/** J1: the first run through intro, sources and the cloud offer; later runs go to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void firstRunEndsOnTheMainScreenWithTheChosenSource() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        assertTrue(AppSettings.getMangaSource() > 0);
        // The first run saves source id 4. The positive check above it gives a clearer failure if
        // nothing was saved at all.
        assertEquals(4, AppSettings.getMangaSource());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("section") instanceof MangaListFragment);
    }

    @Test
    public void laterRunOpensTheMainScreenOnTheStartupScreen() throws Exception {
        TestSupport.firstRun();
        // Startup screen 1 is expected to open the Latest Updates section, which the fragment and
        // title checks below confirm.
        AppSettings.setStartupScreen(1);
        Activity launcher = Robolectric.buildActivity(MangaRockStartActivity.class).setup().get();
        MangaRockMainActivity main = (MangaRockMainActivity) TestSupport.next(launcher);
        // The launcher only hands over to the main screen and finishes itself.
        assertTrue(launcher.isFinishing());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("section") instanceof MangaLatestFragment);
        assertEquals(main.getString(R.string.sidemenu_section_Browse_Manga__Latest_Updates),
                ((TextView) main.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
    }
}
