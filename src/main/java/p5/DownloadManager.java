/*
 * Downloads url on a new thread into a file in the cache folder, then moves it into the saved
 * folder under the URL's last path segment and calls listener on the main thread.
 */
package p5;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import l6.FileUtils;

/** Saves the wallpaper at url into the saved folder, then tells its listener. */
public final class DownloadManager {

  public interface DownloadListener {
    void onDownloaded();
  }

  public Context context;
  public DownloadListener listener;
  public String url;

  public void start() {
    final File saved = new File(FileUtils.getSavedDirectory(this.context), this.url.substring(this.url.lastIndexOf('/') + 1));
    // The partial file lives in the cache, so getSavedList never lists a half-written file.
    final File part = new File(this.context.getCacheDir(), saved.getName() + ".save");
    final Handler main = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      try {
        DownloadRequest.copy(this.url, part, null);
        // When renameTo returns false the listener is not called.
        if (part.renameTo(saved)) {
          main.post(this.listener::onDownloaded);
        }
      } catch (IOException e) {
        e.printStackTrace();
        // A failed download removes the partial file and calls no listener.
        part.delete();
      }
    }).start();
  }
}
