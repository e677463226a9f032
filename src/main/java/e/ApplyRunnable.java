/*
 * The fallback path to WallpaperAds.apply when the interstitial does not arrive; if the ad loads
 * first, onUnityAdsAdLoaded clears interstitialPending and this run does nothing.
 */
package e;

import com.factory.wallpaper.wallpaper.WallpaperAds;

/** The interstitial's 3 s timeout: if it is still awaited, the wallpaper is applied without it. */
public final class ApplyRunnable implements Runnable {

  public final WallpaperAds ads;
  public final int id;

  public ApplyRunnable(final WallpaperAds ads, final int id) {
    this.ads = ads;
    this.id = id;
  }

  @Override
  public void run() {
    if (this.ads.interstitialPending) {
      this.ads.dismissDialog();
      // Cleared before apply, so an ad that loads later is kept ready rather than shown.
      this.ads.interstitialPending = false;
      this.ads.apply();
    }
  }
}
