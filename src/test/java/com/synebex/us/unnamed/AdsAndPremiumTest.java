/*
 * Checks the app's ad and premium behaviour end to end: the reader's ad page, the wrapper around a
 * Facebook native ad, and that neither a stored flag nor an altered token turns premium on. The
 * reader and favorite tests reach a manga through openFirstManga, which clicks the first grid item
 * on All Manga and waits for its info screen. Private fields of the ad page are read by reflection
 * through field. Each test starts from resetApp, and the AppSettings values a test sets carry into
 * the code it drives.
 */
package com.synebex.us.unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.fragments.SideMenuFragment;
import com.synebex.us.screens.MangaInfoActivity;
import com.synebex.us.screens.MangaRockMainActivity;
import com.zalsavel.mangarock.android.lib.downloads.BackgroundService;
import com.zalsavel.mangarock.android.lib.tasks.SyncFavoriteTask;
import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import unnamed.AppSettings;
import unnamed.CryptoUtils;
import unnamed.FacebookNativeAd;
import unnamed.MangaGridItem;
import unnamed.PhotoViewerAdPage;
import unnamed.PhotoViewerNativeAd;
import unnamed.WrappedNativeAd;

/** J22: the reader's ad page shows the in-house ad, and every premium check answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndPremiumTest {
    /**
     * The running test's application, used for strings, preferences and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void readerAdPageShowsTheInHouseAdWhoseTapOpensTheOfferWall() throws Exception {
        final MangaInfoActivity info = openFirstManga();
        // Read starts the viewer; the wait below holds until an activity start is queued on the
        // info screen.
        info.findViewById(R.id.info_read).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(info).peekNextStartedActivity() != null;
            }
        });
        final PhotoViewer viewer = (PhotoViewer) TestSupport.next(info);
        final ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewer_pager);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The pager has no pages until its adapter is set, so the swiping has to wait for
                // it.
                return pager.getAdapter() != null;
            }
        });
        // The user swipes past the chapter's pages.
        while (!(viewer.getPage(0) instanceof PhotoViewerAdPage)) {
            // Each pass moves one page forward, and the loop ends once getPage(0) returns the ad
            // page.
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
        // A one-element array lets the callable, which may only capture final locals, hand back
        // the view it found.
        final View[] shown = new View[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < pager.getChildCount(); i++) {
                    View child = pager.getChildAt(i);
                    // The pager places page n at a left edge of n times its width, so with width
                    // 480 the child for item 5 starts at 2400; this picks the current page out of
                    // the cached neighbours.
                    boolean current = child.getLeft() == pager.getCurrentItem() * pager.getWidth();
                    // A drawable on that page means the ad image has loaded.
                    if (current && ((ImageView) child).getDrawable() != null) {
                        shown[0] = child;
                    }
                }
                return shown[0] != null;
            }
        });
        PhotoViewerAdPage page = (PhotoViewerAdPage) viewer.getPage(0);
        // The page holds the in-house PhotoViewerNativeAd, and its view shows the in-house title
        // string.
        assertTrue(field(page, "nativeAd") instanceof PhotoViewerNativeAd);
        assertEquals(app.getString(R.string.photoviewer_native_ad_title),
                ((TextView) ((View) field(page, "adView")).findViewById(R.id.native_ad_title)).getText().toString());

        // With a network, a tap on the ad image reports offers as unavailable and sets the next
        // points to FREE_DOWNLOAD_MANGAS.
        shown[0].performClick();
        assertEquals("Offers are not available", ShadowToast.getTextOfLatestToast());
        assertEquals(AppSettings.FREE_DOWNLOAD_MANGAS, AppSettings.getNextTapjoyPoints());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline, so the same tap shows the learn-more dialog
        // instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        shown[0].performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.tapjoy_learn_more), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aFacebookAdWithoutAnAdChoicesIconIsWrappedWithoutOne() throws Exception {
        // Only the cover and the icon are overridden; the AdChoices parts stay as NativeAd leaves
        // them.
        NativeAd ad = new NativeAd(app, "placement") {
            @Override
            public Image getAdCoverImage() {
                return new Image("https://images.example/p/4011/1.jpg");
            }

            @Override
            public Image getAdIcon() {
                return new Image("https://images.example/p/4011/2.jpg");
            }
        };
        // FacebookNativeAd adapts the library ad and WrappedNativeAd wraps that; both AdChoices
        // getters must return null rather than fail.
        WrappedNativeAd wrapped = new WrappedNativeAd(new FacebookNativeAd(ad));
        assertNull(wrapped.getAdChoicesImage());
        assertNull(wrapped.getAdChoicesText());
    }

    @Test
    public void premiumOnlyOptionStaysLockedWithoutAValidKey() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        assertFalse(AppSettings.isPremiumActive());
        // The stored flag alone, as a test purchase sets it, is not premium.
        AppSettings.setPremiumVersion(true);
        assertFalse(AppSettings.isPremiumActive());
        // Idling the main looper after the side-menu click lets the personalize views appear
        // before they are looked up.
        main.onSideMenuItemClick(SideMenuFragment.PERSONALIZE);
        shadowOf(Looper.getMainLooper()).idle();
        // The new-chapter auto-download box stays disabled while the plain auto-download box is
        // enabled, so the lock does not come from the whole screen being off.
        assertFalse(main.findViewById(R.id.check_auto_down_new_chapter).isEnabled());
        assertTrue(main.findViewById(R.id.check_auto_down).isEnabled());
    }

    @Test
    public void favoritesDoNotAutoDownloadNewChaptersWithoutPremium() throws Exception {
        final MangaInfoActivity info = openFirstManga();
        info.findViewById(R.id.info_favorite).performClick();
        // Waits until the button offers removal, which shows the manga is now a favorite.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) info.findViewById(R.id.info_favorite)).getText().toString()
                        .equals(app.getString(R.string.manga_info_remove_favorite));
            }
        });
        // Both settings are on, so only the premium check can stop the download.
        AppSettings.setFavoriteAutoDownloadNewChapter(true);
        AppSettings.setPremiumVersion(true);
        // The server adds a chapter to this manga for the sync to find.
        TestSupport.admin("addChapter?manga=" + info.getManga().getId());
        // Earlier service starts are cleared, so the loop below sees only what the sync starts.
        shadowOf(app).clearStartedServices();
        // The hourly task runs on the scheduler's thread.
        Executors.newSingleThreadExecutor().submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // get blocks until the task finishes and rethrows its failure wrapped, so the
                // assertions run only after the task is done.
                new SyncFavoriteTask().execute();
                return null;
            }
        }).get();
        // The new chapter is counted as one latest favorite, which shows the sync did run.
        assertEquals(1, AppSettings.getNumberOfLatestFavorites());
        // Drains every service the sync started; none may carry the update-tasks action.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(BackgroundService.ACTION_DOWNLOAD_SERVICE_UPDATE_TASKS.equals(started.getAction()));
        }
    }

    @Test
    public void storedTokenOfTheOtherSchemeOrTamperedIsNotPremium() throws Exception {
        AppSettings.setPremiumVersion(true);
        // The stored flag together with fresh keys made with false is still not premium.
        CryptoUtils.generateAndStoreKeys(false);
        assertFalse(AppSettings.isPremiumActive());
        // Reads the stored token back from the default preferences.
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("xxx", "");
        // Flips the token's first character between '0' and '1' and saves the result again; the
        // altered token must not activate premium either.
        CryptoUtils.saveEncryptedData((token.charAt(0) == '0' ? '1' : '0') + token.substring(1));
        assertFalse(AppSettings.isPremiumActive());
    }

    /** The first run, then a tap on the first manga of All Manga; returns its info screen once loaded. */
    private static MangaInfoActivity openFirstManga() throws Exception {
        // Runs the first-run path, then waits until All Manga's grid contains a MangaGridItem.
        MangaRockMainActivity main = TestSupport.firstRun();
        final GridView grid = (GridView) main.findViewById(R.id.gridView);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return firstItem(grid) != null;
            }
        });
        View item = firstItem(grid);
        int position = grid.getPositionForView(item);
        // performItemClick with the view's position and id calls the grid's item listener as a tap
        // would.
        grid.performItemClick(item, position, grid.getItemIdAtPosition(position));
        final MangaInfoActivity info = (MangaInfoActivity) TestSupport.next(main);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Returning only once getManga is non-null lets callers use the manga at once.
                return info.getManga() != null;
            }
        });
        return info;
    }

    /**
     * Depth-first search in child order that returns the first MangaGridItem under the view, or
     * null if there is none.
     */
    private static View firstItem(View view) {
        if (view instanceof MangaGridItem) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = firstItem(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException; setAccessible lets a private field be read.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
