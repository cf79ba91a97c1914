/*
 * Opens About and Disclaimer from the main screen's side menu and checks their text, About's link,
 * and the home action that finishes each screen. The second test drives About's hidden dialog with
 * timed touches. taps() sends DOWN and UP pairs to the root view and advances the main looper's
 * clock by a set gap after each one. It then waits 2 s more, so the delayed check that follows the
 * first tap has run before ShadowAlertDialog is asked for the latest dialog.
 */
package com.synebex.us.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.fragments.SideMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** J18: About and Disclaimer from the side menu; About's link and its seven-tap dialog. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutAndDisclaimerOpenFromTheSideMenu() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        main.onSideMenuItemClick(SideMenuFragment.ABOUT);
        AboutUsActivity about = (AboutUsActivity) TestSupport.next(main);
        TextView text = (TextView) about.findViewById(R.id.linkText);
        // toString drops the spans, so only the characters are compared with the resource text.
        assertEquals(about.getText(R.string.about_us_text).toString(), text.getText().toString());
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // Clicking the first link starts an activity whose intent data is the link's URL. The next
        // assert reads that URL back.
        links[0].onClick(text);
        assertEquals("mailto:support@example.com", shadowOf(about).getNextStartedActivity().getDataString());
        shadowOf(about).clickMenuItem(android.R.id.home);
        // The home action must finish the About screen.
        assertTrue(about.isFinishing());

        main.onSideMenuItemClick(SideMenuFragment.DISCLAIMER);
        DisclaimerActivity disclaimer = (DisclaimerActivity) TestSupport.next(main);
        // shows() also requires the text view to be visible, not just present.
        assertTrue(shows(disclaimer.getWindow().getDecorView(), disclaimer.getString(R.string.disclaimer_text)));
        shadowOf(disclaimer).clickMenuItem(android.R.id.home);
        assertTrue(disclaimer.isFinishing());
    }

    /** The first tap's check, 1.5 s later, counts the taps: six, or seven over 1.8 s, open nothing. */
    @Test
    public void sevenTapsWithinOneAndAHalfSecondsOpenTheHiddenDialog() throws Exception {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        View content = about.findViewById(R.id.content_layout);
        // The taps land every 200 ms, so the sixth comes at 1000 ms: within the window, but one
        // tap short.
        taps(content, 6, 200);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The taps land every 300 ms, so the seventh comes at 1800 ms, after the check at 1500 ms.
        taps(content, 7, 300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The taps land every 200 ms, so the seventh comes at 1200 ms, before the check. The
        // dialog opens.
        taps(content, 7, 200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hidden feature", shadowOf(dialog).getTitle().toString());
        // The negative button dismisses the dialog. Idling lets the dismissal run before isShowing
        // is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
    }

    /** Taps a finger on the view count times, the given ms apart, then waits out the 1.5 s check. */
    private static void taps(View view, int count, long apart) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        for (int i = 0; i < count; i++) {
            // The time is read afresh for each tap because idleFor moves the clock forward between
            // taps.
            long now = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(apart));
        }
        // The 2000 ms wait outlasts the 1.5 s check, so every burst is judged before the caller
        // looks for a dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    private static boolean shows(View view, String text) {
        // Unlike ListScreens.find, this compares toString() with equals and requires isShown as
        // well.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
