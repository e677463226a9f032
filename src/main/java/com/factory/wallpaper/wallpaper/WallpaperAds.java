/*
 * Tracks ad state for the wallpaper screen with Unity Ads and turns finished ads into actions.
 * Placements whose id starts with Rewarded use the rewarded flags, others the interstitial ones;
 * each kind goes from loading to ready on load and back to not ready on show. A pending flag marks
 * a tap that waits for an ad: onUnityAdsAdLoaded then shows it at once, while ApplyRunnable and
 * DownloadRunnable act without the ad if it stays pending. requestType decides what a completed ad
 * does.
 */
package com.factory.wallpaper.wallpaper;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;

import com.factory.wallpaper.service.WallpaperService;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import l6.FileUtils;
import m0.RewardAction;
import v5.WallpaperPathUtils;

/** The wallpaper screen's ads: the interstitial leads to apply(), the rewarded ad to rewardAction. */
public final class WallpaperAds implements IUnityAdsLoadListener, IUnityAdsShowListener {

  public enum AdRequestType { NONE, OPEN_LWP, DOWNLOAD_LWP }

  public ActivityWallpaper activity;
  public AdRequestType requestType;
  public boolean initialized;
  public String url;
  public boolean rewardedReady;
  public boolean rewardedLoading;
  public boolean rewardedPending;
  public boolean interstitialReady;
  public boolean interstitialLoading;
  public boolean interstitialPending;
  public ProgressDialog progressDialog;
  public Handler handler;
  public RewardAction rewardAction;

  /**
   * A case-sensitive prefix test; every other id counts as interstitial.
   */
  private static boolean rewarded(final String placementId) {
    return placementId.startsWith("Rewarded");
  }

  public void loadAd(final String placementId) {
    if (rewarded(placementId)) {
      this.rewardedLoading = true;
    } else {
      this.interstitialLoading = true;
    }
    UnityAds.load(placementId, this);
  }

  public void showAd(final String placementId) {
    if (rewarded(placementId)) {
      // Cleared before showing, so a loaded ad is shown once and needs a new load after.
      this.rewardedReady = false;
    } else {
      this.interstitialReady = false;
    }
    UnityAds.show(this.activity, placementId, this);
  }

  /** A loaded ad is ready; one that a tap waits for is shown at once. */
  @Override
  public void onUnityAdsAdLoaded(final String placementId) {
    final boolean rewarded = rewarded(placementId);
    // Read before the flags are reset, since the reset clears pending.
    final boolean pending = rewarded ? this.rewardedPending : this.interstitialPending;
    if (rewarded) {
      this.rewardedLoading = this.rewardedPending = false;
      this.rewardedReady = true;
    } else {
      this.interstitialLoading = this.interstitialPending = false;
      this.interstitialReady = true;
    }
    // Only a tap still waiting shows the ad; once a timeout runnable has cleared pending, the ad
    // stays ready instead.
    if (pending) {
      dismissDialog();
      showAd(placementId);
    }
  }

  @Override
  public void onUnityAdsShowComplete(final String placementId, final UnityAds.UnityAdsShowCompletionState state) {
    // A completed rewarded ad runs rewardAction only for DOWNLOAD_LWP, and an interstitial applies
    // only for OPEN_LWP; any other pair, and NONE, does nothing. The completion state is not read,
    // so every state acts the same.
    if (rewarded(placementId) && this.requestType == AdRequestType.DOWNLOAD_LWP) {
      this.rewardAction.run();
    } else if (!rewarded(placementId) && this.requestType == AdRequestType.OPEN_LWP) {
      apply();
    }
  }

  /** Makes url's file the current wallpaper and opens the system's chooser for it. */
  public void apply() {
    // url is first mapped to its local copy through findLocalFile.
    WallpaperPathUtils.setCurrentWallpaper(this.activity, FileUtils.findLocalFile(this.activity, this.url));
    final Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this.activity, WallpaperService.class));
    // The chooser's result comes back to the activity under its requestCode.
    this.activity.startActivityForResult(intent, this.activity.requestCode);
    this.activity.refreshWallpaperButton();
  }

  public void dismissDialog() {
    if (this.progressDialog != null && this.progressDialog.isShowing()) {
      this.progressDialog.dismiss();
    }
  }

  /**
   * Loading and pending flags stay as they are, so a load in flight still marks its ad ready.
   */
  public void release() {
    dismissDialog();
    this.rewardedReady = false;
    this.interstitialReady = false;
  }
}
