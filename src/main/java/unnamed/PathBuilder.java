/*
 * Works out where a downloaded chapter's pages go on disk. chapterDir picks the root, choosing and
 * saving one on first use, and appends the manga and chapter ids; buildPaths pairs each page URL
 * with a numbered file in that directory.
 */
package unnamed;

import com.synebex.us.App;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Paths of downloaded chapters: one directory per chapter under the downloads storage, and page
 * files named by page number, so StorageUtils.listSortedFiles lists them in page order.
 */
public class PathBuilder {

    /**
     * The chapter's directory, under AppSettings.getDownloadsStorage(). When none is chosen yet,
     * the app's external files dir (its internal files dir when there is no external storage) is
     * stored as the downloads storage.
     */
    public static String chapterDir(int mangaId, int chapterId) {
        String root = AppSettings.getDownloadsStorage();
        // Null means no root was ever saved. The first call saves one, so later calls reuse it and
        // every chapter ends up under the same root.
        if (root == null) {
            File dir = App.getAppContext().getExternalFilesDir(null);
            root = (dir != null ? dir : App.getAppContext().getFilesDir()).getAbsolutePath();
            AppSettings.setDownloadsStorage(root);
        }
        return root + File.separator + mangaId + File.separator + chapterId;
    }

    /** The file name of the page at index (0 based): "1.jpg", "2.jpg", ... */
    public static String fileName(int index) {
        return (index + 1) + ".jpg";
    }

    /** The page files of dir, one for each URL and in the same order. */
    public static List<String> buildPaths(List<String> urls, String dir) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            // Only the number of URLs is used and their text never reaches the path, so three URLs
            // give 1.jpg, 2.jpg and 3.jpg under dir.
            paths.add(new File(dir, fileName(i)).getPath());
        }
        return paths;
    }
}
