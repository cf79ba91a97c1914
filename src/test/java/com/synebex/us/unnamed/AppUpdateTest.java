/*
 * Exercises UpdateManager against the test server: the offer shown on the main screen, the
 * download with its progress notification, a failing download, a file from another signer, and the
 * check that offers only newer versions at most once a day. Each test resets the app and clears
 * the static instance2 first. Downloads run off the main thread while notificationsUntilDone steps
 * the main looper and records each new state of notification 1, until a state without a progress
 * bar appears. actAsPackageParser decides what the signature check sees for update.apk in the
 * external cache, so it is set before a download starts.
 */
package com.synebex.us.unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.screens.MangaRockMainActivity;
import com.synebex.us.screens.MangaRockStartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.AppSettings;
import unnamed.UpdateManager;

/** J20: the update the server offers is shown at the main screen's start and downloaded with progress. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // Sets the static instance2 to null by reflection, so nothing a previous test left in it
        // carries over.
        Field field = UpdateManager.class.getDeclaredField("instance2");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void offeredUpdateIsShownAndDownloadedWithProgress() throws Exception {
        TestSupport.firstRun();
        // Waits until the first run's update check has stamped its time.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppSettings.getUpdateLastCheck() > 0;
            }
        });
        // 100,000 bytes, all 7, so the progress maximum and the saved file size can be compared
        // with a known length.
        byte[] apk = new byte[100000];
        Arrays.fill(apk, (byte) 7);
        offerUpdate(2, "Faster pages", apk);
        // The downloaded file will read as this app, signed like the installed one.
        actAsPackageParser(true);
        // A day later the app starts again and asks for an update.
        AppSettings.setUpdateLastCheck(System.currentTimeMillis() - DAY);
        // On this second start, the launcher leads to the main screen.
        final MangaRockMainActivity main = (MangaRockMainActivity) TestSupport.next(
                Robolectric.buildActivity(MangaRockStartActivity.class).setup().get());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.basealert_message) != null;
            }
        });
        // The alert's message is the offer's description.
        assertEquals("Faster pages", ((TextView) main.findViewById(R.id.basealert_message)).getText().toString());

        main.findViewById(R.id.basealert_positive).performClick();
        List<Notification> shown = notificationsUntilDone();
        // More than two states means a first one, at least one progress state and the final one.
        assertTrue(shown.size() > 2);
        Notification progress = shown.get(1);
        // The progress maximum is the file's byte count, 100,000, and some bytes have already been
        // counted.
        assertEquals(apk.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(app.getString(R.string.download_in_progress), text(progress));
        Notification last = lastOf(shown);
        // The final state invites installation and carries an intent for the tap.
        assertEquals(app.getString(R.string.download_completed_touche_to_install), text(last));
        assertNotNull(last.contentIntent);
        // The whole file was written as update.apk.
        assertEquals(apk.length, new File(app.getExternalCacheDir(), "update.apk").length());
    }

    @Test
    public void failedDownloadIsReportedAsFailed() throws Exception {
        TestSupport.startServer();
        TestSupport.admin("reset");
        // A bare Activity is enough as the context for downloadUpdate.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The offer's file is no longer served.
        UpdateManager.getInstance().downloadUpdate(screen, "http://update.example/files/update-2.apk");
        Notification last = lastOf(notificationsUntilDone());
        assertEquals(app.getString(R.string.update_download_failed), text(last));
        // A failed download gives no content intent, so tapping the notification opens nothing.
        assertNull(last.contentIntent);
    }

    @Test
    public void fileOfAnotherSignerIsDeletedAndReportedAsFailed() throws Exception {
        TestSupport.startServer();
        TestSupport.admin("reset");
        // Version 2 is offered, but the downloaded file's signer will differ from the installed
        // one.
        TestSupport.admin("update?version=2&description=New");
        actAsPackageParser(false);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateManager.getInstance().downloadUpdate(screen, "http://update.example/files/update-2.apk");
        assertEquals(app.getString(R.string.update_download_failed), text(lastOf(notificationsUntilDone())));
        // The rejected file is removed, not left behind for installation.
        assertFalse(new File(app.getExternalCacheDir(), "update.apk").exists());
    }

    @Test
    public void onlyANewerVersionIsOfferedAndAtMostOnceADay() throws Exception {
        TestSupport.startServer();
        TestSupport.admin("reset");
        TestSupport.admin("update?version=3&description=New");
        // The offer, 3, is not newer than the last version, 3, so nothing is reported.
        UpdateManager.getInstance().setLastVersion(3);
        assertNull(check());
        // With last version 2 the offer is newer, but a check already ran within the day, so still
        // nothing is reported.
        UpdateManager.getInstance().setLastVersion(2);
        assertNull(check());
        // Moving the last check back a day lets the next check report the offer's URL.
        AppSettings.setUpdateLastCheck(System.currentTimeMillis() - DAY);
        assertEquals("http://update.example/files/update-3.apk", check());
    }

    /** The URL of the update the check reports, or null. */
    private static String check() {
        // url[0] is read right after checkForUpdate returns, so only a listener call made during
        // that call counts; onNoUpdate, or no call at all, leaves null.
        final String[] url = new String[1];
        UpdateManager.getInstance().checkForUpdate(new UpdateManager.UpdateListener() {
            @Override
            public void onUpdateAvailable(int version, String offered, String description) {
                url[0] = offered;
            }

            @Override
            public void onNoUpdate() {
            }
        });
        return url[0];
    }

    private static void offerUpdate(int version, String description, byte[] file) throws Exception {
        // The description is URL-encoded, so "Faster pages" is sent as Faster+pages, and the file
        // is sent as the POST body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.catalog.example/admin/update?version=" + version
                + "&description=" + URLEncoder.encode(description, "UTF-8")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(file);
        }
        // Any status other than 200 means the server did not take the offer.
        assertEquals(200, c.getResponseCode());
    }

    /** Plays the system's package parser: the downloaded file is this app, signed as the installed one. */
    private void actAsPackageParser(boolean sameSigner) {
        PackageManager pm = app.getPackageManager();
        Signature[] installed = {new Signature("0a0b0c")};
        // The installed package is given one signature.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = installed;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        // The archive info registered for update.apk carries either the installed signature array
        // or a different signature, depending on sameSigner.
        archive.signatures = sameSigner ? installed : new Signature[]{new Signature("0d0e0f")};
        shadowOf(pm).setPackageArchiveInfo(new File(app.getExternalCacheDir(), "update.apk").getAbsolutePath(), archive);
    }

    /** Runs the main looper one task at a time, keeping each new state of notification 1, until the download ends. */
    private List<Notification> notificationsUntilDone() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<Notification>();
        // Allows at most 2000 rounds of one task plus a 5 ms sleep, at least 10 s in all, for the
        // background download to progress.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Notification current = shadowOf(nm).getNotification(1);
            // A state counts as new when it is a different Notification object from the last one
            // kept, so repeated posts of the same object are kept once.
            if (current != null && (shown.isEmpty() || shown.get(shown.size() - 1) != current)) {
                shown.add(current);
                // A state whose progress maximum is 0 has no progress bar and is taken as the end;
                // during the first test's download the maximum is 100,000.
                if (current.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 0) {
                    return shown;
                }
            }
            Thread.sleep(5);
        }
        // Reaching the limit fails the test instead of waiting forever.
        throw new AssertionError("the download did not end");
    }

    private static Notification lastOf(List<Notification> shown) {
        // The list is never empty here, because notificationsUntilDone returns only after adding a
        // state.
        return shown.get(shown.size() - 1);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null", so assertEquals reports a mismatch
        // instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
