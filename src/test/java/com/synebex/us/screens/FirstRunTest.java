package com.synebex.us.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.synebex.us.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void firstRunEndsOnTheMainScreenWithTheChosenSource() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        assertTrue(AppSettings.getMangaSource() > 0);
        assertEquals(4, AppSettings.getMangaSource());
    }
}
