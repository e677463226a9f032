/*
 * Downloads one URL on its own thread into a partial file beside file and renames it to file once
 * complete. copy reports progress through setPercent, which stores the percent and writes it into
 * each listening controller's callback, where DownloadProgressTask reads it. copy stops at 99, so
 * 100 is set only after the rename succeeds. Any other end marks the request stopped and deletes
 * the partial file.
 */
package p5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The download of one URL into the cache; its percent goes to each listening controller. */
public final class DownloadRequest implements Runnable {

  /** A screen that downloads. */
  public interface RequestListener {
  }

  /** Where a download leaves its percent for one controller. */
  public static final class Callback {
    public final DownloadController controller;
    public volatile int percent;

    public Callback(final DownloadController controller) {
      this.controller = controller;
    }
  }

  public final String url;
  public final File file;
  /**
   * Copy-on-write, so setPercent can iterate on the download thread while a poll on the main
   * thread adds a controller.
   */
  public final Set<DownloadController> listeners = new CopyOnWriteArraySet<>();
  public volatile int percent;
  /** Set when the download is cancelled or fails. */
  public volatile boolean stopped;

  public DownloadRequest(final String url, final File file) {
    this.url = url;
    this.file = file;
  }

  @Override
  public void run() {
    // hashCode in the name separates the partial files of requests for the same target.
    final File part = new File(this.file.getPath() + "." + hashCode() + ".part");
    try {
      copy(this.url, part, this);
      // A stop during copy returns normally, so stopped is checked again before the rename.
      if (!this.stopped && part.renameTo(this.file)) {
        setPercent(100);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    // A failure, a stop and a failed rename all end here below 100.
    if (this.percent < 100) {
      this.stopped = true;
      part.delete();
    }
  }

  private void setPercent(final int percent) {
    this.percent = percent;
    for (final DownloadController controller : this.listeners) {
      controller.callback.percent = percent;
    }
  }

  /** Copies the URL into target; a request hears 0-99 % and may stop it. */
  public static void copy(final String url, final File target, final DownloadRequest request) throws IOException {
    final URLConnection connection = new URL(url).openConnection();
    // -1 when no length is sent; then no percent is reported until the rename sets 100.
    final long length = connection.getContentLengthLong();
    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
      final byte[] buffer = new byte[8192];
      long done = 0;
      for (int n; (n = in.read(buffer)) != -1; ) {
        // The stop flag is checked once per buffer of up to 8192 bytes.
        if (request != null && request.stopped) {
          return;
        }
        out.write(buffer, 0, n);
        done += n;
        if (request != null && length > 0) {
          // Example: 3 MB done of 12 MB gives 25; the cap keeps 100 for the finished rename.
          request.setPercent((int) Math.min(99, done * 100 / length));
        }
      }
    }
  }
}
