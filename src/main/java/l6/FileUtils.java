/*
 * Resolves wallpaper paths against the saved folder under filesDir, which getSavedDirectory
 * creates when missing. getSavedList feeds the gallery, and findLocalFile maps a URL to a local
 * copy by its last path segment.
 */
package l6;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import v5.WallpaperPathUtils;

public final class FileUtils {

  public static File getSavedDirectory(final Context context) {
    final File dir = new File(context.getFilesDir(), "saved");
    dir.mkdirs();
    return dir;
  }

  /** The bundled wallpaper first, then the absolute path of every saved file. */
  public static ArrayList<String> getSavedList(final Context context) {
    final ArrayList<String> list = new ArrayList<>();
    list.add(WallpaperPathUtils.DEFAULT_WALLPAPER);
    final File[] files = getSavedDirectory(context).listFiles(File::isFile);
    if (files != null) {
      // Files sort by path, so saved files are listed in name order.
      Arrays.sort(files);
      for (final File file : files) {
        list.add(file.getAbsolutePath());
      }
    }
    return list;
  }

  /** The bundled URI or an existing file as is, else the saved file of the same name, else null. */
  public static String findLocalFile(final Context context, final String url) {
    if (WallpaperPathUtils.DEFAULT_WALLPAPER.equals(url) || new File(url).isFile()) {
      return url;
    }
    // Example: a url ending in /waves.mp4 maps to saved/waves.mp4; a url without a slash uses the
    // whole string, since lastIndexOf gives -1.
    final File saved = new File(getSavedDirectory(context), url.substring(url.lastIndexOf('/') + 1));
    return saved.isFile() ? saved.getAbsolutePath() : null;
  }
}
