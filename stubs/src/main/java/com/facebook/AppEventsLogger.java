/* Stand-in for the Facebook app-events SDK (analytics): events go to the log only. */
package com.facebook;

import android.content.Context;
import android.util.Log;

/** Writes app events and app activation to android.util.Log; nothing is sent. */
public class AppEventsLogger {
    private static final String TAG = "AppEvents";

    private final String appId;

    private AppEventsLogger(String appId) {
        this.appId = appId;
    }

    public static AppEventsLogger newLogger(Context context, String appId) {
        // Ignores the context; the real SDK also queues events for upload, while this only logs
        // them.
        return new AppEventsLogger(appId);
    }

    public void logEvent(String eventName, double valueToSum) {
        Log.d(TAG, appId + ": " + eventName + " = " + valueToSum);
    }

    public static void activateApp(Context context, String appId) {
        Log.d(TAG, appId + ": activated in " + context.getClass().getSimpleName());
    }

    public static void deactivateApp(Context context, String appId) {
        Log.d(TAG, appId + ": deactivated in " + context.getClass().getSimpleName());
    }
}
