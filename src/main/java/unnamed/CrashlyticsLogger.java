/*
 * Sends every log call to Crashlytics and, when AppConfig2.isInternalBuild() is true, also writes
 * it to Logcat under the fixed tag "MangaRock", with the caller's tag folded into the text. One
 * lazily created instance is shared, and the constructor ignores its context. The untagged
 * variants first record through Crashlytics. debug, debug2 and error use the one-argument
 * Crashlytics.log, while info, warn and verbose use the tag "general". On internal builds the
 * untagged variants then delegate to the tagged overload with a null tag, and that overload
 * records to Crashlytics again before writing to Logcat.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.synebex.us.App;

public class CrashlyticsLogger implements Logger {

    /**
     * Created on the first getInstance call. That call needs App.getAppContext() to be available,
     * even though the constructor discards the context.
     */
    private static CrashlyticsLogger instance;
    private static Object lock = new Object();

    private CrashlyticsLogger(Context context) {
    }

    public static CrashlyticsLogger getInstance() {
        if (instance == null) {
            synchronized (lock) {
                Context context = App.getAppContext();
                instance = new CrashlyticsLogger(context);
            }
        }
        return instance;
    }

    @Override
    public void logException(Exception ex) {
        Crashlytics.logException(ex);
    }

    @Override
    public void debug(String tag, String message) {
        Crashlytics.log(Log.DEBUG, tag, message);
        if (AppConfig2.isInternalBuild()) {
            // The Logcat text is "tag: message" with nulls replaced by empty strings, so a null
            // tag and the message "x" give ": x".
            android.util.Log.d("MangaRock", (tag == null ? "" : tag) + ": " + (message == null ? "" : message));
        }
    }

    @Override
    public void debug(String message) {
        // The one-argument Crashlytics.log carries no priority or tag, unlike the tagged
        // overloads.
        Crashlytics.log(message);
        if (AppConfig2.isInternalBuild()) {
            debug(null, message);
        }
    }

    @Override
    public void info(String tag, String message) {
        Crashlytics.log(Log.INFO, tag, message);
        if (AppConfig2.isInternalBuild()) {
            android.util.Log.i("MangaRock", (tag == null ? "" : tag) + ": " + (message == null ? "" : message));
        }
    }

    @Override
    public void info(String message) {
        Crashlytics.log(Log.INFO, "general", message);
        if (AppConfig2.isInternalBuild()) {
            info(null, message);
        }
    }

    @Override
    public void debug2(String tag, String message) {
        Crashlytics.log(Log.DEBUG, tag, message);
        if (AppConfig2.isInternalBuild()) {
            android.util.Log.d("MangaRock", (tag == null ? "" : tag) + ": " + (message == null ? "" : message));
        }
    }

    @Override
    public void debug2(String message) {
        Crashlytics.log(message);
        if (AppConfig2.isInternalBuild()) {
            debug2(null, message);
        }
    }

    @Override
    public void warn(String tag, String message) {
        Crashlytics.log(Log.WARN, tag, message);
        if (AppConfig2.isInternalBuild()) {
            android.util.Log.w("MangaRock", (tag == null ? "" : tag) + ": " + (message == null ? "" : message));
        }
    }

    @Override
    public void warn(String message) {
        Crashlytics.log(Log.WARN, "general", message);
        if (AppConfig2.isInternalBuild()) {
            warn(null, message);
        }
    }

    @Override
    public void error(String tag, String message) {
        Crashlytics.log(Log.ERROR, tag, message);
        if (AppConfig2.isInternalBuild()) {
            android.util.Log.e("MangaRock", (tag == null ? "" : tag) + ": " + (message == null ? "" : message));
        }
    }

    @Override
    public void error(String message) {
        Crashlytics.log(message);
        if (AppConfig2.isInternalBuild()) {
            error(null, message);
        }
    }

    @Override
    public void verbose(String tag, String message) {
        Crashlytics.log(Log.VERBOSE, tag, message);
        if (AppConfig2.isInternalBuild()) {
            android.util.Log.v("MangaRock", (tag == null ? "" : tag) + ": " + (message == null ? "" : message));
        }
    }

    @Override
    public void verbose(String message) {
        Crashlytics.log(Log.VERBOSE, "general", message);
        if (AppConfig2.isInternalBuild()) {
            verbose(null, message);
        }
    }

    @Override
    public void warn(String tag, String message, Throwable t) {
        Crashlytics.log(Log.WARN, tag, message);
        if (AppConfig2.isInternalBuild()) {
            // Only the Logcat entry gets the throwable and its stack trace; Crashlytics receives
            // the tag and message alone.
            android.util.Log.w("MangaRock", (tag == null ? "" : tag) + ": " + (message == null ? "" : message), t);
        }
    }

    @Override
    public void error(String tag, String message, Throwable t) {
        // Only the throwable is sent to Crashlytics. The tag and message appear only in Logcat, on
        // internal builds.
        Crashlytics.logException(t);
        if (AppConfig2.isInternalBuild()) {
            android.util.Log.e("MangaRock", (tag == null ? "" : tag) + ": " + (message == null ? "" : message), t);
        }
    }
}
