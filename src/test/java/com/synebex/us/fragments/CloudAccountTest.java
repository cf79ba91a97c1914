/*
 * Robolectric tests drive the cloud account screen through the main activity: e-mail sign-up and
 * log-in, backup and restore of favorites, logout, Facebook and Twitter log-ins, the five-device
 * limit, and the first-run offer's buttons across recreation. setUp resets the app and logs out
 * the Parse user before each test, so no account carries over. Most tests start from
 * TestSupport.firstRun() and reach the account screen through the side menu. The public static
 * helpers logIn, favorite, setDevice and tapAndAwait each drive another activity or a button, then
 * wait for the main activity to show the result. CloudBackupRulesTest imports these helpers.
 */
package com.synebex.us.fragments;

import static com.synebex.us.screens.EmailAccountTest.accountRow;
import static com.synebex.us.screens.EmailAccountTest.awaitFinished;
import static com.synebex.us.screens.EmailAccountTest.awaitToast;
import static com.synebex.us.screens.EmailAccountTest.fill;
import static com.synebex.us.screens.EmailAccountTest.host;
import static com.synebex.us.screens.EmailAccountTest.openEmailLogin;
import static com.synebex.us.screens.EmailAccountTest.openSection;
import static com.synebex.us.screens.EmailAccountTest.shows;
import static com.synebex.us.screens.EmailAccountTest.signUp;
import static com.synebex.us.screens.EmailAccountTest.tap;
import static com.synebex.us.screens.EmailAccountTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.screens.EmailLoginActivity;
import com.synebex.us.screens.MangaInfoActivity;
import com.synebex.us.screens.MangaRockMainActivity;
import com.synebex.us.screens.MangaSourceSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import unnamed.AccountManager;

/**
 * J19's account screen: backup and restore, log out, Facebook and Twitter, and the device limit.
 * Its helpers serve CloudBackupRulesTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

    /**
     * Without the logout, a user left logged in by an earlier test would open the cloud section on
     * the account screen. The tests instead expect the log-in buttons there.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // The sign-in stand-in keeps its accounts and current user for the whole JVM.
        ParseUser.logOut();
    }

    @Test
    public void backUpRemoveAFavoriteRestoreItAndLogOut() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        // The e-mail that signUp returns is the one logIn types, with the same password that fill
        // uses.
        logIn(main, signUp(main, "backup@example.com"));
        main.showMenu();
        // While a user is logged in, the side menu's account row reads the cloud title. After
        // logout it reads the log-in label, as checked at the end of this test.
        assertEquals(main.getString(R.string.actionbar_title_manga_rock_cloud), accountRow(main));
        favorite(main, 401, true);
        favorite(main, 402, true);
        tapAndAwait(main, R.id.btnBackup, R.string.cloud_backup_success);
        // The restore hint is formatted with an empty argument, so only the fixed prefix before
        // the backup time is compared. The check therefore does not depend on the clock.
        assertTrue(text(main, R.id.backupTime).startsWith(main.getString(R.string.cloud_restore_hint, "")));
        // Favorite 401 is removed after the backup, so the restore below has something to bring
        // back.
        favorite(main, 401, false);
        tapAndAwait(main, R.id.btnRestore, R.string.cloud_restore_success);

        openSection(main, SideMenuFragment.FAVORITES);
        // The grid fills asynchronously, so one title is awaited before the second is checked at
        // once.
        TestSupport.waitFor(shows(main, R.id.gridView));
        TestSupport.waitFor(showsText(main, "Harbor Lights"));
        assertNotNull(withText(main.getWindow().getDecorView(), "Midnight Detective"));

        openSection(main, SideMenuFragment.CLOUD);
        TestSupport.waitFor(shows(main, R.id.btnBackup));
        // Logout goes through a confirmation dialog; its positive button performs it.
        shadowOf(main).clickMenuItem(R.id.action_logout);
        TestSupport.waitFor(shows(main, R.id.basealert_positive));
        main.findViewById(R.id.basealert_positive).performClick();
        // After logout the cloud section falls back to the e-mail log-in button, and the Parse
        // user is cleared.
        TestSupport.waitFor(shows(main, R.id.btn_email));
        assertNull(ParseUser.getCurrentUser());
        assertEquals(main.getString(R.string.sidemenu_cloud_log_in), accountRow(main));
    }

    @Test
    public void facebookAndTwitterLogInsReachTheAccountScreen() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        openSection(main, SideMenuFragment.CLOUD);
        TestSupport.waitFor(shows(main, R.id.btn_facebook));
        main.findViewById(R.id.btn_facebook).performClick();
        TestSupport.waitFor(showsText(main, "Facebook User"));
        // A first log-in from a device shows 1 linked device out of a limit of 5.
        assertEquals(main.getString(R.string.cloud_linked_devices, 1, 5), text(main, R.id.linkDevice));

        // Logging out through AccountManager skips the UI dialog. The cloud section is therefore
        // reopened so that the log-in buttons show again.
        AccountManager.getInstance().logout();
        openSection(main, SideMenuFragment.CLOUD);
        TestSupport.waitFor(shows(main, R.id.btn_twitter));
        main.findViewById(R.id.btn_twitter).performClick();
        TestSupport.waitFor(showsText(main, "twitter-user"));
        // The user-id label wraps the current Parse user's object id in a fixed "(User ID: ...)"
        // text.
        assertEquals("(User ID: " + ParseUser.getCurrentUser().getObjectId() + ")", text(main, R.id.parseId));
        assertEquals(main.getString(R.string.cloud_linked_devices, 1, 5), text(main, R.id.linkDevice));
        // The latest dialog opened during log-in must be closed by the time the account screen
        // shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The avatar that Twitter's lookup names (96 px square) replaces the placeholder; the
        // image loader hands results on in timed batches.
        TestSupport.waitFor(() -> {
            // idleFor advances the main looper's clock by 300 ms on each poll, so the loader's
            // timed batches run. A plain idle would run only tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Drawable avatar = ((ImageView) main.findViewById(R.id.avatar)).getDrawable();
            // Only a bitmap 96 px wide counts as the loaded avatar. Any other drawable keeps the
            // wait going.
            return avatar instanceof BitmapDrawable && ((BitmapDrawable) avatar).getBitmap().getWidth() == 96;
        });
    }

    /** Five devices hold the account: a sixth gets the conflict dialog, and Unlink logs it in. */
    @Test
    public void aSixthDeviceUnlinksTheOthersToLogIn() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        String email = signUp(main, "shared@example.com");
        // Each new ANDROID_ID adds a link, and logging out does not remove it, so the count climbs
        // from 1 of 5 to 5 of 5.
        for (int device = 1; device <= 5; device++) {
            setDevice("device-" + device);
            logIn(main, email);
            assertEquals(main.getString(R.string.cloud_linked_devices, device, 5), text(main, R.id.linkDevice));
            AccountManager.getInstance().logout();
        }
        // A sixth device is over the limit of 5, so its log-in raises the unlink alert instead of
        // finishing.
        setDevice("device-6");
        EmailLoginActivity login = openEmailLogin(main);
        fill(login, email, "secret1");
        tap(login, R.string.common_Log_in);
        TestSupport.waitFor(shows(login, R.id.basealert_negative));
        assertNotNull(withText(login.getWindow().getDecorView(), login.getString(R.string.cloud_unlink_alert)));
        // The negative button cancels: no user is set and the login screen stays open.
        login.findViewById(R.id.basealert_negative).performClick();
        assertNull(ParseUser.getCurrentUser());
        assertFalse(login.isFinishing());

        // On a second try the alert shows again. Its positive button unlinks the other five
        // devices and completes the log-in, so the count is back to 1 of 5.
        tap(login, R.string.common_Log_in);
        TestSupport.waitFor(shows(login, R.id.basealert_positive));
        login.findViewById(R.id.basealert_positive).performClick();
        awaitFinished(login);
        // The login activity finishes on its own, so the main activity's onResume is called by
        // hand to refresh the account screen, as logIn does.
        host().callActivityOnResume(main);
        TestSupport.waitFor(shows(main, R.id.linkDevice));
        assertEquals(main.getString(R.string.cloud_linked_devices, 1, 5), text(main, R.id.linkDevice));

        // The account screen's device link unlinks the others too, then logs out.
        main.findViewById(R.id.linkDevice).performClick();
        TestSupport.waitFor(shows(main, R.id.basealert_positive));
        main.findViewById(R.id.basealert_positive).performClick();
        TestSupport.waitFor(shows(main, R.id.btn_email));
        assertNull(ParseUser.getCurrentUser());
        // device-1 was unlinked, so its log-in adds a link again. device-6 stayed linked through
        // its logout, which makes the count 2 of 5.
        setDevice("device-1");
        logIn(main, email);
        assertEquals(main.getString(R.string.cloud_linked_devices, 2, 5), text(main, R.id.linkDevice));
    }

    /** The first run's cloud offer keeps Skip, and its account screen Start, when the screen is made anew. */
    @Test
    public void theFirstRunOfferKeepsItsButtonsWhenTheScreenIsMadeAnew() throws Exception {
        // The source settings activity is built directly in select mode rather than through
        // firstRun, against a server reset by the admin call.
        TestSupport.startServer();
        TestSupport.admin("reset");
        ActivityController<MangaSourceSettingsActivity> sources = Robolectric.buildActivity(MangaSourceSettingsActivity.class,
                new Intent().putExtra("mode", MangaSourceSettingsActivity.MODE_SELECT)).setup();
        // Back is pressed only after the source list has loaded more than one row. It then leads
        // to the cloud offer with its Skip button.
        TestSupport.waitFor(() -> ((ListView) sources.get().findViewById(R.id.list_view)).getCount() > 1);
        sources.get().onBackPressed();
        TestSupport.waitFor(shows(sources.get(), R.id.skip));
        // recreate() makes the activity anew, as a configuration change does. Skip must still be
        // shown afterwards.
        TestSupport.waitFor(shows(sources.recreate().get(), R.id.skip));
        // Logging in with Facebook turns the offer into the account screen with Start, which must
        // also survive recreation.
        sources.get().findViewById(R.id.btn_facebook).performClick();
        TestSupport.waitFor(shows(sources.get(), R.id.btnStart));
        TestSupport.waitFor(shows(sources.recreate().get(), R.id.btnStart));
    }

    /** Logs in by e-mail from the side menu and waits for the account screen. */
    public static void logIn(MangaRockMainActivity main, String email) throws Exception {
        EmailLoginActivity login = openEmailLogin(main);
        fill(login, email, "secret1");
        tap(login, R.string.common_Log_in);
        awaitFinished(login);
        // Robolectric does not resume the main activity when the login activity finishes, so
        // onResume is called by hand. The linkDevice view appearing marks the account screen as
        // loaded.
        host().callActivityOnResume(main);
        TestSupport.waitFor(shows(main, R.id.linkDevice));
    }

    /** Adds or removes a favorite on the manga's info screen, as the lists open it. */
    public static void favorite(MangaRockMainActivity main, int mangaId, boolean add) throws Exception {
        // Every favorite here uses source 4. The info screen reads the manga and source from these
        // two extras.
        Intent intent = new Intent(main, MangaInfoActivity.class).putExtra("manga_id", mangaId).putExtra("source_id", 4);
        MangaInfoActivity info = Robolectric.buildActivity(MangaInfoActivity.class, intent).setup().get();
        Button button = (Button) info.findViewById(R.id.info_favorite);
        // The test first waits for the label of the intended action, so the call stalls if the
        // manga is already in the wanted state. Any later change of label marks the toggle done.
        String before = info.getString(add ? R.string.manga_info_add_favorite : R.string.manga_info_remove_favorite);
        TestSupport.waitFor(() -> before.equals(button.getText().toString()));
        button.performClick();
        TestSupport.waitFor(() -> !before.equals(button.getText().toString()));
    }

    /**
     * The tests treat ANDROID_ID as the device identity: changing it makes the next log-in count
     * as a new linked device.
     */
    public static void setDevice(String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    public static void tapAndAwait(Activity activity, int buttonId, int toastRes) throws Exception {
        // Earlier toasts are cleared so that awaitToast can only match one raised by this click.
        ShadowToast.reset();
        activity.findViewById(buttonId).performClick();
        awaitToast(activity, toastRes);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Callable<Boolean> showsText(Activity activity, String text) {
        return () -> withText(activity.getWindow().getDecorView(), text) != null;
    }
}
