/*
 * Shows one interstitial per session by chaining steps. start initializes Unity Ads, the
 * initialization callback loads the placement, and the load callback shows it. release clears the
 * activity, and each later step checks that field, so a step reached after release stops there. A
 * step already past its check still runs.
 */
package r5;

import android.app.Activity;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.videofactory.waterfall.wallpaper.R;

/** One interstitial: initialized, loaded, then shown while the session is not released. */
public final class AdSession implements IUnityAdsLoadListener, IUnityAdsShowListener {

  public static final String PLACEMENT = "Interstitial_Android";

  public Activity activity;

  public AdSession(final Activity activity) {
    this.activity = activity;
  }

  public void start() {
    UnityAds.initialize(this.activity, this.activity.getString(R.string.unity_ads), false, () -> {
      if (this.activity != null) {
        UnityAds.load(PLACEMENT, this);
      }
    });
  }

  @Override
  public void onUnityAdsAdLoaded(final String placementId) {
    if (this.activity != null) {
      UnityAds.show(this.activity, placementId, this);
    }
  }

  @Override
  public void onUnityAdsShowComplete(final String placementId, final UnityAds.UnityAdsShowCompletionState state) {
  }

  public void release() {
    this.activity = null;
  }
}
