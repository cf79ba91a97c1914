/*
 * Holds the application context in a static field, starts the background download service when the
 * process starts, and returns the platform default typefaces for regular and bold text.
 */
package com.synebex.us;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.zalsavel.mangarock.android.lib.downloads.BackgroundService;

/**
 * The application: holds the process-wide context, set before any activity or static initialiser
 * asks for it, and the two typefaces the controls draw with.
 */
public class App extends Application {

    private static Context appContext;

    public App() {
        // Set in the constructor as well as in onCreate, so static code that runs before onCreate
        // already gets a non-null context.
        appContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        BackgroundService.start(this, null);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Typeface getBoldTypeface() {
        return Typeface.DEFAULT_BOLD;
    }

    public static Typeface getRegularTypeface() {
        return Typeface.DEFAULT;
    }
}
