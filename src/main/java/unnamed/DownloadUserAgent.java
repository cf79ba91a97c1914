/*
 * Holds constants set once when the class loads, including a download path and a user-agent
 * string. The string is built from the device's Build fields in the form used by the Android
 * download manager. Any empty Build field is left out, so the string still parses when the
 * platform reports no release, model or build id.
 */
package unnamed;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

public class DownloadUserAgent {
    public static final boolean logEnabled = false;
    public static final boolean verboseLogEnabled = false;
    /**
     * Relative path with a leading slash, e.g. "/Download" when the platform constant is
     * "Download".
     */
    public static final String downloadsPath = "/" + Environment.DIRECTORY_DOWNLOADS;
    public static final String userAgent;
    static {
        final boolean hasRelease = !TextUtils.isEmpty(Build.VERSION.RELEASE);
        final boolean hasBuildId = !TextUtils.isEmpty(Build.ID);
        // The model is added only on release builds (codename "REL"), so preview builds never
        // expose it.
        final boolean hasModel = "REL".equals(Build.VERSION.CODENAME) && !TextUtils.isEmpty(Build.MODEL);
        final StringBuilder sb = new StringBuilder();
        sb.append("AndroidDownloadManager");
        if (hasRelease) {
            sb.append("/").append(Build.VERSION.RELEASE);
        }
        sb.append(" (Linux; U; Android");
        if (hasRelease) {
            sb.append(" ").append(Build.VERSION.RELEASE);
        }
        // For example, release R, model M and build id B give "AndroidDownloadManager/R (Linux; U;
        // Android R; M Build/B)". With none of the three set, the result is
        // "AndroidDownloadManager (Linux; U; Android)".
        if (hasModel || hasBuildId) {
            sb.append(";");
            if (hasModel) {
                sb.append(" ").append(Build.MODEL);
            }
            if (hasBuildId) {
                sb.append(" Build/").append(Build.ID);
            }
        }
        sb.append(")");
        userAgent = sb.toString();
    }
}
