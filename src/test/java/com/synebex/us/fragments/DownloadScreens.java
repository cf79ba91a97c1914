/*
 * Helpers that drive the download screens and BackgroundService from Robolectric tests. queue()
 * opens a manga's info screen from the main screen, presses its download button, ticks chapters in
 * the picker and confirms. serve() then hands the started-service intents to BackgroundService and
 * runs its worker looper through settle(). The static service controller is shared by every call
 * in a test, and task() reads back what the download queue holds for a chapter. The find/click
 * helpers locate a text view by its exact text and click the list row that holds it.
 */
package com.synebex.us.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.screens.MangaInfoActivity;
import com.synebex.us.screens.MangaRockMainActivity;
import com.zalsavel.mangarock.android.lib.downloads.BackgroundService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.Callable;

import unnamed.DownloadTask;
import unnamed.OrmliteMangaCacheService;

/**
 * What the download and background task tests do as the user and as the host: pick chapters on
 * the screens, deliver BackgroundService's started intents, find and click rows.
 */
public final class DownloadScreens {
    /** The running service; a test class with more than one test sets it to null in @Before. */
    public static ServiceController<BackgroundService> service;

    private DownloadScreens() {
    }

    /** Picks the manga's chapters in the screen its info screen's download button opens. */
    public static void queue(MangaRockMainActivity main, String manga, String... chapters) throws Exception {
        // open() taps the manga's row and returns the screen started from main; the download
        // button is pressed only after that screen holds its manga.
        final MangaInfoActivity info = (MangaInfoActivity) open(main, manga);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return info.getManga() != null;
            }
        });
        info.findViewById(R.id.info_download).performClick();
        final Activity picker = TestSupport.next(info);
        // At least one chapter must be given: with none, the index -1 throws before anything is
        // clicked.
        TestSupport.waitFor(shown(picker, chapters[chapters.length - 1]));
        // Each named chapter row is clicked once, in the order given, before the action button
        // confirms the choice.
        for (String chapter : chapters) {
            click(picker, chapter);
        }
        picker.findViewById(R.id.actionBtn).performClick();
        TestSupport.waitFor(finished(picker));
        // Closing the info screen leaves main as the screen later helpers start from.
        info.finish();
    }

    public static DownloadTask task(int chapterId) {
        // Reads the queued tasks of this one chapter and returns the first; get(0) throws if the
        // chapter was never queued.
        return OrmliteMangaCacheService.getInstance(RuntimeEnvironment.getApplication()).getTasksOfChapters(Arrays.asList(chapterId)).get(0);
    }

    /**
     * Delivers, as the system would, the intents the app started BackgroundService with, and
     * waits until its worker thread has done what is due now.
     */
    public static void serve() {
        // Each call removes one intent from the shadow's queue, so the loop ends once every intent
        // started so far has been delivered.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // The controller is built and created only once, from the first intent; later intents,
            // and later serve() calls, reuse that same service instance.
            if (service == null) {
                service = Robolectric.buildService(BackgroundService.class, intent).create();
            }
            // Every intent is delivered with flags 0 and start id 0.
            service.withIntent(intent).startCommand(0, 0);
        }
        settle();
    }

    /** Waits until the service's worker thread has run what is due; later work waits for the clock. */
    public static void settle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers are chosen by thread name, so the main looper is left alone, and nothing
            // runs if the service has not made its worker thread yet.
            if ("BackgroundService".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    public static Activity open(Activity from, String text) throws Exception {
        // Waits until the text is on screen before clicking, then returns whatever screen the
        // click started.
        TestSupport.waitFor(shown(from, text));
        click(from.getWindow().getDecorView(), text);
        return TestSupport.next(from);
    }

    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Clicks the list row that holds a text view showing the text. */
    public static void click(View root, String text) {
        // The text must be present under a list row: when find returns null, the walk up the
        // parents fails with a NullPointerException.
        View item = find(root, text);
        while (!(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) item.getParent();
        // The position is derived from the row view and the id from the adapter, so the item
        // listener gets the same arguments a real tap would give it.
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
    }

    public static Callable<Boolean> shown(final Activity activity, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                View view = find(activity, text);
                // isShown also needs every ancestor to be visible, so a row in a hidden panel
                // still counts as not shown.
                return view != null && view.isShown();
            }
        };
    }

    public static Callable<Boolean> finished(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    public static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    public static View find(View view, String text) {
        // contentEquals compares the exact characters, so styled text matches but a substring does
        // not; the search is depth first, and the first match in child order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
