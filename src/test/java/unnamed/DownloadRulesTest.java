/*
 * Checks three download rules under Robolectric. The status test probes DownloadStatus with codes
 * on both sides of each range edge. The space test fakes the storage statistics with ShadowStatFs
 * before calling checkSpace. The limit test first queues one chapter for each of five mangas, then
 * asks both the account's manga service and the UI whether a sixth may be queued. The UI path runs
 * in this order: MangaInfoActivity for manga 101, its download button, the chapter picker it
 * starts, one chapter ticked, the action button, then a toast.
 */
package unnamed;

import static com.synebex.us.fragments.DownloadScreens.click;
import static com.synebex.us.fragments.DownloadScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.screens.MangaInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Rules the downloads rest on: the status code ranges and the free-download limit. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @Test
    public void statusCodesFallInTheirRanges() {
        // Each check pairs codes inside and outside a range: 200 and 201 count as success, 192
        // does not.
        assertTrue(DownloadStatus.isSuccess(200) && DownloadStatus.isSuccess(201) && !DownloadStatus.isSuccess(192));
        assertTrue(DownloadStatus.isFailed(490) && DownloadStatus.isFailed(500) && !DownloadStatus.isFailed(194));
        assertTrue(DownloadStatus.isFinished(201) && DownloadStatus.isFinished(491) && !DownloadStatus.isFinished(193));
        assertTrue(DownloadStatus.isWaiting(194) && DownloadStatus.isWaiting(196) && !DownloadStatus.isWaiting(193));
        // Stopped covers 190, 193 and 490 but not 491, even though 491 counts as finished.
        assertTrue(DownloadStatus.isStopped(193) && DownloadStatus.isStopped(490) && DownloadStatus.isStopped(190));
        assertFalse(DownloadStatus.isStopped(491) || DownloadStatus.isPaused(1) || DownloadStatus.isReady(491));
    }

    @Test
    public void spaceIsCheckedOnTheStorageOfAChapterFolderNotYetMade() throws Exception {
        String chapter = PathBuilder.chapterDir(401, 4011);
        // Fakes 2000 blocks, 1000 of them free and available, on the downloads root rather than on
        // the chapter folder. At ShadowStatFs's 4096-byte block that is 4,096,000 bytes, above the
        // 1,048,576 bytes asked for.
        ShadowStatFs.registerStats(AppSettings.getDownloadsStorage(), 2000, 1000, 1000);
        // 1 MB pending starts the check, which finds about 4 MB free and so throws nothing.
        DownloadStorage.getInstance(RuntimeEnvironment.getApplication()).checkSpace(0, chapter, 1 << 20);
    }

    @Test
    public void withoutPremiumASixthMangaIsNotQueued() throws Exception {
        TestSupport.firstRun();
        int[] mangas = {401, 402, 403, 404, 405};
        for (int manga : mangas) {
            // Chapter ids are manga * 10 + 1, so manga 401 queues chapter 4011, all under source
            // 4.
            DownloadManager.getInstance().enqueueChapters(4, manga, Arrays.asList(manga * 10 + 1), Arrays.asList("Chapter 1"));
        }
        // After five mangas are queued, one already queued (405) is still allowed and a new one
        // (101) is not.
        assertTrue(AccountManager.getMangaService().isDownloadMangaAllowed(405));
        assertFalse(AccountManager.getMangaService().isDownloadMangaAllowed(101));

        // The sixth manga's chapters screen says so and queues nothing.
        final MangaInfoActivity info = Robolectric.buildActivity(MangaInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MangaInfoActivity.class)
                        .putExtra("manga_id", 101).putExtra("source_id", 1)).setup().get();
        // The test waits until getManga is set before it clicks download.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return info.getManga() != null;
            }
        });
        info.findViewById(R.id.info_download).performClick();
        final Activity picker = TestSupport.next(info);
        TestSupport.waitFor(shown(picker, "Chapter 1: The Forge"));
        click(picker, "Chapter 1: The Forge");
        picker.findViewById(R.id.actionBtn).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(picker.getString(R.string.download_limit_reached), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        // Still the five chapters queued earlier: the picker added none for manga 101.
        assertEquals(5, DaoProvider.getInstance().getDownloadDao().count());
    }
}
