/*
 * Reads and writes the current wallpaper path under one key of a store named "wallpaper". It falls
 * back to the bundled DEFAULT_WALLPAPER URI while nothing has been saved.
 */
package v5;

import android.content.Context;

import app.prefs.transactions.TransactionStore;

import java.util.HashMap;

/** The current wallpaper, kept in the app's TransactionStore. */
public final class WallpaperPathUtils {

  public static final String DEFAULT_WALLPAPER = "android.resource://com.videofactory.waterfall.wallpaper/2131820545";
  private static final String KEY = "current_wallpaper";
  private static final HashMap<String, TransactionStore> stores = new HashMap<>();

  /** One store per files folder. */
  public static synchronized TransactionStore getStore(final Context context) {
    // Stores are keyed by files-dir path, and the method is synchronized, so two first calls for
    // one folder share one store instead of building two.
    final String path = context.getFilesDir().getPath();
    TransactionStore store = stores.get(path);
    if (store == null) {
      store = new TransactionStore(context.getApplicationContext(), "wallpaper");
      stores.put(path, store);
    }
    return store;
  }

  public static String getCurrentWallpaper(final Context context) {
    return getStore(context).getString(KEY, DEFAULT_WALLPAPER);
  }

  public static void setCurrentWallpaper(final Context context, final String path) {
    getStore(context).edit().putString(KEY, path).commit();
  }
}
