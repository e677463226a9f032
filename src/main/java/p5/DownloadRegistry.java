/*
 * Keeps one DownloadCache for the process, made lazily for the context's cache dir.
 */
package p5;

import android.content.Context;

import i1.DownloadCache;

import java.io.File;

/** The app-wide download cache. */
public final class DownloadRegistry {

  private static DownloadCache cache;

  public static synchronized DownloadCache get(final Context context) {
    final File dir = new File(context.getCacheDir(), "downloads");
    // A different cache dir replaces the cache, dropping its index and the requests it tracked.
    if (cache == null || !cache.dir.equals(dir)) {
      cache = new DownloadCache(dir);
    }
    return cache;
  }

  /** True while a download of the URL runs. */
  public static boolean isDownloading(final Context context, final String url) {
    final DownloadCache cache = get(context);
    synchronized (cache) {
      final DownloadRequest request = cache.contentIndex.entries.get(url);
      // An unknown, stopped or finished request all count as not downloading.
      return request != null && !request.stopped && request.percent < 100;
    }
  }
}
