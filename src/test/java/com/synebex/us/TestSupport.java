/*
 * Shared helpers for Robolectric tests. startServer launches the stub catalogue server once as a
 * separate JVM, and admin drives it over HTTP. next plays the system's part by building the
 * activity that was last started, waitFor runs the main looper until a condition holds, and
 * resetApp clears the app's singletons between tests. firstRun chains these into the first-launch
 * flow.
 */
package com.synebex.us;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.synebex.us.screens.IntroActivity;
import com.synebex.us.screens.MangaRockMainActivity;
import com.synebex.us.screens.MangaRockStartActivity;
import com.synebex.us.screens.MangaSourceSettingsActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * The host's part in tests: runs the server stand-in, plays the system for started activities,
 * and waits for the app's background work.
 */
public final class TestSupport {

    /**
     * Static so the shutdown hook can stop the one process this JVM started.
     */
    private static Process server;

    private TestSupport() {
    }

    /** Starts the server stand-in unless it already answers where the hosts file sends its names. */
    public static synchronized void startServer() throws Exception {
        // The catalogue host name resolves to the address the stub must bind to, so the same
        // address is both probed and passed to the child JVM.
        InetAddress address = InetAddress.getByName("api.catalog.example");
        if (listening(address)) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The keystore settings and the classpath come from system properties of the test run; a
        // missing one becomes the text "null" in its argument.
        ProcessBuilder builder = new ProcessBuilder(java, "-Djava.awt.headless=true",
                "-Dstub.bind=" + address.getHostAddress(),
                "-Dstub.keystore=" + System.getProperty("stub.keystore"),
                "-Dstub.keystore.password=" + System.getProperty("stub.keystore.password"),
                "-cp", System.getProperty("stub.classes"), "stubs.server.CatalogServer");
        // Combined output goes to a log file, so the child can't block on a full pipe.
        builder.redirectErrorStream(true).redirectOutput(new File("target/stub-server.log"));
        server = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.destroy();
            }
        });
        // Waits up to 200 × 50 ms, about 10 s, then returns whether or not the port answers.
        for (int i = 0; i < 200 && !listening(address); i++) {
            Thread.sleep(50);
        }
    }

    private static boolean listening(InetAddress address) {
        try (Socket socket = new Socket()) {
            // Port 80 with a 500 ms timeout; any failure, refusal or unknown host included, counts
            // as not listening.
            socket.connect(new InetSocketAddress(address, 80), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** POSTs to the stand-in's admin path, e.g. "reset" or "addChapter?manga=1&title=New". */
    public static void admin(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.catalog.example/admin/" + pathAndQuery).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Opening and closing an empty body sends the POST with no content.
        try (OutputStream out = c.getOutputStream()) {
            out.flush();
        }
        // Only 200 passes; any other code fails the test with the path and the code.
        if (c.getResponseCode() != 200) {
            fail("admin " + pathAndQuery + " answered " + c.getResponseCode());
        }
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 1000 rounds of idle plus a 20 ms sleep, about 20 s; the condition is checked after each
        // idle, so work that was just posted has already run.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Starts, as the system would, the activity that the given one asked for; null if none. */
    public static Activity next(Activity from) throws Exception {
        // Takes the next recorded start and removes it, so each started intent is built only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the create, start and resume callbacks as the system would before a screen
        // is shown.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Forgets the app's singletons, which outlive a test in the same JVM and would keep the last
     * test's database and state; call it in @Before of a class with more than one test.
     */
    public static void resetApp() throws Exception {
        String[] singletons = {"unnamed.DaoProvider", "unnamed.OrmliteMangaCacheService", "unnamed.ServiceLocator",
                "unnamed.AccountManager", "unnamed.DownloadManager", "unnamed.DownloadPool", "unnamed.DownloadStorage",
                "unnamed.HttpService"};
        for (String name : singletons) {
            // Each named class must declare a static field called instance, or getDeclaredField
            // throws and the reset stops partway.
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Also drops ORMLite's cached open helper, so the next test opens its own.
        OpenHelperManager.setHelper(null);
    }

    /**
     * A first run as a user makes it: the launcher, the intro's Start, the source screen with the
     * sources it checks for the app language, Done, and Skip on the cloud-login offer. Returns the
     * main screen, which then opens on All Manga with the first checked source (source 4).
     */
    public static MangaRockMainActivity firstRun() throws Exception {
        startServer();
        admin("reset");
        Activity launcher = Robolectric.buildActivity(MangaRockStartActivity.class).setup().get();
        final IntroActivity intro = (IntroActivity) next(launcher);
        intro.findViewById(R.id.btn_start).performClick();
        final MangaSourceSettingsActivity sources = (MangaSourceSettingsActivity) next(intro);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sources.findViewById(R.id.list_view) != null
                        && ((android.widget.ListView) sources.findViewById(R.id.list_view)).getCount() > 1;
            }
        });
        // Pressing Back on the source screen is how Done is made here; the skip offer then has to
        // become visible before it can be clicked.
        sources.onBackPressed();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View skip = sources.findViewById(R.id.skip);
                return skip != null && skip.isShown();
            }
        });
        sources.findViewById(R.id.skip).performClick();
        return (MangaRockMainActivity) next(sources);
    }
}
