/*
 * Maps a source id and manga id to a thumbnail URL, preferring a cached file and fetching missing
 * or expired images in the background. Requests go into a queue keyed by manga id, with
 * sourceIdsByThumb recording the owning source. processQueue moves ids into inProgress, up to 5 at
 * once, and runs downloadThumb on AsyncTask's executor. Every exit of downloadThumb calls
 * removeInProgress, which frees the slot and starts the next item. Timing metadata (last-modified
 * and expiry, in epoch milliseconds) is kept in timestamps and in a ".i" file beside each image.
 * It drives conditional requests with If-Modified-Since.
 */
package unnamed;

import org.apache.http.impl.cookie.DateUtils;
import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThumbnailCache implements ThumbnailDao {
    Logger2 logger;
    /**
     * Pending manga ids. Its monitor also guards sourceIdsByThumb.
     */
    private final List<Integer> queue;
    private Context context;
    /**
     * Ids whose download is running. Its size caps concurrent downloads at 5.
     */
    private final List<Integer> inProgress;
    /**
     * Static, so resolved once and shared by every instance; it stays null while no external cache
     * directory exists.
     */
    private static String cacheDir = null;
    /**
     * Manga id to source id, from enqueue until the download ends. While an entry is present the
     * id cannot be enqueued again, whether queued or in flight.
     */
    private SparseIntArray sourceIdsByThumb;
    private SparseArray<CacheTimes> timestamps;

    public ThumbnailCache(Context context) {
        this.logger = CrashlyticsLogger.getInstance();
        this.context = context;
        this.sourceIdsByThumb = new SparseIntArray();
        this.queue = new ArrayList<>();
        this.inProgress = new ArrayList<>();
        this.timestamps = new SparseArray<>();
    }

    private String buildThumbUrl(int sourceId, int mangaId) {
        return "https://images.example/t/" + sourceId + "/" + mangaId + ".jpg";
    }

    private String getLocalThumbUrl(int sourceId, int mangaId) {
        if (cacheDir == null) {
            if (context == null || context.getExternalCacheDir() == null) {
                return null;
            } else {
                cacheDir = context.getExternalCacheDir().getAbsolutePath() + "/thumbs/";
            }
        }
        return "file://" + cacheDir + sourceId + "/" + mangaId;
    }

    /**
     * Creates the per-source directory as a side effect. The image file is named by the manga id
     * alone, with no extension.
     */
    private File getThumbFile(int sourceId, int mangaId) {
        File cacheFile = null;
        if (cacheDir == null) {
            if (context == null || context.getExternalCacheDir() == null) {
                return null;
            } else {
                cacheDir = context.getExternalCacheDir().getAbsolutePath() + "/thumbs/";
            }
        }
        File dir = new File(cacheDir + sourceId + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        cacheFile = new File(dir, mangaId + "");
        return cacheFile;
    }

    /**
     * Nothing is queued unless AdPolicy reports connection state 1. The same gate is checked again
     * before each download starts.
     */
    private void enqueueThumb(int sourceId, int mangaId) {
        if (AdPolicy.getConnectionState(true, true) != 1)
            return;
        synchronized (queue) {
            if (queue.contains(mangaId))
                return;
            if (sourceIdsByThumb.indexOfKey(mangaId) >= 0)
                return;
            queue.add(mangaId);
            sourceIdsByThumb.put(mangaId, sourceId);
        }
        processQueue();
    }

    /**
     * Only a positive id dequeued here starts a task. A download already running for that id stops
     * a second one.
     */
    private void processQueue() {
        if (queue.isEmpty())
            return;
        if (inProgress.size() >= 5)
            return;
        if (AdPolicy.getConnectionState(true, true) != 1)
            return;
        int id = -1;
        synchronized (queue) {
            if (!queue.isEmpty())
                id = queue.remove(0);
        }
        if (id > 0) {
            synchronized (inProgress) {
                if (inProgress.contains(id))
                    return;
                inProgress.add(id);
            }
            final int thumbId = id;
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    downloadThumb(thumbId);
                }
            });
        }
    }

    /**
     * Deleting the map entry lets the id be enqueued again; processQueue then fills the freed
     * slot.
     */
    private void removeInProgress(int id) {
        synchronized (inProgress) {
            int index = inProgress.indexOf(id);
            if (index >= 0) {
                inProgress.remove(index);
                synchronized (queue) {
                    sourceIdsByThumb.delete(id);
                }
            }
        }
        processQueue();
    }

    /**
     * Needs both the image and its ".i" file. It reads up to two longs, in the order lastModified
     * then expires, so a shorter file leaves the missing field unchanged. The result is stored in
     * timestamps for later calls; null is returned on any read error.
     */
    private CacheTimes loadTimestamps(File file, int mangaId) {
        CacheTimes times = null;
        if (!file.exists())
            return null;
        File iFile = new File(file.getAbsolutePath() + ".i");
        if (!iFile.exists())
            return null;
        try {
            DataInputStream is = new DataInputStream(new FileInputStream(iFile));
            times = timestamps.get(mangaId);
            if (times == null) {
                times = new CacheTimes();
                timestamps.put(mangaId, times);
            }
            if (is.available() > 0) {
                times.lastModified = is.readLong();
            }
            if (is.available() > 0) {
                times.expires = is.readLong();
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            times = null;
        }
        return times;
    }

    /**
     * Overwrites the ".i" file with exactly 16 bytes: lastModified, then expires.
     */
    private synchronized void saveTimestamps(File file, int mangaId) {
        CacheTimes t = timestamps.get(mangaId);
        if (t != null) {
            File iFile = new File(file.getAbsolutePath() + ".i");
            try {
                if (!iFile.exists())
                    iFile.createNewFile();
                DataOutputStream os = new DataOutputStream(new FileOutputStream(iFile, false));
                os.writeLong(t.lastModified);
                os.writeLong(t.expires);
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks in memory, then the ".i" file, then falls back to the image file's own modification
     * time.
     */
    private synchronized long getExpiryTime(File file, int mangaId) {
        long value;
        CacheTimes t = timestamps.get(mangaId);
        if (t == null) {
            t = loadTimestamps(file, mangaId);
        }
        if (t == null) {
            value = file.lastModified(); // fallback
        } else {
            value = t.expires;
        }
        return value;
    }

    private synchronized void setExpiryTime(int mangaId, long time) {
        CacheTimes t = timestamps.get(mangaId);
        if (t == null) {
            t = new CacheTimes();
            timestamps.put(mangaId, t);
        }
        t.expires = time;
    }

    private synchronized long getModifiedTime(File file, int mangaId) {
        long value;
        CacheTimes t = timestamps.get(mangaId);
        if (t == null) {
            t = loadTimestamps(file, mangaId);
        }
        if (t == null) {
            value = file.lastModified(); // fallback
        } else {
            value = t.lastModified;
        }
        return value;
    }

    private synchronized void setModifiedTime(int mangaId, long time) {
        CacheTimes t = timestamps.get(mangaId);
        if (t == null) {
            t = new CacheTimes();
            timestamps.put(mangaId, t);
        }
        t.lastModified = time;
    }

    /**
     * Runs on a background thread. It returns early when the state is not 1, when no source id is
     * recorded (SparseIntArray yields 0), when storage is missing, or when the cached file has not
     * expired.
     */
    private void downloadThumb(int id) {
        if (AdPolicy.getConnectionState(true, true) != 1) {
            removeInProgress(id);
            return;
        }

        int sourceId;
        synchronized (queue) {
            sourceId = sourceIdsByThumb.get(id);
        }
        if (sourceId <= 0) {
            removeInProgress(id);
            return;
        }
        File thumbFile = getThumbFile(sourceId, id);
        if (thumbFile == null || (thumbFile.exists() && getExpiryTime(thumbFile, id) >= System.currentTimeMillis())) {
            // no storage or cache is still valid
            removeInProgress(id);
            return;
        }
        String url = buildThumbUrl(sourceId, id);
        Map<String, String> headers = new HashMap<>();
        long modifiedTime = 0; // defaults to epoch for initial requests
        long serverTime = modifiedTime;
        // A conditional request is sent only when a file exists. A first download sends no
        // If-Modified-Since header.
        if (thumbFile.exists()) {
            // try to load from cache metadata
            modifiedTime = getModifiedTime(thumbFile, id);
            headers.put("If-Modified-Since", DateUtils.formatDate(new Date(modifiedTime)));
        }
        try {
            HttpResponse2 resp = HttpService.getInstance().getWithHeaders(new URL(url), headers);
            // A 200 response overwrites the image. Any other status, such as 304, keeps the
            // existing file and only refreshes its metadata.
            if (resp.getStatusCode() == 200) {
                if (!thumbFile.exists()) {
                    thumbFile.createNewFile();
                }
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(thumbFile));
                bos.write(resp.getContent());
                bos.flush();
                bos.close();
            } else if (!thumbFile.exists()) {
                // nothing cached to fall back on
                removeInProgress(id);
                return;
            }
            // The server's Last-Modified is used when present. Otherwise an existing file keeps
            // the previous value.
            if (resp.getHeader("Last-Modified") != null) {
                serverTime = DateUtils.parseDate(resp.getHeader("Last-Modified")).getTime();
            } else {
                if (thumbFile.exists()) {
                    serverTime = modifiedTime;
                } else {
                    modifiedTime = System.currentTimeMillis();
                }
            }
            if (serverTime != modifiedTime) {
                setModifiedTime(id, serverTime);
            }
            // Without an Expires header, the expiry is one day (86,400,000 ms) after a base time.
            // The base is the file's modification time, or now for a 304. Example: a file written
            // at time T expires at T + 86,400,000.
            if (resp.getHeader("Expires") != null) {
                setExpiryTime(id, DateUtils.parseDate(resp.getHeader("Expires")).getTime());
            } else {
                long expiryTime = 0;
                if (thumbFile.exists() && resp.getStatusCode() != 304) {
                    expiryTime = thumbFile.lastModified();
                } else {
                    expiryTime = System.currentTimeMillis();
                }
                expiryTime = expiryTime + (1000 * 60 * 60 * 24); // 1 day
                setExpiryTime(id, expiryTime);
            }
            saveTimestamps(thumbFile, id);
            removeInProgress(id);
        } catch (Exception e) {
            e.printStackTrace();
            removeInProgress(id);
        }
    }

    @Override
    public synchronized String getThumbnailUrl(int mangaSourceId, int mangaId) {
        if (mangaSourceId <= 0 && AppConfig2.isInternalBuild()) {
            return null;
        }
        String url = null;
        CacheTimes t = timestamps.get(mangaId);
        File thumbFile = null;
        long currentMillis = System.currentTimeMillis();
        if (t != null && t.expires >= currentMillis && t.lastModified > 0) {
            // cache time is still valid so don't try to load from storage
            return getLocalThumbUrl(mangaSourceId, mangaId);
        }
        if ((thumbFile = getThumbFile(mangaSourceId, mangaId)) != null && (t != null || thumbFile.exists())) {
            if (getExpiryTime(thumbFile, mangaId) < currentMillis) {
                enqueueThumb(mangaSourceId, mangaId);
            }
            url = "file://" + thumbFile.getAbsolutePath();
        } else {
            enqueueThumb(mangaSourceId, mangaId);
            url = buildThumbUrl(mangaSourceId, mangaId);
        }
        return url;
    }

    /**
     * Both times are epoch milliseconds; 0 means unknown.
     */
    class CacheTimes {
        long lastModified = 0;
        long expires = 0;

        private CacheTimes() {}

        @Override
        public String toString() {
            return "m=" + lastModified + " e=" + expires;
        }
    }
}
