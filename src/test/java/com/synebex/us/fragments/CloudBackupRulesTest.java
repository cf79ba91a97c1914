/*
 * Robolectric tests cover the guards around cloud backup and restore. Restore fails when no backup
 * exists, and a second backup within 30 s is refused. A log-in from a new device is asked to
 * restore before backing up. A restore is refused when the backup holds a manga its source has
 * since dropped. The tests reuse CloudAccountTest's helpers for log-in, favorites, device id and
 * button-plus-toast waits. setUp resets the app and the Parse user first.
 */
package com.synebex.us.fragments;

import static com.synebex.us.fragments.CloudAccountTest.favorite;
import static com.synebex.us.fragments.CloudAccountTest.logIn;
import static com.synebex.us.fragments.CloudAccountTest.setDevice;
import static com.synebex.us.fragments.CloudAccountTest.tapAndAwait;
import static com.synebex.us.screens.EmailAccountTest.awaitToast;
import static com.synebex.us.screens.EmailAccountTest.openSection;
import static com.synebex.us.screens.EmailAccountTest.shows;
import static com.synebex.us.screens.EmailAccountTest.signUp;
import static com.synebex.us.screens.EmailAccountTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.parse.ParseUser;
import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.screens.MangaRockMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountManager;

/** The rules J19's backup and restore rest on. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupRulesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // The sign-in stand-in keeps its accounts and current user for the whole JVM.
        ParseUser.logOut();
    }

    /** Restore with no backup fails; a second backup within 30 s is refused; a new device restores first. */
    @Test
    public void backupIsThrottledAndANewDeviceIsAskedToRestoreFirst() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        String email = signUp(main, "rules@example.com");
        logIn(main, email);
        // The account was only just signed up, so it has no backup yet and restore reports
        // failure.
        tapAndAwait(main, R.id.btnRestore, R.string.cloud_restore_fail);
        tapAndAwait(main, R.id.btnBackup, R.string.cloud_backup_success);
        // This click comes right after a successful backup, well inside 30 s. The too-close toast,
        // formatted with 30, is read without waiting, so the refusal is raised as part of the
        // click.
        main.findViewById(R.id.btnBackup).performClick();
        assertEquals(main.getString(R.string.cloud_backup_too_close, 30), ShadowToast.getTextOfLatestToast());

        AccountManager.getInstance().logout();
        // Logging in to the same account under a different ANDROID_ID counts as a new device.
        setDevice("other-device");
        logIn(main, email);
        // Toasts are cleared so that the null check below proves the click raised no toast before
        // the confirm dialog.
        ShadowToast.reset();
        main.findViewById(R.id.btnBackup).performClick();
        TestSupport.waitFor(shows(main, R.id.basealert_positive));
        assertNotNull(withText(main.getWindow().getDecorView(), main.getString(R.string.cloud_confirm_restore_first)));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Confirming the restore-first dialog still goes on to the backup, which succeeds.
        main.findViewById(R.id.basealert_positive).performClick();
        awaitToast(main, R.string.cloud_backup_success);
    }

    /**
     * A backed-up favorite that its imported source has since dropped stops the restore, before
     * anything is restored.
     */
    @Test
    public void restoreStopsAtAMangaItsSourceDropped() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        logIn(main, signUp(main, "licensed@example.com"));
        favorite(main, 402, true);
        favorite(main, 405, true);
        tapAndAwait(main, R.id.btnBackup, R.string.cloud_backup_success);
        favorite(main, 402, false);
        favorite(main, 405, false);

        // The server drops manga 405. The All Manga refresh then reloads the catalogue, and the
        // wait ends once the local service has no manga 405 in source 4.
        TestSupport.admin("removeManga?manga=405");
        openSection(main, SideMenuFragment.ALL_MANGA);
        TestSupport.waitFor(shows(main, R.id.gridView));
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        TestSupport.waitFor(() -> AccountManager.getMangaService().getMangaByKey(405, 4) == null);

        openSection(main, SideMenuFragment.CLOUD);
        TestSupport.waitFor(shows(main, R.id.btnRestore));
        // The restore stops with the licensed-manga message. The favorites table stays empty, so
        // even 402, which its source still lists, was not restored.
        tapAndAwait(main, R.id.btnRestore, R.string.cloud_restore_contains_licensed_manga);
        Cursor favorites = AccountManager.getMangaService().queryFavorites(null);
        assertEquals(0, favorites.getCount());
        favorites.close();
    }
}
