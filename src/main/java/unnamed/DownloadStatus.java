/*
 * Sorts the integer status codes of download tasks and pages into groups, so callers test ranges
 * and sets rather than single codes.
 */
package unnamed;

/**
 * Groups of the download status codes (1 queued, 19x running or waiting, 2xx done, 4xx/5xx
 * failed).
 */
public final class DownloadStatus {

    public static boolean isSuccess(int status) {
        // Half-open range: 200 to 299.
        return status >= 200 && status < 300;
    }

    public static boolean isFailed(int status) {
        // Covers 400 to 599, so cancelled (490) and a failed page-URL load (491) both count as
        // failed and finished.
        return status >= 400 && status < 600;
    }

    public static boolean isFinished(int status) {
        return isSuccess(status) || isFailed(status);
    }

    /** Waiting to retry (194), for a network (195) or for Wi-Fi (196). */
    public static boolean isWaiting(int status) {
        return status == 194 || status == 195 || status == 196;
    }

    public static boolean isPaused(int status) {
        return status == 193;
    }

    /** Paused (193), cancelled (490) or restarted (190). */
    public static boolean isStopped(int status) {
        // 490 counts both as stopped and as failed.
        return status == 193 || status == 490 || status == 190;
    }

    /** Done, so a task or page with this status need not run again. */
    public static boolean isReady(int status) {
        return isSuccess(status);
    }
}
