/*
 * Holds the wallpaper screen's download state, which DownloadStartRunnable and
 * DownloadProgressTask read and write: the URL, the DownloadRequest joined, the poll timer and the
 * views that show progress. callback is where that request leaves its percent for this controller.
 */
package p5;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.factory.wallpaper.wallpaper.ActivityWallpaper;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;

/** The wallpaper screen's download and its progress view. */
public final class DownloadController {

  public DownloadRequest.Callback callback;
  public ActivityWallpaper activity;
  public DownloadRequest.RequestListener listener;
  public Context context;
  public View progressView;
  public ProgressBar progressBar;
  public TextView percentsText;
  public TextView sizeText;
  public TextView statusText;
  /**
   * Checked by the start runnable and on every poll; while it is false neither does any work.
   */
  public volatile boolean active;
  public Timer timer;
  public Handler handler;
  public DownloadRequest queue;
  public String url;

  /** Shows the size of the file at the URL. */
  public final class DownloadTask extends AsyncTask<String, Void, Long> {

    @Override
    protected Long doInBackground(final String... urls) {
      try {
        // Only the response's length header is used; -1 stands for an unknown size or a failure.
        return new URL(urls[0]).openConnection().getContentLengthLong();
      } catch (IOException e) {
        return -1L;
      }
    }

    @Override
    protected void onPostExecute(final Long size) {
      if (size > 0) {
        // Example: 5242880 bytes show as 5.00 MB; an unknown size leaves the text as it was.
        DownloadController.this.sizeText.setText(String.format(Locale.US, "%.2f MB", size / 1048576f));
      }
    }
  }
}
