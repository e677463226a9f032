/*
 * Starts the download screen's work: it reuses a live request for the URL or starts a new one,
 * then schedules a DownloadProgressTask every 50 ms. An inactive controller does nothing.
 */
package p5;

import i1.DownloadCache;

import java.io.File;
import java.util.Timer;

/** Starts the controller's URL in the cache, or joins its running download, and polls it. */
public final class DownloadStartRunnable implements Runnable {

  public final DownloadController controller;
  public final int id;

  public DownloadStartRunnable(final DownloadController controller, final int id) {
    this.controller = controller;
    this.id = id;
  }

  @Override
  public void run() {
    final DownloadController controller = this.controller;
    if (!controller.active) {
      return;
    }
    final DownloadCache cache = DownloadRegistry.get(controller.context);
    // Lookup and insert happen under the cache's monitor, so two controllers for one URL share one
    // request.
    synchronized (cache) {
      DownloadRequest request = cache.contentIndex.entries.get(controller.url);
      // A stopped request is replaced by a fresh one under the same URL.
      if (request == null || request.stopped) {
        // The target is named by the URL's last path segment inside the cache dir.
        request = new DownloadRequest(controller.url, new File(cache.dir, controller.url.substring(controller.url.lastIndexOf('/') + 1)));
        cache.contentIndex.entries.put(controller.url, request);
        new Thread(request).start();
      }
    }
    (controller.timer = new Timer()).schedule(new DownloadProgressTask(controller), 0L, 50L);
  }
}
