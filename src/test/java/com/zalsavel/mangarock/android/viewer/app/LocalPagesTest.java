/*
 * Opens the reader on pages stored as local files and checks that each page shows its file, in
 * order. The first test takes the intent built by the test launcher and swaps its "photo_files"
 * for JPEGs written here. The second saves a finished DownloadTask and its MangaDownloadInfo row
 * by hand, writes page files where PathBuilder places that chapter, and goes through the Downloads
 * screen to the reader. writeJpegs is shared with ReaderOptionsTest, and assertShows depends on
 * the LEGACY graphics mode set on the class.
 */
package com.zalsavel.mangarock.android.viewer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.screens.MangaInfoTest;
import com.synebex.us.screens.MangaRockMainActivity;
import com.zalsavel.mangarock.android.lib.model.MangaDownloadInfo;
import com.zalsavel.mangarock.android.lib.viewer.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.DaoProvider;
import unnamed.DownloadDao;
import unnamed.DownloadTask;
import unnamed.PathBuilder;

/**
 * The reader (J9) on local files: the test launcher's "photo_files", and a downloaded chapter,
 * which it reads from its files rather than from the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LocalPagesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void theTestLauncherOpensTheReaderOnLocalFiles() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.launch_btn).performClick();
        // The launcher's button must start PhotoViewer with a nonempty file list.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PhotoViewer.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringArrayExtra("photo_files").length > 0);

        // The launcher names files of a device; the host puts its own in their place.
        String[] files = writeJpegs(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos"), 3);
        intent.putExtra("photo_files", files);
        ViewPager pager = ReaderTest.pagerOf(Robolectric.buildActivity(PhotoViewer.class, intent).setup().get());
        // Three file pages plus one more page.
        assertEquals(3 + 1, pager.getAdapter().getCount());
        assertShows(pager, files);
    }

    @Test
    public void aDownloadedChapterIsReadFromItsFiles() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        MangaInfoTest.openInfo(main, "Harbor Lights").finish();
        DownloadDao dao = DaoProvider.getInstance().getDownloadDao();
        DownloadTask task = new DownloadTask();
        task.sourceId = 4;
        task.mangaId = 401;
        task.chapterId = 4012;
        task.chapterTitle = "Chapter 2: Fog";
        // The storage path comes from PathBuilder, so the files written there are where the reader
        // looks for this chapter.
        task.storagePath = PathBuilder.chapterDir(401, 4012);
        // 200 is the status the task tests wait for as a finished download.
        task.status = 200;
        task.persisted = true;
        dao.saveTask(task);
        MangaDownloadInfo manga = new MangaDownloadInfo();
        manga.mangaId = 401;
        manga.mangaName = "Harbor Lights";
        manga.totalChapters = 3;
        // The info row gives the Downloads list the manga's name.
        dao.insertInfo(manga);
        String[] files = writeJpegs(new File(task.storagePath), 4);

        // Downloads opens the info screen on the downloaded chapters only.
        MangaInfoTest.tapText(main.findViewById(R.id.side_menu), main.getString(R.string.sidemenu_section_My_Manga__Downloads));
        Activity info = MangaInfoTest.tapAndOpen(main, "Harbor Lights");
        MangaInfoTest.waitForText(info, "Chapter 2: Fog");
        // Only the downloaded chapter is listed, though the info row says the manga has three.
        assertEquals(1, ((ListView) info.findViewById(R.id.listView)).getCount());
        ViewPager pager = ReaderTest.pagerOf(MangaInfoTest.tapAndOpen(info, "Chapter 2: Fog"));
        // Four file pages plus two more, one more than the launcher's reader adds.
        assertEquals(4 + 2, pager.getAdapter().getCount());
        assertShows(pager, files);
    }

    /** The pages show the files in order (legacy graphics name a decoded file's bitmap after it). */
    private static void assertShows(ViewPager pager, String[] files) throws Exception {
        for (String file : files) {
            // Each file is checked, then the pager swipes on; the last swipe lands on an extra
            // page, which is not checked.
            assertEquals("Bitmap for file:" + file, shadowOf(ReaderTest.shown(pager)).getDescription());
            ReaderTest.swipe(pager);
        }
    }

    /** Writes count small JPEGs of different colours, named as downloaded pages are. */
    static String[] writeJpegs(File dir, int count) throws Exception {
        dir.mkdirs();
        String[] paths = new String[count];
        for (int i = 0; i < count; i++) {
            Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
            // Red grows by 0x50 per file over a fixed green and blue: 0xff004080, 0xff504080,
            // 0xffa04080, 0xfff04080 for i = 0 to 3.
            bitmap.eraseColor(0xff004080 | (i * 0x50 << 16));
            // PathBuilder.fileName(i) names the files as downloaded pages are named, so a
            // download's reader finds them.
            paths[i] = new File(dir, PathBuilder.fileName(i)).getPath();
            try (FileOutputStream out = new FileOutputStream(paths[i])) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        return paths;
    }
}
