/*
 * Tests the scheduled background tasks in two ways. Two tests run the whole app: they favourite a
 * manga, queue a download, advance the main looper past the tasks' due times, and read the stored
 * tasks back through the scheduled task DAO. The third calls determineErrorStatus and postExecute
 * directly on task objects to check the retry backoff and what follows the last retry. tasks()
 * rebuilds a map keyed by tag from the DAO on every call, so each poll sees the latest rows. setUp
 * also clears the static DownloadScreens.service, which outlives a single test.
 */
package com.zalsavel.mangarock.android.lib.tasks;

import static com.synebex.us.fragments.DownloadScreens.open;
import static com.synebex.us.fragments.DownloadScreens.queue;
import static com.synebex.us.fragments.DownloadScreens.serve;
import static com.synebex.us.fragments.DownloadScreens.settle;
import static com.synebex.us.fragments.DownloadScreens.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.fragments.DownloadScreens;
import com.synebex.us.screens.MangaInfoActivity;
import com.synebex.us.screens.MangaRockMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import unnamed.AccountManager;
import unnamed.DaoProvider;
import unnamed.PathBuilder;
import unnamed.ScheduleController;
import unnamed.WrappedException;

/** J14: BackgroundService runs the due scheduled tasks, reschedules them and retries failures. */
@RunWith(RobolectricTestRunner.class)
// The service and the tasks read the host's clock, which the test advances.
@Config(instrumentedPackages = "com.zalsavel.mangarock.android.lib")
public class BackgroundTasksTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // A static outlives the test that set it, so it is cleared alongside the app reset.
        DownloadScreens.service = null;
    }

    @Test
    public void periodicTasksAreAddedOnceAndDueTasksRunAndAreRescheduled() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        favorite(main, "Midnight Detective");
        queue(main, "Midnight Detective", "Case 1");
        // Adds "Case 5" (URL-encoded) to manga 402, the manga whose chapter 4021 is queued, so the
        // favourites sync has a new chapter to report.
        TestSupport.admin("addChapter?manga=402&title=Case%205");
        // A source change queues a one-time catalogue sync the same way.
        AccountManager.getTaskQueue().saveTask(new SyncMangasTask());
        serve();
        // Four tasks are expected: CleanupTask, CheckParseAccountTask and SyncFavoriteTask, plus
        // the one-time SyncMangasTask saved above.
        TestSupport.waitFor(count(4));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Status 200 is what these tests wait for as a finished download; its six page
                // rows are checked next.
                return task(4021).status == 200;
            }
        });
        assertEquals(6, DaoProvider.getInstance().getDownloadDao().getSegments(task(4021)).size());
        // The shadow clock moves only when the test idles the looper, so every task must be due
        // after this moment.
        final long start = ShadowSystem.currentTimeMillis();
        for (ScheduledTask task : tasks().values()) {
            assertEquals(ScheduledTask.STATUS_READY, task.mStatus);
            assertTrue(task.mTimestamp > start);
        }

        // Advances the looper clock 31 seconds so that the tasks now due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TestSupport.waitFor(notified("Midnight Detective"));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Map<String, ScheduledTask> tasks = tasks();
                for (ScheduledTask task : tasks.values()) {
                    // The wait holds until every task has been pushed at least half an hour past
                    // start and the one-time task is gone, leaving three.
                    if (task.mTimestamp < start + ScheduledTask.HALF_HOUR) {
                        return false;
                    }
                }
                return tasks.size() == 3;
            }
        });
        long now = ShadowSystem.currentTimeMillis();
        Map<String, ScheduledTask> tasks = tasks();
        // Exact equality works because the shadow clock has not moved since the tasks ran. Cleanup
        // and the account check come back in 6 hours, the favourites sync in 1.
        assertEquals(now + 6 * ScheduledTask.ONE_HOUR, tasks.get("CleanupTask").mTimestamp);
        assertEquals(now + 6 * ScheduledTask.ONE_HOUR, tasks.get("CheckParseAccountTask").mTimestamp);
        assertEquals(now + ScheduledTask.ONE_HOUR, tasks.get("SyncFavoriteTask").mTimestamp);
        for (ScheduledTask task : tasks.values()) {
            assertEquals(ScheduledTask.STATUS_READY, task.mStatus);
            assertEquals(0, task.mNumRetries);
        }
        // The cleanup dropped the finished download's page rows; its files stay.
        assertEquals(0, DaoProvider.getInstance().getDownloadDao().getSegments(task(4021)).size());
        // Six files remain, matching the six page rows that existed before the cleanup.
        assertEquals(6, new File(PathBuilder.chapterDir(402, 4021)).list().length);
    }

    @Test
    public void failingTaskIsRetriedAfterItsBackoff() throws Exception {
        favorite(TestSupport.firstRun(), "Midnight Detective");
        serve();
        TestSupport.waitFor(count(3));
        // The favourites sync's due time, the base for the backoff check below.
        long due = tasks().get("SyncFavoriteTask").mTimestamp;

        // The server is down when the favourites sync is due.
        for (ProcessHandle child : ProcessHandle.current().children().toArray(ProcessHandle[]::new)) {
            // Only child processes whose command line names CatalogServer are stopped. A process
            // that reports no command line is passed over through orElse("").
            if (child.info().commandLine().orElse("").contains("CatalogServer")) {
                child.destroy();
                // Blocks until the process has exited, so the run that follows cannot reach the
                // server.
                child.onExit().get();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tasks().get("SyncFavoriteTask").mStatus == ScheduledTask.STATUS_WAITING_TO_RETRY;
            }
        });
        ScheduledTask failed = tasks().get("SyncFavoriteTask");
        assertEquals(1, failed.mNumRetries);
        // The first retry comes 30 to 60 seconds after the due time: due at T means a new time
        // between T + 30000 and T + 60000 ms.
        assertTrue(failed.mTimestamp >= due + 30000 && failed.mTimestamp <= due + 60000);
        settle();

        TestSupport.startServer();
        TestSupport.admin("addChapter?manga=402&title=Case%205");
        // 61 seconds is past the longest first backoff, so the retry runs against the restarted
        // server and finds Case 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TestSupport.waitFor(notified("Midnight Detective"));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tasks().get("SyncFavoriteTask").mStatus == ScheduledTask.STATUS_READY;
            }
        });
        // After a successful retry the task goes back to its hourly period, counted from now.
        assertEquals(ShadowSystem.currentTimeMillis() + ScheduledTask.ONE_HOUR, tasks().get("SyncFavoriteTask").mTimestamp);
    }

    @Test
    public void retriesBackOffThenTheTaskWaitsForItsNextRun() {
        long now = ShadowSystem.currentTimeMillis();
        ScheduledTask sync = new SyncFavoriteTask();
        ScheduledTask once = new SyncMangasTask();
        // Both task kinds fail twice with the same now. Only the repeating task's delay is
        // measured, from its previous scheduled time.
        for (int retry = 1; retry <= 2; retry++) {
            long before = sync.mTimestamp;
            for (ScheduledTask task : new ScheduledTask[]{sync, once}) {
                task.determineErrorStatus(new IOException("down"));
                task.postExecute(now);
                assertEquals(ScheduledTask.STATUS_WAITING_TO_RETRY, task.mStatus);
                assertEquals(retry, task.mNumRetries);
            }
            long delay = sync.mTimestamp - before;
            // The bounds double with each retry: 30–60 s for retry 1, and 60–120 s for retry 2
            // (30000 << 1 = 60000).
            assertTrue(delay >= 30000L << (retry - 1) && delay <= 60000L << (retry - 1));
        }
        // Out of retries, a repeating task waits for its next period and a one-time task ends.
        sync.determineErrorStatus(new IOException("down"));
        // A third failure: the repeating task goes back to ready at now plus its one-hour period.
        sync.postExecute(now);
        assertEquals(ScheduledTask.STATUS_READY, sync.mStatus);
        assertEquals(now + ScheduledTask.ONE_HOUR, sync.mTimestamp);
        once.determineErrorStatus(new IOException("down"));
        once.postExecute(now);
        // The one-time task is completed and is not ready even a day later.
        assertTrue(once.isCompleted() && !once.isReadyToStart(now + ScheduledTask.ONE_DAY));
        // No connection: the task waits for one, whatever its retries.
        sync.determineErrorStatus(new WrappedException("offline", new IOException("down")));
        assertEquals(ScheduledTask.STATUS_WAITING_FOR_NETWORK, sync.mStatus);
    }

    /** Adds the manga to the favorites with its info screen's button. */
    private static void favorite(MangaRockMainActivity main, String manga) throws Exception {
        final MangaInfoActivity info = (MangaInfoActivity) open(main, manga);
        final TextView button = (TextView) info.findViewById(R.id.info_favorite);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The click waits for the manga to load, so the button acts on a loaded manga.
                return info.getManga() != null;
            }
        });
        button.performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The label turns to the remove-favourite text once the click has taken effect.
                return info.getString(R.string.manga_info_remove_favorite).contentEquals(button.getText());
            }
        });
        // Finishing the info screen brings the main activity back to the front for the helpers
        // that follow.
        info.finish();
    }

    /** The stored tasks by tag. */
    private static Map<String, ScheduledTask> tasks() {
        Map<String, ScheduledTask> tasks = new HashMap<>();
        // The cast to ScheduleController reaches loadTasks. A later task with the same tag
        // replaces an earlier one in the map.
        for (ScheduledTask task : ((ScheduleController) DaoProvider.getInstance().getScheduledTaskDao()).loadTasks()) {
            tasks.put(task.mTaskTag, task);
        }
        return tasks;
    }

    private static Callable<Boolean> count(final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return tasks().size() == count;
            }
        };
    }

    private static Callable<Boolean> notified(final String manga) {
        return new Callable<Boolean>() {
            public Boolean call() {
                NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                for (Notification n : shadowOf(nm).getAllNotifications()) {
                    // Looks for a posted notification whose title is "New chapters of " followed
                    // by the manga's name.
                    if (("New chapters of " + manga).contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
}
