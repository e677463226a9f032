/*
 * Initialization callback for Unity Ads. It sets the ads object's initialized flag first, then
 * requests loads of the rewarded and the interstitial placements, in that order.
 */
package y5;

import com.factory.wallpaper.wallpaper.WallpaperAds;
import com.unity3d.ads.IUnityAdsInitializationListener;

/** Marks the ads initialized and loads both. */
public final class UnityAdsListener implements IUnityAdsInitializationListener {

  public final WallpaperAds ads;

  public UnityAdsListener(final WallpaperAds ads) {
    this.ads = ads;
  }

  @Override
  public void onInitializationComplete() {
    this.ads.initialized = true;
    this.ads.loadAd("Rewarded_Android");
    this.ads.loadAd("Interstitial_Android");
  }
}
