/*
 * Static helpers used across the app: Bundle building, navigation-bar and screen-size measurement,
 * stream reading, single-entry zip packing in memory and a writable-directory check. Analytics
 * calls send each event to a tracker that is created lazily, and also to the Facebook app events
 * logger. trackScreen and onActivityPaused pair the Facebook activate/deactivate calls and the
 * Tapjoy start/stop calls around an activity's visible period.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.facebook.AppEventsLogger;
import com.synebex.us.App;
import com.synebex.us.R;
import com.tapjoy.Tapjoy;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class AppUtils {

  protected static Logger logger = CrashlyticsLogger.getInstance();

  private static AppEventsLogger facebookLogger = AppEventsLogger.newLogger(App.getAppContext(), "YOUR_FACEBOOK_APP_ID");

  /**
   * Arguments alternate key and value, and each key is stored through toString: ("id", 5, "name",
   * "x") gives id=5 and name="x". An odd count throws, and null or no arguments give an empty
   * Bundle. A repeated key keeps its later value.
   */
  public static Bundle createBundle(Serializable... keyValuePairs) {
    if (keyValuePairs == null || keyValuePairs.length == 0)
      return new Bundle();

    if (keyValuePairs.length % 2 == 1) {
      throw new IllegalArgumentException("keyValuePairs must contains 2x elements");
    }

    Bundle result = new Bundle();
    for (int i = 0; i < keyValuePairs.length - 1; i += 2) {
      result.putSerializable(keyValuePairs[i].toString(), keyValuePairs[i + 1]);
    }

    return result;
  }

  private static Tracker analyticsTracker;

  private static Tracker getAnalyticsTracker() {
    if (analyticsTracker == null) {
      // The tracker is built from the analytics XML resource on first use and the same instance is
      // reused afterwards.
      analyticsTracker = AnalyticsTrackerFactory.getInstance(App.getAppContext()).newTracker(R.xml.analytics);
    }
    return analyticsTracker;
  }

  /**
   * When the system dimen is absent, this falls back to 40dp.
   */
  public static int getNavigationBarHeight(int orientation) {
    int def = dpToPx(App.getAppContext(), 40);
    int resourceId;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      resourceId = App.getAppContext().getResources().getIdentifier("navigation_bar_height_landscape", "dimen", "android");
    } else {
      resourceId = App.getAppContext().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
    }
    // getIdentifier returns 0 when the system dimen is missing, so the default computed above is
    // used.
    if (resourceId > 0) {
      return App.getAppContext().getResources().getDimensionPixelSize(resourceId);
    }
    return def;
  }

  public static int getNavigationBarWidth() {
    // Uses the same lookup as getNavigationBarHeight, for the side bar width, with a default of
    // 42dp converted to pixels.
    int def = dpToPx(App.getAppContext(), 42);
    int resourceId = App.getAppContext().getResources().getIdentifier("navigation_bar_width", "dimen", "android");
    if (resourceId > 0) {
      return App.getAppContext().getResources().getDimensionPixelSize(resourceId);
    }
    return def;
  }

  /**
   * True when the smallest screen side is below 600dp.
   */
  public static boolean isSmallScreen() {
    DisplayMetrics metrics = App.getAppContext().getResources().getDisplayMetrics();
    // Takes the shorter pixel side whatever the orientation, then converts it to dp by scaling by
    // 160/densityDpi: 1080 px at 480 dpi is 360 dp, so the screen counts as small.
    int screenWidthDp = Math.min(metrics.widthPixels, metrics.heightPixels);
    int screenWidthDensityCorrected = screenWidthDp * 160 / metrics.densityDpi;
    return screenWidthDensityCorrected < 600;
  }

  public static String getThumbnailUrl(int sourceId, int mangaId) {
    return DaoProvider.getInstance().getThumbnailDao().getThumbnailUrl(sourceId, mangaId);
  }

  public static int dpToPx(Context c, float dp) {
    // Adding 0.5 before the int cast rounds to the nearest pixel: 40dp at density 2.625 gives
    // 105.5, which becomes 105.
    return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Decodes the stream as UTF-8 in chunks of 8192 chars until read returns -1. On an IOException
   * the text read so far is returned, and the input stream is closed in every case.
   */
  public static String readStreamToString(InputStream in) {
    final char[] buffer = new char[8192];
    final StringBuilder result = new StringBuilder();
    final Reader reader = new InputStreamReader(in, Charset.forName("UTF-8"));

    try {
      while (true) {
        int count = reader.read(buffer);

        if (count == -1) {
          break;
        }

        result.append(new String(buffer, 0, count));
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        in.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return result.toString();
  }

  /**
   * Writes the whole input into an in-memory archive as one entry named outputName. The
   * ZipOutputStream is closed before toByteArray so that the archive's trailing directory is
   * written. A ByteArrayOutputStream still returns its bytes after close.
   */
  public static byte[] zipStream(InputStream inputStream, String outputName) throws Exception {
    ByteArrayOutputStream memStream = new ByteArrayOutputStream();

    ZipOutputStream zos = new ZipOutputStream(memStream);
    ZipEntry ze = new ZipEntry(outputName);
    zos.putNextEntry(ze);

    byte[] buffer = new byte[1024];

    int len;
    while ((len = inputStream.read(buffer)) > 0) {
      zos.write(buffer, 0, len);
    }

    zos.closeEntry();
    zos.flush();

    closeQuietly(zos);
    closeQuietly(inputStream);
    closeQuietly(memStream);

    return memStream.toByteArray();
  }

  public static byte[] unzipStream(InputStream inputStream) throws Exception {
    ZipInputStream zis = new ZipInputStream(inputStream);
    // Only the first entry is read, and any later entries are ignored; with no entry at all, an
    // empty array is returned.
    ZipEntry ze = zis.getNextEntry();

    ByteArrayOutputStream memStream = new ByteArrayOutputStream();
    if (ze != null) {

      byte[] buffer = new byte[1024];
      int len;
      while ((len = zis.read(buffer)) > 0) {
        memStream.write(buffer, 0, len);
      }

      closeQuietly(zis);
      closeQuietly(inputStream);
      closeQuietly(memStream);
    }

    return memStream.toByteArray();
  }

  /**
   * Ignores null and swallows any IOException, so it can be called in cleanup code without a try
   * block of its own.
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        // Ignore exception
      }
    }
  }

  public static void trackEvent(String category, String action, String label, int value) {
    Tracker tracker = AppUtils.getAnalyticsTracker();

    tracker.send(new HitBuilders.EventBuilder()
        .setCategory(category)
        .setAction(action)
        .setLabel(label)
        .setValue(value)
        .build()
    );

    // The Facebook event name joins category and action with a pipe: ("reader", "open", label, 3)
    // logs "reader|open" with value 3.
    facebookLogger.logEvent(category+"|"+action, value);
  }

  public static void trackScreen(String screenName, Activity context) {
    // Names gain an "Android - " prefix unless they already start with "Android", so "Library" is
    // sent as "Android - Library".
    if (!screenName.startsWith("Android")) {
      screenName = "Android - " + screenName;
    }
    Tracker tracker = AppUtils.getAnalyticsTracker();
    tracker.setScreenName(screenName);
    tracker.send(new HitBuilders.ScreenViewBuilder().build());

    // Facebook activation is skipped for a null activity, while the Tapjoy start call depends only
    // on Tapjoy being connected.
    if (context!=null)
      AppEventsLogger.activateApp(context, "YOUR_FACEBOOK_APP_ID");

    if (Tapjoy.isConnected()) {
      Tapjoy.onActivityStart(context);
    }
  }

  /**
   * Counterpart to the activation in trackScreen: it deactivates Facebook logging and stops Tapjoy
   * for the same activity.
   */
  public static void onActivityPaused(Activity context) {

    if (context!=null)
      AppEventsLogger.deactivateApp(context, "YOUR_FACEBOOK_APP_ID");

    if (Tapjoy.isConnected()) {
      Tapjoy.onActivityStop(context);
    }
  }

  public static int clamp(int value, int a, int b) {
    // The bounds may come in either order, so clamp(15, 10, 0) orders them as 0..10 and returns
    // 10.
    int min = a > b ? b : a;
    int max = a > b ? a : b;

    if (value > max) {
      return max;
    } else if (value < min) {
      return min;
    }
    return value;
  }

  public static Boolean isWritableDirectory(String dirname) {

    File dir = new File(dirname);

    // The quick checks for existence, type and write permission run first, and any failure returns
    // false before a file is created.
    if (!dir.exists() || !dir.isDirectory() || !dir.canWrite())
      return false;
    // Creating a temp file verifies that writing actually works
    try {
      File testFile = File.createTempFile("mrtest", "test", dir);
      // Only a failure to create the file decides the answer; the result of the delete is not
      // checked.
      testFile.delete();
    } catch (IOException e) {
      return false;
    }

    return true;
  }
}
