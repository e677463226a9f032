/*
 * The fallback path to the download when the rewarded ad does not arrive; if the ad loads first,
 * onUnityAdsAdLoaded clears rewardedPending and this run does nothing.
 */
package e;

import com.factory.wallpaper.wallpaper.WallpaperAds;

import m0.RewardAction;

/** The rewarded ad's 3 s timeout: if it is still awaited, the action runs without it. */
public final class DownloadRunnable implements Runnable {

  public final WallpaperAds ads;
  public final int id;
  public final RewardAction action;

  public DownloadRunnable(final WallpaperAds ads, final int id, final RewardAction action) {
    this.ads = ads;
    this.id = id;
    this.action = action;
  }

  @Override
  public void run() {
    if (this.ads.rewardedPending) {
      this.ads.dismissDialog();
      // Cleared before the action, so an ad that loads later is kept ready rather than shown.
      this.ads.rewardedPending = false;
      this.action.run();
    }
  }
}
