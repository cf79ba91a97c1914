/*
 * Finds where downloads go, checks free space before data is written, and lists the storage
 * volumes the app can write to. One shared instance holds the app cache dir, the system download
 * cache dir and a pending-byte counter. checkSpace adds each request to that counter; at 1 MiB it
 * calls verifySpace, which maps the destination and path to a directory for checkFreeSpace to
 * test. The static getStorageDirs merges candidate paths from several sources, then keeps each
 * path where a probe file can be written and whose total size differs from every volume already
 * kept.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.synebex.us.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadStorage {

    /**
     * Built by the first getInstance call and then reused, so the context passed to later calls is
     * ignored.
     */
    private static DownloadStorage instance = null;
    /**
     * Logger shared by the instance methods and the static volume-scanning methods.
     */
    static Logger log = CrashlyticsLogger.getInstance();

    /**
     * Both directories are fixed when the instance is built: this one from
     * Environment.getDownloadCacheDirectory and cacheDir from the context's getCacheDir.
     */
    @Deprecated
    private final File downloadCacheDir;
    @Deprecated
    private final File cacheDir;

    /**
     * Running total of the lengths passed to checkSpace since the last verifySpace. It is changed
     * only through the synchronized addPendingBytes and resetPendingBytes.
     */
    private int pendingBytes = 0;
    
    /**
     * Used by getDestinationFile to reach the app's external files dir when the downloads storage
     * directory cannot be created.
     */
    private final Context context;

    private DownloadStorage(Context context) {
        this.context = context;
        cacheDir = context.getCacheDir();
        downloadCacheDir = Environment.getDownloadCacheDirectory();
    }

    /**
     * Returns the singleton instance
     */
    public static synchronized DownloadStorage getInstance(Context context) {

        // Example: getInstance(a) followed by getInstance(b) returns the same object, still
        // holding a's directories.
        if (instance == null)
            instance = new DownloadStorage(context);

        return instance;

    }

    /**
     * Adds the given length to the pending byte count and, once at least
     * 1 MB is pending, verifies that the storage device has enough free
     * space for the requested data.
     *
     * @throws StorageException when the external media is not mounted or
     *         the available space on the storage device is insufficient.
     */
    void checkSpace(int destination, String path, long length) throws StorageException {

        // Example: ten calls of 100 KiB bring the total to 1,024,000, still below 1,048,576, so no
        // check runs. The eleventh call brings it to 1,126,400 and triggers verifySpace with only
        // that call's length.
        if (this.addPendingBytes(length) >= 1024 * 1024) {
            this.verifySpace(destination, path, length);
        }

    }

    /**
     * Package-private. Callers can use it directly to force a check without going through the 1
     * MiB threshold in checkSpace.
     */
    void verifySpace(int destination, String path, long length) throws StorageException {

        // The counter is cleared before any check, so it restarts from zero even when the check
        // below throws.
        this.resetPendingBytes();

        File dir = null;

        if (DownloadUserAgent.logEnabled) {
            log.info("DownloadManager", "in verifySpace, destination: " + destination + ", path: " + path
                    + ", length: " + length);
        }

        // path is rejected when null for every destination, even though only destination 4 reads
        // it.
        if (path == null) {
            throw new IllegalArgumentException("path can't be null");
        }

        // Destination 0 uses the downloads storage from AppSettings and 1 uses cacheDir.
        // Destination 4 picks whichever of the three roots is a prefix of path. Any other value
        // leaves dir null.
        switch (destination) {

            case 0:
                dir = new File(AppSettings.getDownloadsStorage());
                break;
            case 1:
                dir = cacheDir;
                break;
            case 4:
                // The prefixes are tried in this order, so a path that starts with more than one
                // root is checked against the first root it matches.
                if (path.startsWith(AppSettings.getDownloadsStorage())) {
                    dir = new File(AppSettings.getDownloadsStorage());
                } else if (path.startsWith(cacheDir.getPath())) {
                    dir = cacheDir;
                } else if (path.startsWith(downloadCacheDir.getPath())) {
                    dir = downloadCacheDir;
                }
                break;
        }

        // Reached by an unlisted destination such as 5, or by destination 4 with a path under none
        // of the three roots.
        if (dir == null) {
            throw new IllegalStateException("invalid combination of destination: " + destination + ", path: " + path);
        }

        // The space check runs on dir, the storage that holds path, which may not exist yet.
        checkFreeSpace(dir, length, destination);
    }

    /**
     * Synchronized, so concurrent checks run one at a time. The steps go in this order: a
     * zero-length shortcut, the missing-directory test, the low-space threshold, the cacheDir
     * recount, and finally the comparison with length.
     */
    private synchronized void checkFreeSpace(File dir, long length, int destination) throws StorageException {

        // A zero-length request returns before anything is queried, so even missing media does not
        // raise an error.
        if (length == 0)
            return;

        // For destinations 0 and 4, a missing dir is reported as unmounted media.
        if ((destination == 4 || destination == 0) && !dir.exists()) {

            throw new StorageException(199, "external media not mounted");
        }

        long totalAvailable = getFilesystemAvailable(dir);

        // Below 640 bytes, every directory except downloadCacheDir throws code 198.
        // downloadCacheDir only logs a warning and still reaches the final comparison.
        if (totalAvailable < 640L) {

            if (!dir.equals(downloadCacheDir)) {
                throw new StorageException(198, "space in the filesystem rooted at: " + dir
                    + " is below 10% availability. stopping this download.");

            } else {
                log.warn("DownloadManager",
                        "System cache dir ('/cache') is running low on space."
                                + "space available (in bytes): " + totalAvailable);
            }
        }

        // For cacheDir, the filesystem figure is replaced by the value from getDirAvailableSpace,
        // and that value is the one compared with length below.
        if (dir.equals(cacheDir)) {

            totalAvailable = getDirAvailableSpace(cacheDir);

            if (totalAvailable < 640L) {
                log.warn("DownloadManager", "Downloads data dir: " + dir + " is running low on space. "
                        + "space available (in bytes): " + totalAvailable);
            }
        }

        // Example: with 4096 bytes available and a length of 5000, code 198 is thrown; with a
        // length of 4000, the method returns normally.
        if (totalAvailable < length) {

            throw new StorageException(198,
                "not enough free space in the filesystem rooted at: " + dir + " and unable to free any more");
        }
    }

    /**
     * Starts at 64 and subtracts the length of each direct child, without descending into
     * subfolders, so the result can be negative. If listFiles returns null, 64 is returned and
     * nothing is logged.
     */
    private long getDirAvailableSpace(File dir) {

        File[] items = dir.listFiles();

        long totalSize = 64L;

        if (items != null) {

            for (File item : items) {
                totalSize -= item.length();
            }

            if (DownloadUserAgent.logEnabled) {
                log.info("DownloadManager", "available space (in bytes) in downloads data dir: " + totalSize);
            }
        }

        return totalSize;
    }

    private long getFilesystemAvailable(File dir) {

        StatFs stat = new StatFs(dir.getPath());

        // Four blocks are held back from the count. Example: 1000 free blocks of 4096 bytes give
        // 996 × 4096 = 4,079,616 bytes. Fewer than four free blocks give a negative figure, which
        // then falls under the 640-byte threshold.
        long availableBlocks = stat.getAvailableBlocks() - 4L;
        long availableBytes = stat.getBlockSize() * availableBlocks;

        log.info("Storage", "available space (in bytes) in filesystem rooted at: " + dir.getPath()
            + " is: " + availableBytes);

        return availableBytes;
    }

    /**
     * A separator is added only when path does not already end in '/'. Example: "/sdcard/Download"
     * plus "x" gives "/sdcard/Download/x".
     */
    private File joinPath(String path, String suffix) {

        boolean pathEndsWithSlash = path.endsWith("/");
        return new File(path + (pathEndsWithSlash ? "" : File.separator) + suffix);
    }

    /**
     * Returns the base directory for a destination. Destination 0 creates its directories as
     * needed, destinations 1 and 5 return fixed directories without checking them, and any other
     * value, including 4, throws IllegalStateException.
     */
    public File getDestinationFile(String fileName, int destination, String dir, boolean internal)
            throws CodedException {

        File base = null;

        switch (destination) {
            case 0:

                // A null dir makes base the downloads storage root itself.
                if (dir == null) dir = "";

                base = joinPath(AppSettings.getDownloadsStorage(), dir);

                // isDirectory is tested first because mkdirs returns false for a directory that
                // already exists. If base exists as a plain file, both tests fail and the code
                // moves on.
                if (base.isDirectory() || base.mkdirs()) {
                    break;
                }

                // The app's external files dir is tried as a fallback only when internal is true and
                // external storage is available.
                if (!internal || context.getExternalFilesDir(null) == null) {
                    throw new StorageException(492,
                        "Unable to create external downloads directory " + base.getPath());
                }

                // The same subdirectory name is appended under the app's external files dir, and
                // the same existence test decides whether it succeeds.
                base = joinPath(context.getExternalFilesDir(null).getAbsolutePath(), dir);

                if (base.isDirectory() || base.mkdirs()) {
                    break;
                }

                throw new StorageException(492,
                    "Unable to create external downloads directory " + base.getPath());

            case 1:
                base = cacheDir;
                break;
            case 5:
                base = downloadCacheDir;
                break;
            default:
                throw new IllegalStateException("unexpected value for destination: " + destination);
        }

        return base;
    }

    /**
     * Synchronized together with resetPendingBytes so that concurrent checkSpace calls do not lose
     * updates. It returns the new running total.
     */
    private synchronized int addPendingBytes(long pendingBytes) {
        this.pendingBytes += pendingBytes;
        return this.pendingBytes;
    }

    private synchronized void resetPendingBytes() {
        this.pendingBytes = 0;
    }

    /**
     * The result map keeps insertion order: keys are absolute paths and values are labels. Sources
     * that come later can add new paths but never displace a path already present, except
     * vold.fstab, which only relabels.
     */
    public static HashMap<String, String> getStorageDirs() {

        Map<String, String> storageDirPaths = new LinkedHashMap<>();

        try {
            // The app's external files dir goes in first, labelled "Internal". Any exception here,
            // such as getExternalFilesDir returning null, is logged and the scan continues with
            // the mount tables.
            File internalAppStorage = App.getAppContext().getExternalFilesDir(null);
            storageDirPaths.put(internalAppStorage.getAbsolutePath(), "Internal");
            // The primary external storage is added with an empty label only when its total size
            // differs from the volume holding the app dir.
            boolean isSameVolume = isSameVolume(App.getAppContext().getExternalFilesDir(null).getAbsolutePath(), Environment.getExternalStorageDirectory().getAbsolutePath());

            if (!isSameVolume) {
                storageDirPaths.put(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
            }
        } catch(Exception e) {
            log.logException(e);
        }

        // Paths from /proc/mounts are added with empty labels; paths already collected keep their
        // labels.
        Map<String, String> paths = readMountTable(new File("/proc/mounts"), false);

        for(String path : paths.keySet()) {
            if (storageDirPaths.containsKey(path))
                continue;

            storageDirPaths.put(path, "");
        }

        // vold.fstab only replaces the labels of paths already collected; it never adds new paths.
        paths = readMountTable(new File("/system/etc/vold.fstab"), true);

        for(String path : paths.keySet()) {
            if (!storageDirPaths.containsKey(path))
                continue;

            storageDirPaths.put(path, paths.get(path));
        }

        // Paths found by scanning /storage and /mnt are added with their directory name as label,
        // unless they are already present.
        paths = getExternalStorageMounts();

        for(String path : paths.keySet()) {
            if (storageDirPaths.containsKey(path))
                continue;

            storageDirPaths.put(path, paths.get(path));
        }

        HashMap<String, String> resultStorageSet = new LinkedHashMap<>();
        Iterator i = storageDirPaths.keySet().iterator();
        List<StatFs> dirStats = new ArrayList<>();

        StatFs stat;
        while(i.hasNext()) {
            String path2 = (String)i.next();
            File dir1 = new File(path2);
            log.debug2("getStorageSet", "Dir " + path2 + " " + dir1.exists() + " " + dir1.isDirectory());
            if (dir1.exists() && dir1.isDirectory()) {
                // With removeCreatedDirs true, directories created for the probe are removed again.
                File configDir = getAppStorageDir(dir1, true);

                if (configDir != null) {

                    stat = new StatFs(path2);
                    // Volumes are compared only by total size. A later path whose byte count
                    // equals that of a kept volume counts as a duplicate, so insertion order
                    // decides which path survives.
                    StatFs compare = findMatchingStat(stat, dirStats);

                    if (compare != null) {
                        continue;
                    }

                    String label = storageDirPaths.get(path2);
                    if (TextUtils.isEmpty(label)) {

                        // Example: "/storage/sdcard1" becomes "Drive sdcard1". For "/mnt/",
                        // labelPos equals the length, so the label stays empty.
                        int labelPos = path2.lastIndexOf("/") + 1;

                        if (labelPos >= 1 && labelPos < path2.length()) {
                            label = "Drive " + path2.substring(labelPos);
                        }
                    }

                    log.debug2("getStorageSet", "Put" + path2 + " " + dir1.exists() + " " + dir1.isDirectory());

                    resultStorageSet.put(path2, label);
                    dirStats.add(stat);
                }
            }
        }

        return resultStorageSet;
    }

    /**
     * Two paths count as the same volume when their total capacities match, even if they are
     * distinct devices.
     */
    private static boolean isSameVolume(String androidExtPath, String regularExtPath) {
        StatFs stat1 = new StatFs(androidExtPath);
        StatFs stat2 = new StatFs(regularExtPath);

        return isSameStorageSize(stat1, stat2);
    }

    @SuppressLint("NewApi")
    private static boolean isSameStorageSize(StatFs stat1, StatFs stat2) {

        // From API 18 the long getters are used; older releases fall back to the int getters.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (stat1.getBlockCountLong() * stat1.getBlockSizeLong() != stat2.getBlockCountLong() * stat2.getBlockSizeLong()) {
                return false;
            }
        }
        else {
            if (stat1.getBlockCount() * stat1.getBlockSize() != stat2.getBlockCount() * stat2.getBlockSize()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the first kept stat with an equal total size, or null when none matches.
     */
    private static StatFs findMatchingStat(StatFs forFile, List<StatFs> sizes) {
        for(StatFs stat : sizes) {
            if (isSameStorageSize(forFile, stat))
                return stat;
        }

        return null;
    }

    @SuppressLint("NewApi")
    public static Map<String, String> getExternalStorageMounts() {

        Map<String, String> dirs = new HashMap<>();

        File dir = new File("/storage/");

        File[] entries = dir.listFiles();

        if(entries != null) {

            for(File entry : entries) {

                if(entry.isDirectory() && entry.canWrite()) {
                    StatFs stat;
                    long totalBytes;
                    if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        stat = new StatFs(entry.getAbsolutePath());
                        totalBytes = stat.getBlockCountLong() * stat.getBlockSizeLong();
                    } else {
                        stat = new StatFs(entry.getAbsolutePath());
                        totalBytes = (long)stat.getBlockCount() * stat.getBlockSize();
                    }

                    // 500 × 1024 × 1024 = 524,288,000 bytes; smaller entries are skipped.
                    boolean bigEnough = totalBytes >= 500L * 1024L * 1024L;

                    if (bigEnough) {

                        log.debug2("getByListDir", "Dir " + entry.getAbsolutePath() + " " + totalBytes + " " + entry.canWrite());

                        File test = null;
                        try {
                            // Creating and then deleting a probe file checks that the directory
                            // can really be written, beyond what canWrite reports.
                            test = File.createTempFile("mrtest", "test", entry);
                            dirs.put(entry.getAbsolutePath(), entry.getName());
                            test.delete();
                        } catch (IOException e) {
                            // Check folders!
                            String check = entry.getAbsolutePath() + "/Android/data/" + App.getAppContext().getPackageName();
                            // In the fallback, the key is the deeper app data path while the label
                            // remains the entry's name.
                            File appDataDir = new File(check);
                            log.debug2("getByListDir attemp 2", "Dir " + appDataDir.getAbsolutePath() + " " + totalBytes + " " + appDataDir.canWrite());
                            if (appDataDir.exists() && appDataDir.canRead() && appDataDir.canWrite()) {
                                dirs.put(appDataDir.getAbsolutePath(), entry.getName());
                            }
                        }
                    }
                }
            }
        }

        // Same scan for /mnt, except that it always uses the int getters cast to long, whatever
        // the API level.
        dir = new File("/mnt/");
        entries = dir.listFiles();

        if(entries != null) {

            for(File entry : entries) {

                if(entry.isDirectory() && entry.canWrite()) {
                    StatFs stat;
                    long totalBytes;

                    stat = new StatFs(entry.getAbsolutePath());
                    totalBytes = (long)stat.getBlockCount() * stat.getBlockSize();

                    boolean bigEnough = totalBytes >= 500L * 1024L * 1024L;
                    if(!bigEnough) {
                        continue;
                    }


                    log.debug2("getByListDir", "Dir " + entry.getAbsolutePath() + " " + totalBytes + " " + entry.canWrite());

                    File test = null;
                    try {
                        test = File.createTempFile("mrtest", "test", entry);
                        dirs.put(entry.getAbsolutePath(), entry.getName());
                        test.delete();
                    } catch (IOException e) {
                        // Check folders!
                        String check = entry.getAbsolutePath() + "/Android/data/" + App.getAppContext().getPackageName();
                        File appDataDir = new File(check);
                        if (appDataDir.exists() && appDataDir.canRead() && appDataDir.canWrite()) {
                            dirs.put(appDataDir.getAbsolutePath(), entry.getName());
                        }
                    }
                }
            }
        }

        return dirs;
    }

    /**
     * Reads the file one line at a time and merges each line's path-to-label pairs, so a later
     * line wins for a repeated path. In vold mode the labels are device names; otherwise they are
     * empty. Any exception stops the read and keeps what was gathered so far.
     */
    private static Map<String, String> readMountTable(File path, boolean parseVold) {

        Map<String, String> dirs = new HashMap<>();
        BufferedReader br1 = null;

        try {

            br1 = new BufferedReader(new InputStreamReader(new FileInputStream(path)));

            String line;
            while((line = br1.readLine()) != null) {
                log.debug2(line);

                Map<String, String> paths;
                if (parseVold) {
                    paths = parseVoldEntry(line);
                } else {
                    Set<String> pathSet = parseMountPaths(line);
                    paths = new HashMap<>();

                    for (String s : pathSet) {
                        if (paths.containsKey(s))
                            continue;

                        paths.put(s, "");
                    }
                }

                // paths is null for empty and '#' lines in vold mode, which are simply skipped.
                if (paths != null)
                    dirs.putAll(paths);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                br1.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return dirs;

    }

    /**
     * Returns null for empty or '#' lines and an empty set when nothing matches. Example:
     * "/dev/block/vold/179:1 /storage/sdcard1 vfat rw 0 0" yields "/storage/sdcard1", the text up
     * to the first space after a /storage/ or /mnt/ prefix.
     */
    private static Set<String> parseMountPaths(String line) {

        if (line == null || line.length() == 0 || line.startsWith("#")) {
            return null;
        }

        Set<String> list = new HashSet<>();
        Pattern mountExp = Pattern.compile("([^ ]+)([ ]+)(/((storage)|(mnt))/.+?)[ ]+");
        Matcher matcher = mountExp.matcher(line);

        if(matcher.find()) {

            String path = matcher.group(3);
            list.add(path);
        }

        return list;
    }

    /**
     * Returns a map from path to the field just before it. Example: "dev_mount sdcard /mnt/sdcard
     * auto /devices/x" gives "/mnt/sdcard" mapped to "sdcard". The first pattern requires the path
     * to be followed by " auto " or by spaces with optional digits. Empty and '#' lines return
     * null.
     */
    private static Map<String, String> parseVoldEntry(String line) {

        if (line == null || line.length() == 0 || line.startsWith("#")) {
            return null;
        }

        Map<String, String> list = new HashMap<>();
        Pattern mountExp = Pattern.compile("([^ ]+)([ ]+)(/((storage)|(mnt))/[^ ]+?)((?=[ ]+auto[ ]+)|(?=[ ]+(\\d*[ ]+)))");
        Pattern mountBasicExp = Pattern.compile("([^ ]+)([ ]+)(/((storage)|(mnt))/.+?)[ ]+");
        Matcher matcher = mountExp.matcher(line);
        boolean find = matcher.find();

        if(find) {

            String entry = matcher.group(0);
            // Splitting with a limit of 2 keeps the name and the path as separate parts even if
            // more spaces follow.
            String[] pair = entry.split("[ ]+", 2);

            if(pair != null && pair.length == 2) {

                String name = pair[0];
                String path = pair[1];

                if(!list.containsKey(path)) {
                    list.put(path, name);
                }

            }
        }

        matcher = mountBasicExp.matcher(line);

        boolean findBasic = matcher.find();

        // The basic pattern is used only when the first pattern found nothing. Its match includes
        // trailing spaces, which is why it is trimmed before splitting.
        if(!find && findBasic) {

            String entry = matcher.group(0).trim();
            String[] pair = entry.split("[ ]+", 2);

            if(pair != null && pair.length == 2) {

                String name = pair[0];
                String path = pair[1];

                if(!list.containsKey(path)) {
                    list.put(path, name);
                }

            }
        }

        return list;

    }

    /**
     * Makes sure <root>/Android/data/<package> exists and can be written by creating and deleting
     * a probe file there. It returns that folder, or the root itself when the root path already
     * contains that suffix. It returns null when the root is not a directory, the folder is not
     * usable, or the probe throws.
     */
    public static File getAppStorageDir(File storageRoot, boolean removeCreatedDirs) {
        File configDir = null;
        File dirForDelete = null;

        try {
            if (storageRoot.exists() && storageRoot.isDirectory()) {
                // find configuration dir!
                File androidRoot = new File(storageRoot.getAbsolutePath() + "/Android/");
                File dataRoot = new File(storageRoot.getAbsolutePath() + "/Android/data/");
                File configRoot = new File(storageRoot.getAbsolutePath() + "/Android/data/" + App.getAppContext().getPackageName());

                // the topmost directory that mkdirs() is going to create
                if (androidRoot.exists()) {
                    if (dataRoot.exists())
                        dirForDelete = configRoot;
                    else
                        dirForDelete = dataRoot;
                } else
                    dirForDelete = androidRoot;

                // When the app folder already exists, this call creates nothing, so there is
                // nothing to delete.
                if (dirForDelete.exists())
                    dirForDelete = null;

                // The result of mkdirs is ignored; the exists, canRead and canWrite test below
                // decides the outcome.
                configRoot.mkdirs();

                if (configRoot.exists() && configRoot.canRead() && configRoot.canWrite()) {
                    File test = null;

                    test = File.createTempFile("mrtest", "test", configRoot);
                    test.delete();
                } else {
                    return null;
                }

                configDir = storageRoot;
                // The nested configRoot is still probed even when the root already ends in the
                // app's data path.
                boolean tmp = storageRoot.getAbsolutePath().contains("/Android/data/" + App.getAppContext().getPackageName());

                if (!tmp)
                    configDir = configRoot;
                else
                    configDir = storageRoot;

                return configDir;
            }

        } catch (IOException e) {
            // not writable, no directory is returned
        } finally {

            // Runs on every exit, including a successful return. With removeCreatedDirs set, it
            // removes only the directories this call created.
            if (dirForDelete != null && removeCreatedDirs) {
                // With removeCreatedDirs true, the directory just returned may no longer exist
                // once this call completes.
                StorageUtils.deleteFile(dirForDelete.getAbsolutePath());
            }

        }

        // Reached when the root is not an existing directory or the probe throws; configDir is
        // still null at this point.
        return configDir;
    }
}
