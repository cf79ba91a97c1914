/*
 * Builds the path a downloaded page file is written to, creating the chapter directory on request,
 * and holds one random source shared by every caller.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.util.Random;

/**
 * Where a downloaded page file goes, and the random source of the download threads.
 */
public class DownloadInfo {
    /**
     * Seeded from the uptime clock, so each process start gets a different sequence.
     */
    public static Random sRandom = new Random(SystemClock.uptimeMillis());

    /**
     * The page's final path: fileName inside storagePath, which is created when create is set.
     */
    public static String buildDestinationPath(Context context, String url, String fileName, String mimeType,
                                              String storagePath, long contentLength, boolean create) throws CodedException {
        File dir = new File(storagePath);
        // The threads of a task may make the directory at the same time, so it is checked after.
        if (create && !dir.mkdirs() && !dir.isDirectory()) {
            // With create false the directory is not checked, so the returned path may point into
            // a directory that does not exist yet.
            throw new StorageException(492, "Unable to create downloads directory " + storagePath);
        }
        return new File(dir, fileName).getPath();
    }
}
