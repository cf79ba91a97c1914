/*
 * File and device helpers: stream copying, recursive deletion, recursive size totals, listings of
 * a directory's files and subdirectories, and a device identifier. Sizes are summed by
 * calculateSize and reported in whole megabytes. deleteFile wraps the recursive delete so that
 * failures are only logged.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class StorageUtils {

  static Logger logger = CrashlyticsLogger.getInstance();

  /**
   * Copies until end of stream, then closes input and output whether or not the copy failed.
   * A read or write error is printed and thrown, so callers can tell a partial copy.
   */
  public static void copyStream(InputStream input, OutputStream output) throws IOException {
    try {
      byte[] buffer = new byte[1024];
      int bytesRead;
      while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
        output.write(buffer, 0, bytesRead);
      }
      
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        input.close();
        output.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

  }

  public static void deleteFile(String filePath) {
    try {
      // Null or empty paths are skipped, and any exception from the recursive delete is logged
      // rather than thrown.
      if (!TextUtils.isEmpty(filePath)) {
        deleteRecursively(new File(filePath));
      }
    } catch (Exception e) {
      logger.warn("DownloadManager", "file: '" + filePath + "' couldn't be deleted", e);
    }
  }
  
  private static String getExtension(String s) {
      String ext = "";
      int i = s.lastIndexOf('.');

      // Requiring i > 0 means a leading dot is not treated as an extension: ".temp" gives "" while
      // "a.temp" gives "temp".
      if (i > 0) {
          ext = s.substring(i + 1);
      }
      return ext;
  }

  /**
   * Skips directories and files with the "temp" extension, and returns an empty list when
   * listFiles gives null.
   */
  public static List<String> listSortedFiles(File directory) {
    List<String> files = new ArrayList<String>();
    if (directory.listFiles() != null) {
      for (File file : directory.listFiles()) {
        if (file.isDirectory()) {
          continue;
        }else if("temp".equals(getExtension(file.getName()))){
          continue;
        }
        StringBuilder sb = new StringBuilder();
        // Each entry is the name padded by StringPadder with width 10 and '0', followed by the
        // path, so sorting orders files by that padded name before the path.
        sb.append(StringPadder.pad(file.getName(), 10, '0'));
        sb.append(file.getPath());
        files.add(sb.toString());
      }
      Collections.sort(files);
      // Cut the 10 padded sort-prefix characters
      for (int i = 0; i < files.size(); i++) {
        String str = files.get(i);
        files.set(i, str.substring(10));
      }

    }
    return files;
  }

  /**
   * Lists only the direct children that are directories, in the order listFiles returns them.
   */
  public static List<String> listDirectories(File directory) {
    List<String> files = new ArrayList<String>();
    for (File file : directory.listFiles()) {
      if (file.isDirectory()) {
        files.add(file.getPath());
      }
    }

    return files;
  }

  private static void deleteRecursively(File dirPath) {
    // Children are deleted before their parent, because File.delete does not remove a directory
    // that still has entries.
    if (dirPath.isDirectory()) {
      for (File child : dirPath.listFiles()) {
        deleteRecursively(child);
      }
    }
    dirPath.delete();
  }

  /**
   * Adds file lengths depth-first through subdirectories; a path that does not exist counts as 0.
   */
  private static long calculateSize(File dirPath) {
    long size = 0;
    if (dirPath.exists()) {
      File[] files = dirPath.listFiles();

      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          size += calculateSize(files[i]);
        } else {
          size += files[i].length();
        }
      }
    }
    return size;
  }

  public static long getInternalStorageSize(Context context) {
    // App database folder
    String databasePath = "/data/data/" + context.getPackageName() + "/databases";
    File databaseDir = new File(databasePath);

    logger.debug("StorageManager", "Internal dir: " + context.getFilesDir().getAbsolutePath());
    long internalStorage = calculateSize(new File(context.getFilesDir().getAbsolutePath()));
    long databaseStorage = calculateSize(databaseDir);

    // Byte totals are divided by 1024*1024 with truncation, so 3,000,000 bytes reports as 2 MB.
    return (internalStorage + databaseStorage) / (1024 * 1024);
  }

  public static long getExternalStorageSize(Context context) {
    String externalStoragePath = AppSettings.getDownloadsStorage();

    logger.debug("StorageManager", "External dir: " + externalStoragePath);

    // Measures the configured downloads folder the same way as the internal size, also truncated
    // to whole megabytes.
    long externalStorage = calculateSize(new File(externalStoragePath));
    return externalStorage / (1024 * 1024);
  }

  /**
   * Builds a UUID from two hash codes, the high half from ANDROID_ID and the low half from the
   * telephony id. Each falls back to the Wi-Fi MAC, or "" when that is null, if its own value is
   * empty. The same inputs always give the same UUID string.
   */
  public static String getDeviceId2(Context context) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(
        Context.TELEPHONY_SERVICE);
    String tmDevice, androidId;
    try {
      tmDevice = tm.getDeviceId();
    } catch (SecurityException e) {
      // Android 10+ keeps the telephony id from apps: the MAC stands in below.
      tmDevice = null;
    }
    androidId = Settings.Secure.getString(context
        .getContentResolver(), Settings.Secure.ANDROID_ID);

    WifiManager wifiMan = (WifiManager) context.getSystemService(
        Context.WIFI_SERVICE);
    WifiInfo wifiInf = wifiMan.getConnectionInfo();
    String wifiMac = wifiInf.getMacAddress();
    String deviceUid = "";
    String uniqueID = "";

    if (TextUtils.isEmpty(tmDevice)) {
      deviceUid = wifiMac == null ? "" : wifiMac;
    } else {
      deviceUid = tmDevice;
    }

    if (TextUtils.isEmpty(androidId)) {
      uniqueID = wifiMac == null ? "" : wifiMac;
    } else {
      uniqueID = androidId;
    }

    UUID deviceUuid = new UUID(uniqueID.hashCode(), deviceUid.hashCode());
    return deviceUuid.toString();
  }
}
