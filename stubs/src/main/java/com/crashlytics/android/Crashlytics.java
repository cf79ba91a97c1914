/* Stand-in for the Crashlytics SDK (crash reporting): reports go to android.util.Log. */
package com.crashlytics.android;

import android.util.Log;

/** Writes logged exceptions and messages to android.util.Log; nothing is sent. */
public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        // Only logs it; the real SDK also records it for reporting.
        Log.e(TAG, "non-fatal exception", throwable);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
