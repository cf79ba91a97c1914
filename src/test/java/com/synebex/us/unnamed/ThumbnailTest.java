/*
 * Checks that manga covers load into the thumbnail grid and the info screen, and that
 * ThumbnailCache keeps and refreshes its copies. The first test drives the UI. The second calls
 * ThumbnailCache directly against the server that TestSupport starts, then reads the cache files
 * it leaves. Each cover sits at thumbs/<source>/<manga> under the external cache dir, next to a
 * ".i" file of two longs: last-modified, then expiry. readTimes and writeTimes read and rewrite
 * that file so a copy can be made to look expired. The local waitFor advances the main looper's
 * clock between polls so delayed loads can run.
 */
package com.synebex.us.unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.controls.stickygridview.ThumbnailGridViewItem;
import com.synebex.us.screens.MangaInfoActivity;
import com.synebex.us.screens.MangaRockMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import unnamed.ThumbnailCache;

/** J21: covers come from the image host, are cached under the external cache dir and refreshed by conditional GET. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailTest {
    /**
     * The context for every new ThumbnailCache, and the source of the external cache dir that
     * cover() resolves.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // The cache dir is kept in a static from the first context; each test has its own.
        Field dir = ThumbnailCache.class.getDeclaredField("cacheDir");
        // setAccessible lets the reflective write go through whatever access the field is declared
        // with.
        dir.setAccessible(true);
        // A static field takes a null receiver, and null is the value written.
        dir.set(null, null);
    }

    @Test
    public void coversShowInAllMangaAndOnTheInfoScreen() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        // Covers show in the thumbnail view, which the action bar's switch turns on.
        shadowOf(main).clickMenuItem(R.id.action_switch);
        final GridView grid = (GridView) main.findViewById(R.id.gridView);
        // A one-element array lets the anonymous Callable hand the cell it found back to the
        // assertions after the wait, since it can only capture effectively final locals.
        final ThumbnailGridViewItem[] cell = new ThumbnailGridViewItem[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The cell is looked up again on every poll because the grid may not have laid out
                // any cell yet; the wait ends only once that cell holds a bitmap.
                cell[0] = firstCell(grid);
                return cell[0] != null && bitmapOf(cell[0].getImage()) != null;
            }
        });
        // Only the width is checked here; the colour is checked on the info screen below.
        assertEquals(ThumbnailGridViewItem.IMAGE_WIDTH, bitmapOf(cell[0].getImage()).getWidth());

        int position = grid.getPositionForView(cell[0]);
        // performItemClick needs the cell's adapter position and row id, as a real tap would pass
        // them to the grid's item listener.
        grid.performItemClick(cell[0], position, grid.getItemIdAtPosition(position));
        final MangaInfoActivity info = (MangaInfoActivity) TestSupport.next(main);
        // The manga_id extra tells which manga the first cell showed, so the expected colour and
        // cache file can be derived from it.
        int mangaId = info.getIntent().getIntExtra("manga_id", -1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View thumbnail = info.findViewById(R.id.manga_thumbnail);
                return thumbnail != null && bitmapOf((ImageView) thumbnail) != null;
            }
        });
        // Pixel (2, 2) lies inside the image, and assertColor allows a tolerance for JPEG
        // rounding; version 0 is the cover before any admin change.
        assertColor(coverColor(mangaId, 0), bitmapOf((ImageView) info.findViewById(R.id.manga_thumbnail)).getPixel(2, 2));
        // Showing the cover must also leave a copy in the cache under source 4.
        assertTrue(cover(4, mangaId).exists());
    }

    @Test
    public void expiredCoverIsRefetchedOnlyWhenChangedAndKeptOnAFailure() throws Exception {
        TestSupport.startServer();
        // The reset comes first so this test starts from the server's initial covers and no
        // earlier failPage rule.
        TestSupport.admin("reset");
        ThumbnailCache cache = new ThumbnailCache(app);
        for (int id = 401; id <= 403; id++) {
            assertEquals("https://images.example/t/4/" + id + ".jpg", cache.getThumbnailUrl(4, id));
            waitForExpiry(id, true);
            assertEquals("file://" + cover(4, id).getAbsolutePath(), cache.getThumbnailUrl(4, id));
        }
        // Snapshots taken before the server changes, so the refresh below can be compared byte for
        // byte.
        byte[] unchanged = Files.readAllBytes(cover(4, 402).toPath());
        byte[] failing = Files.readAllBytes(cover(4, 403).toPath());
        // After these calls 401 has a new cover (coverColor version 1) and fetches of 403's image
        // fail; 402 is untouched, so the server can answer it with 304.
        TestSupport.admin("cover?manga=401");
        TestSupport.admin("failPage?url=/t/4/403.jpg");
        // The app starts again after the cached copies have expired.
        cache = new ThumbnailCache(app);
        for (int id = 401; id <= 403; id++) {
            // 3 * 86400000 ms is three days. The file is backdated by that much, and its expiry is
            // set to 0 while its stored last-modified is kept, so the conditional request still
            // has something to send.
            long old = System.currentTimeMillis() - 3 * 86400000L;
            cover(4, id).setLastModified(old);
            writeTimes(id, readTimes(id)[0], 0);
            // The return value is ignored; the lookup is made only to start the refresh of the
            // expired entry.
            cache.getThumbnailUrl(4, id);
        }
        // 401 and 402 must get a new future expiry. The failed fetch for 403 need only leave a
        // nonzero one, which may lie in the past.
        waitForExpiry(401, true);
        waitForExpiry(402, true);
        waitForExpiry(403, false);
        byte[] changed = Files.readAllBytes(cover(4, 401).toPath());
        // The rewritten 401 file must decode to the changed cover's colour, hue 110 rather than
        // 13.
        assertColor(coverColor(401, 1), BitmapFactory.decodeByteArray(changed, 0, changed.length).getPixel(2, 2));
        // 304: the file is not written again.
        assertTrue(cover(4, 402).lastModified() < System.currentTimeMillis() - 86400000L);
        // Equal bytes back up the timestamp check for 402 and show that the failed fetch for 403
        // left the old copy in place.
        assertArrayEquals(unchanged, Files.readAllBytes(cover(4, 402).toPath()));
        assertArrayEquals(failing, Files.readAllBytes(cover(4, 403).toPath()));

        // A server that sends no Expires: a 304 keeps the old file a day from now, not from its write.
        TestSupport.admin("coverExpires?on=0");
        // Expiry back to 0 makes 402 stale again, while its last-modified stays for the
        // conditional request.
        writeTimes(402, readTimes(402)[0], 0);
        new ThumbnailCache(app).getThumbnailUrl(4, 402);
        // The file was backdated three days, so an expiry of a day after its write would already
        // be past; only an expiry counted from now passes this wait.
        waitForExpiry(402, true);
    }

    private File cover(int sourceId, int mangaId) {
        return new File(app.getExternalCacheDir(), "thumbs/" + sourceId + "/" + mangaId);
    }

    /** Waits until the cover's .i file has an expiry: in the future, or (after a failed fetch) any. */
    private void waitForExpiry(final int mangaId, final boolean future) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    long expires = readTimes(mangaId)[1];
                    // With future false any nonzero expiry is enough, since writeTimes marks a
                    // copy expired with 0.
                    return future ? expires > System.currentTimeMillis() : expires != 0;
                } catch (IOException e) {
                    // not written yet, or being written
                    return false;
                }
            }
        });
    }

    /** lastModified and expires, as ThumbnailCache keeps them in the .i file. */
    private long[] readTimes(int mangaId) throws Exception {
        // Two readLong calls in write order. A file that is missing or still short throws an
        // IOException (EOFException when short), which waitForExpiry treats as not written yet.
        try (DataInputStream in = new DataInputStream(new FileInputStream(cover(4, mangaId) + ".i"))) {
            return new long[]{in.readLong(), in.readLong()};
        }
    }

    private void writeTimes(int mangaId, long lastModified, long expires) throws Exception {
        // Overwrites the whole file with the same two longs, in the same order readTimes expects.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(cover(4, mangaId) + ".i"))) {
            out.writeLong(lastModified);
            out.writeLong(expires);
        }
    }

    /** The server stand-in's cover colour for a manga and cover version. */
    private static int coverColor(int mangaId, int version) {
        // Hue worked through: manga 401, version 0 gives 21253 % 360 = 13; version 1 gives 21350 %
        // 360 = 110. Saturation and value are fixed.
        return Color.HSVToColor(new float[]{(mangaId * 53 + version * 97) % 360, 0.5f, 0.8f});
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by less than 12 to absorb JPEG and scaling error; the message
        // shows both colours in hex.
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected),
                Math.abs(Color.red(expected) - Color.red(actual)) < 12
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    private static Bitmap bitmapOf(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Anything other than a BitmapDrawable, including no drawable at all, gives null, which
        // the waits read as not loaded yet.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static ThumbnailGridViewItem firstCell(View view) {
        if (view instanceof ThumbnailGridViewItem) {
            return (ThumbnailGridViewItem) view;
        }
        // A depth-first search in child order. The instanceof test in the loop condition makes a
        // leaf view end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ThumbnailGridViewItem found = firstCell(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Like TestSupport.waitFor, but lets the clock run so delayed loads happen. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1000 passes, each running 50 ms of looper time and then sleeping 20 ms of real
        // time for background threads. That is about 50 s of simulated time before the
        // AssertionError.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
