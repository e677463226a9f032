/*
 * Shows one wallpaper and drives its download and application. onCreate reads the preview and
 * wallpaper URLs from the intent, wires a DownloadController to the progress views, sets up Unity
 * Ads around a WallpaperAds holder and loads the preview with Glide. onResume re-points the
 * button, then either polls progress for a file already on disk or starts the download, and
 * reloads ads. onPause and onDestroy undo that work. refreshWallpaperButton chooses between
 * applying a local file behind an interstitial and downloading behind a rewarded ad.
 */
package com.factory.wallpaper.wallpaper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import com.factory.wallpaper.gallery.ActivityGallery;
import com.unity3d.ads.UnityAds;
import com.videofactory.waterfall.wallpaper.R;

import e.ApplyRunnable;
import e.BaseActivity;
import e.DownloadRunnable;

import i1.DownloadCache;

import java.util.HashSet;
import java.util.Timer;

import m0.RewardAction;
import p5.DownloadController;
import p5.DownloadManager;
import p5.DownloadProgressTask;
import p5.DownloadRegistry;
import p5.DownloadRequest;
import p5.DownloadStartRunnable;
import q5.VideoPlayerBase;
import r5.StorageChecker;
import v5.WallpaperPathUtils;
import y5.ConnectivityReceiver;
import y5.UnityAdsListener;
import l6.FileUtils;

public class ActivityWallpaper extends BaseActivity implements DownloadRequest.RequestListener, DownloadManager.DownloadListener {

  public final int requestCode = 2115;

  public WallpaperAds adManager;

  public TextView topLabel;
  public TextView bottomLabel;

  public RelativeLayout setWallpaperButton;

  public DownloadController downloadController;
  public PlayerCallbacks playerCallbacks;
  public ConnectivityReceiver connectivityReceiver;

  public ImageView previewImage;
  /**
   * Both start as intent extras; refreshWallpaperButton replaces both with the local path once the
   * file exists.
   */
  public String previewUrl;
  public String wallpaperUrl;

  public LinearLayout noInternetLayout;

  public ActivityWallpaper() {
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wallpaper);
    this.noInternetLayout = this.findViewById(R.id.activity_wallpaper_no_internet);
    this.previewImage = this.findViewById(R.id.activity_wallpaper_iv);
    this.setWallpaperButton = this.findViewById(R.id.activity_wallpaper_setwallpaper);
    this.topLabel = this.findViewById(R.id.activity_wallpaper_setwallpaper_tv_top);
    this.bottomLabel = this.findViewById(R.id.activity_wallpaper_setwallpaper_tv_bottom);
    // The "u1" extra is read, but its value is not kept.
    this.getIntent().getStringExtra("u1");
    this.previewUrl = this.getIntent().getStringExtra("u2");
    this.wallpaperUrl = this.getIntent().getStringExtra("u3");
    final boolean hasMenu = ViewConfiguration.get(this).hasPermanentMenuKey();
    final boolean hasBack = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    // Without hardware keys the navigation bar overlaps the button, so lift it
    if (!hasMenu && !hasBack) {
      final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.setWallpaperButton.getLayoutParams();
      lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, (int) (lp.bottomMargin * 1.5f));
      this.setWallpaperButton.setLayoutParams(lp);
    }
    final View downloadProgress = this.findViewById(R.id.activity_wallpaper_info_download_wallpaper);
    final DownloadController controller = new DownloadController();
    // The controller keeps this activity as listener and context and holds the four progress
    // views, which onPause and PlayerCallbacks reset directly.
    controller.callback = new DownloadRequest.Callback(controller);
    controller.activity = this;
    controller.listener = this;
    controller.context = this;
    controller.progressView = downloadProgress;
    controller.progressBar = downloadProgress.findViewById(R.id.view_download_wallpaper_progressbar);
    controller.percentsText = downloadProgress.findViewById(R.id.view_download_wallpaper_percents);
    controller.sizeText = downloadProgress.findViewById(R.id.view_download_wallpaper_mb);
    controller.statusText = downloadProgress.findViewById(R.id.view_download_wallpaper_downloading);
    this.downloadController = controller;
    final WallpaperAds ads = new WallpaperAds();
    ads.activity = this;
    final UnityAdsListener adsListener = new UnityAdsListener(ads);
    final String gameId = this.getResources().getString(R.string.unity_ads);
    // The listener wraps the same holder later stored in adManager, so initialization results
    // reach it; requestType starts at NONE until a button tap sets it.
    UnityAds.initialize(this, gameId, false, adsListener);
    ads.requestType = WallpaperAds.AdRequestType.NONE;
    this.adManager = ads;
    // Glide's frame option is in microseconds, so the preview shows the frame at 500 µs. The frame
    // is cached on disk in every form and cross-fades in over 1000 ms.
    com.bumptech.glide.Glide.with(this).load(this.previewUrl).apply(new com.bumptech.glide.request.RequestOptions().frame(500L)).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(1000)).into(this.previewImage);
  }

  @Override
  public final void onDestroy() {
    final DownloadCache cache = DownloadRegistry.get(this);
    final HashSet<String> urls;
    synchronized (cache) {
      // The keys are copied while holding the cache's lock, and cancel runs on that copy outside
      // the lock. The loop therefore never walks the live map while downloads are being cancelled.
      urls = new HashSet<>(cache.contentIndex.entries.keySet());
    }
    for (final String thisUrl : urls) {
      DownloadRegistry.get(this).cancel(thisUrl);
    }
    if (this.adManager != null) {
      if (this.adManager.handler != null) {
        // Drops an ApplyRunnable or DownloadRunnable still waiting from a button tap, so it cannot
        // fire after the screen is gone.
        this.adManager.handler.removeCallbacksAndMessages(null);
      }
      this.adManager.handler = null;
      this.adManager.release();
    }
    super.onDestroy();
  }

  @Override
  public final void onPause() {
    final DownloadController controller = this.downloadController;
    // Stops polling and returns the progress view to 0% and visible, the state onResume expects
    // before it starts polling or downloading again.
    controller.active = false;
    if (controller.timer != null) {
      controller.timer.cancel();
    }
    controller.timer = null;
    controller.percentsText.setText("0%");
    controller.progressBar.setProgress(0);
    controller.progressView.setVisibility(View.VISIBLE);
    if (controller.handler != null) {
      controller.handler.removeCallbacksAndMessages(null);
      controller.handler = null;
    }
    // Detaches the controller from the queue's listeners so it receives no download callbacks
    // while paused.
    if (controller.queue != null) {
      controller.queue.listeners.remove(controller);
      controller.queue = null;
    }
    if (this.playerCallbacks != null) {
      this.playerCallbacks.onPause();
      this.playerCallbacks = null;
    }
    if (this.connectivityReceiver != null) {
      try {
        this.unregisterReceiver(this.connectivityReceiver);
        // Cleared only when unregistering succeeds; on failure the field keeps the receiver.
        this.connectivityReceiver = null;
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
    if (this.adManager != null) {
      this.adManager.release();
    }
    super.onPause();
  }

  @Override
  public final void onResume() {
    // Runs first, so wallpaperUrl may already hold the local path when the checks below use it.
    this.refreshWallpaperButton();
    // The connectivity receiver is registered only while a non-default wallpaper still has no
    // local file.
    if (!this.wallpaperUrl.equals(WallpaperPathUtils.DEFAULT_WALLPAPER) && FileUtils.findLocalFile(this, this.wallpaperUrl) == null) {
      this.registerReceiver(this.connectivityReceiver = new ConnectivityReceiver(this), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }
    ActivityGallery.counter++;
    final DownloadController controller = this.downloadController;
    final String url = this.wallpaperUrl;
    controller.url = url;
    controller.active = true;
    final Context context = controller.context;
    if (FileUtils.findLocalFile(context, url) != null) {
      controller.sizeText.setVisibility(View.GONE);
      controller.statusText.setText("Configuring wallpaper...");
      (controller.timer = new Timer()).schedule(new DownloadProgressTask(controller), 500L, 50L);
    } else {
      controller.percentsText.setText("0%");
      controller.progressBar.setProgress(0);
      controller.new DownloadTask().execute(new String[]{url});
      // A download already running is only polled; otherwise DownloadStartRunnable is posted 500
      // ms later.
      if (DownloadRegistry.isDownloading(context, url)) {
        (controller.timer = new Timer()).schedule(new DownloadProgressTask(controller), 500L, 50L);
      } else {
        new Handler().postDelayed(new DownloadStartRunnable(controller, 0), 500L);
      }
    }
    final WallpaperAds ads = this.adManager;
    ads.url = this.wallpaperUrl;
    // Both ready flags are cleared on every resume, and the two placements reload only when
    // ads.initialized is set.
    ads.rewardedReady = false;
    ads.interstitialReady = false;
    if (ads.initialized) {
      ads.loadAd("Rewarded_Android");
      ads.loadAd("Interstitial_Android");
    }
    super.onResume();
  }

  /** The wallpaper is saved: the button turns to applying it. */
  @Override
  public final void onDownloaded() {
    this.refreshWallpaperButton();
  }

  public final void refreshWallpaperButton() {
    if (FileUtils.findLocalFile(this, this.wallpaperUrl) != null) {
      this.wallpaperUrl = FileUtils.findLocalFile(this, this.wallpaperUrl);
      this.previewUrl = this.wallpaperUrl;
      final String wallpaper = WallpaperPathUtils.getCurrentWallpaper(this);
      // The label reads "Your Wallpaper" only when storage is ready and the current wallpaper
      // equals the local path; otherwise it reads "Set Wallpaper".
      if (StorageChecker.isStorageReady(this) && wallpaper.equals(this.wallpaperUrl)) {
        this.topLabel.setText("Your Wallpaper");
        this.bottomLabel.setText("Advertisement");
      } else {
        this.topLabel.setText("Set Wallpaper");
        this.bottomLabel.setText("Advertisement");
      }
      this.setWallpaperButton.setOnClickListener(view -> {

        if (this.adManager != null) {
          this.adManager.requestType = WallpaperAds.AdRequestType.OPEN_LWP;
          // If the interstitial is ready, it is shown at once. Otherwise it loads unless already
          // loading, is marked pending, and a non-cancelable indeterminate dialog appears with
          // ApplyRunnable posted after 3000 ms. The dialog check stops repeated taps from posting
          // more runnables.
          if (this.adManager.interstitialReady) {
            this.adManager.showAd("Interstitial_Android");
          } else {
            if (!this.adManager.interstitialLoading) {
              this.adManager.loadAd("Interstitial_Android");
            }
            this.adManager.interstitialPending = true;
            if (this.adManager.progressDialog == null || !this.adManager.progressDialog.isShowing()) {
              this.adManager.progressDialog = ProgressDialog.show(this.adManager.activity, "", "Loading... Please wait...", true, false);
              this.adManager.handler = new Handler();
              this.adManager.handler.postDelayed(new ApplyRunnable(this.adManager, 17), 3000L);
            }
          }
        }
        this.refreshWallpaperButton();
        // The counter drops by 10 on each tap, whatever the ad outcome; onResume adds 1 and
        // onReady adds 2.
        ActivityGallery.counter -= 10;
      });
    } else {
      // Built once per refresh and captured by the click lambda, so every tap hands the same
      // manager to a new RewardAction.
      final DownloadManager downloadManager = new DownloadManager();
      downloadManager.context = this;
      downloadManager.listener = this;
      downloadManager.url = this.wallpaperUrl;
      this.setWallpaperButton.setOnClickListener(view -> {

        final WallpaperAds ads = this.adManager;

        if (ads != null) {
          final RewardAction action = new RewardAction(downloadManager, 19);
          // The same action object is stored on the holder and given to DownloadRunnable, so
          // whichever path completes runs the one action.
          ads.rewardAction = action;
          ads.requestType = WallpaperAds.AdRequestType.DOWNLOAD_LWP;
          if (ads.rewardedReady) {
            ads.showAd("Rewarded_Android");
          } else {
            // Both placements are requested only when the rewarded one is not already loading;
            // pending and the 3000 ms DownloadRunnable follow the same pattern as the apply
            // button.
            if (!ads.rewardedLoading) {
              ads.loadAd("Rewarded_Android");
              ads.loadAd("Interstitial_Android");
            }
            ads.rewardedPending = true;
            if (ads.progressDialog == null || !ads.progressDialog.isShowing()) {
              ads.progressDialog = ProgressDialog.show(ads.activity, "", "Loading... Please wait...", true, false);
              ads.handler = new Handler();
              ads.handler.postDelayed(new DownloadRunnable(ads, 14, action), 3000L);
            }
          }
        }
      });
      this.topLabel.setText("Download Wallpaper");
      this.bottomLabel.setText("Watch the advertising video");
    }
  }

  public final class PlayerCallbacks extends VideoPlayerBase {

    public PlayerCallbacks(ActivityWallpaper activity, PlayerView playerView) {
      super(activity, playerView);
    }

    @Override
    public final void onReset() {
      // Resets the shared progress views to 0% and hides them.
      final DownloadController controller = ActivityWallpaper.this.downloadController;
      controller.percentsText.setText("0%");
      controller.progressBar.setProgress(0);
      controller.progressView.setVisibility(View.GONE);
    }

    @Override
    public final void onReady() {
      // Playback replaces the still preview; onPause below makes the image visible again before
      // pausing.
      ActivityWallpaper.this.previewImage.setVisibility(View.GONE);
      final DownloadController controller = ActivityWallpaper.this.downloadController;
      controller.percentsText.setText("0%");
      controller.progressBar.setProgress(0);
      controller.progressView.setVisibility(View.GONE);
      ActivityGallery.counter += 2;
    }

    @Override
    public final void onPause() {
      ActivityWallpaper.this.previewImage.setVisibility(View.VISIBLE);
      super.onPause();
    }

  }

}
