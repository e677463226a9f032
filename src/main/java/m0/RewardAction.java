/*
 * Links the rewarded ad to the download: WallpaperAds and DownloadRunnable run it, and run starts
 * the DownloadManager, which works on its own thread.
 */
package m0;

import p5.DownloadManager;

/** What a watched rewarded ad earns: the download. */
public final class RewardAction implements Runnable {

  public final DownloadManager downloadManager;
  public final int id;

  public RewardAction(final DownloadManager downloadManager, final int id) {
    this.downloadManager = downloadManager;
    this.id = id;
  }

  @Override
  public void run() {
    this.downloadManager.start();
  }
}
