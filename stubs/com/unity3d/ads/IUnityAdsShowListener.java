// Stand-in for the Unity Ads SDK (see UnityAds).
package com.unity3d.ads;

/**
 * Unity Ads' listener also declares failure, start and click callbacks.
 */
public interface IUnityAdsShowListener {
  void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state);
}
