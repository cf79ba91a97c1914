package unnamed;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseExporter extends OrmLiteConfigUtil {

  private static final Class<?>[] configClasses = new Class<?>[] {
      Manga.class, MangaSource.class,
  };

  /**
   * Copies the database at the fixed app path to a fixed external path, and copyStream closes both
   * streams. If either file can't be opened or the copy fails, the exception is printed.
   */
  public static void exportDatabase() {
    InputStream input;
    try {
      File dbFile = new File("/data/data/com.synebex.us/databases/mangarock.db");

      input = new FileInputStream(dbFile);
      try {
        OutputStream output = new FileOutputStream(new File("/mnt/sdcard/mangarock.db"));

        StorageUtils.copyStream(input, output);
      } finally {
        input.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
