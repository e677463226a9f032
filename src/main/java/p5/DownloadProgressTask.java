/*
 * Polls the controller's download from a Timer thread and redraws progress on the main thread.
 * Each tick posts show, which takes its percent from a local copy or from the joined
 * DownloadRequest, joins a request for the URL when none is held or the held one stopped, and at
 * 100 stops the timer and starts playback.
 */
package p5;

import android.os.Handler;
import android.os.Looper;

import com.factory.wallpaper.wallpaper.ActivityWallpaper;
import com.videofactory.waterfall.wallpaper.R;

import java.util.TimerTask;

import l6.FileUtils;

/**
 * Every 50 ms shows the percent of the controller's download (a local file runs from 0 to 100);
 * at 100 % plays the file in the screen's PlayerView.
 */
public final class DownloadProgressTask extends TimerTask {

  public final DownloadController controller;
  private int localPercent;

  public DownloadProgressTask(final DownloadController controller) {
    this.controller = controller;
    // The constructor sets the main-thread handler that run posts to.
    controller.handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void run() {
    final Handler handler = this.controller.handler;
    if (handler != null) {
      // Views may only change on the main thread, so the work is posted to its looper.
      handler.post(this::show);
    }
  }

  private void show() {
    final DownloadController c = this.controller;
    // Ticks already posted do nothing once the timer is cancelled or the controller is inactive.
    if (!c.active || c.timer == null) {
      return;
    }
    final String local = FileUtils.findLocalFile(c.context, c.url);
    // A local copy climbs 5 per tick: 20 ticks, about one second at 50 ms, to reach 100.
    int percent = local != null ? (this.localPercent = Math.min(100, this.localPercent + 5)) : c.callback.percent;
    if (local == null && (c.queue == null || c.queue.stopped)) {
      // Joins the URL's (new) download in the cache
      final DownloadRequest request = DownloadRegistry.get(c.context).contentIndex.entries.get(c.url);
      if (request == null) {
        return;
      }
      (c.queue = request).listeners.add(c);
      percent = c.callback.percent = request.percent;
    }
    c.percentsText.setText(percent + "%");
    c.progressBar.setProgress(percent);
    // Reached once: the timer is cancelled and nulled, so later posted ticks return at the check
    // above.
    if (percent == 100) {
      c.timer.cancel();
      c.timer = null;
      final ActivityWallpaper activity = c.activity;
      activity.playerCallbacks = activity.new PlayerCallbacks(activity, activity.findViewById(R.id.activity_wallpaper_player));
      activity.playerCallbacks.play(local != null ? local : c.queue.file.getPath());
    }
  }
}
