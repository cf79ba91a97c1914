package com.synebex.us;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.OutputStream;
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

    private static Process server;

    private TestSupport() {
    }

    /** Starts the server stand-in unless it already answers where the hosts file sends its names. */
    public static synchronized void startServer() throws Exception {
        InetAddress address = InetAddress.getByName("api.catalog.example");
        if (listening(address)) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder builder = new ProcessBuilder(java, "-Djava.awt.headless=true",
                "-Dstub.bind=" + address.getHostAddress(),
                "-Dstub.keystore=" + System.getProperty("stub.keystore"),
                "-Dstub.keystore.password=" + System.getProperty("stub.keystore.password"),
                "-cp", System.getProperty("stub.classes"), "stubs.server.CatalogServer");
        builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT);
        server = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.destroy();
            }
        });
        for (int i = 0; i < 200 && !listening(address); i++) {
            Thread.sleep(50);
        }
    }

    private static boolean listening(InetAddress address) {
        try (Socket socket = new Socket()) {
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
        try (OutputStream out = c.getOutputStream()) {
            out.flush();
        }
        if (c.getResponseCode() != 200) {
            fail("admin " + pathAndQuery + " answered " + c.getResponseCode());
        }
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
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
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
