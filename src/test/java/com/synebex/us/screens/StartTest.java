/*
 * Starts the launcher on a fresh install and checks that it hands over to the intro, finishes
 * itself and shows the start button.
 */
package com.synebex.us.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.synebex.us.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallOpensTheIntro() throws Exception {
        // setup runs the launcher through its whole start-up, as a launch would.
        Activity launcher = Robolectric.buildActivity(MangaRockStartActivity.class).setup().get();
        Activity next = TestSupport.next(launcher);
        assertEquals(IntroActivity.class, next.getClass());
        // isFinishing shows that the launcher closed itself once it had started the intro.
        assertTrue(launcher.isFinishing());
        // isShown also requires the start button's parents to be visible.
        assertTrue(next.findViewById(com.synebex.us.R.id.btn_start).isShown());
    }
}
