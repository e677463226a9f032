/*
 * Holds the map from URL to its DownloadRequest for one cache directory. The cache object's
 * monitor guards that map: cancel, DownloadRegistry.isDownloading and DownloadStartRunnable all
 * synchronize on it.
 */
package i1;

import java.io.File;
import java.util.HashMap;

import p5.DownloadRequest;

/** The app's downloads into its cache folder, keyed by URL. */
public final class DownloadCache {

  public final File dir;
  public final ContentIndex contentIndex = new ContentIndex();

  public DownloadCache(final File dir) {
    this.dir = dir;
    dir.mkdirs();
  }

  public static final class ContentIndex {
    public final HashMap<String, DownloadRequest> entries = new HashMap<>();
  }

  /** Stops and forgets the URL's download. */
  public synchronized void cancel(final String url) {
    final DownloadRequest request = this.contentIndex.entries.remove(url);
    if (request != null) {
      // The running copy then returns at its next buffer, and the request deletes its partial
      // file.
      request.stopped = true;
    }
  }
}
