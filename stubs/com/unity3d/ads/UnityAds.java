// Stand-in for the Unity Ads SDK: an ad service is not rebuilt. It shows no ad; it answers on the
// main looper: initialization complete, ad loaded, show complete as COMPLETED.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {

  /**
   * Only COMPLETED exists here; Unity Ads also defines SKIPPED.
   */
  public enum UnityAdsShowCompletionState { COMPLETED }

  private static final Handler main = new Handler(Looper.getMainLooper());

  /**
   * Ignores context, gameId and testMode.
   */
  public static void initialize(final Context context, final String gameId, final boolean testMode,
      final IUnityAdsInitializationListener listener) {
    main.post(listener::onInitializationComplete);
  }

  public static void load(final String placementId, final IUnityAdsLoadListener listener) {
    main.post(() -> listener.onUnityAdsAdLoaded(placementId));
  }

  public static void show(final Activity activity, final String placementId, final IUnityAdsShowListener listener) {
    main.post(() -> listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED));
  }
}
