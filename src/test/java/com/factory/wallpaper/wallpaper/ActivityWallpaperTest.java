/*
 * End-to-end Robolectric tests for the wallpaper screen against a local HTTP server that serves
 * the bundled raw clip for any path. They cover opening a saved tile, downloading a remote clip
 * into the cache, and the rewarded and interstitial ad flow up to the live-wallpaper chooser. They
 * also cover the offline layout and how pause, resume and destroy treat a running download.
 * Downloads run on background threads, so every wait goes through until.
 */
package com.factory.wallpaper.wallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.factory.wallpaper.saved.ActivitySaved;
import com.factory.wallpaper.service.WallpaperService;
import com.sun.net.httpserver.HttpServer;
import com.videofactory.waterfall.wallpaper.R;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import l6.FileUtils;
import p5.DownloadRegistry;
import p5.DownloadRequest;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import v5.WallpaperPathUtils;

@RunWith(RobolectricTestRunner.class)
public class ActivityWallpaperTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private byte[] clip;
  private HttpServer server;
  private String url;
  private ActivityController<ActivityWallpaper> controller;

  // /slow.mp4 waits 3 s after its first bytes
  @Before
  public void serve() throws Exception {
    // The clip must be longer than 1000 bytes, since the handler sends that much before any pause.
    clip = Files.readAllBytes(new File("src/main/res/raw/wallpaper.mp4").toPath());
    // Port 0 lets the system pick a free loopback port, which is read back to build url.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // The full length is announced up front, so the client can know the size while the body is
      // still arriving.
      exchange.sendResponseHeaders(200, clip.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(clip, 0, 1000);
        out.flush();
        Thread.sleep(exchange.getRequestURI().getPath().equals("/slow.mp4") ? 3000 : 0);
        out.write(clip, 1000, clip.length - 1000);
      } catch (Exception e) {
        exchange.close();
      }
    });
    // A cached pool keeps a sleeping slow response from blocking other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private static void until(BooleanSupplier condition) throws Exception {
    // Polls for up to 15 s of wall time. Each round advances the main looper clock by 50 ms, so
    // delayed tasks such as polling timers fire, then sleeps briefly for the download threads.
    for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  private ActivityWallpaper open(Intent intent) {
    controller = Robolectric.buildActivity(ActivityWallpaper.class, intent).setup();
    return controller.get();
  }

  private ActivityWallpaper open(String path) {
    // The same path goes into all three extras.
    return open(new Intent(context, ActivityWallpaper.class).putExtra("u1", path).putExtra("u2", path).putExtra("u3", path));
  }

  private static String text(TextView view) {
    return view.getText().toString();
  }

  private static String label(ActivityWallpaper activity) {
    return activity.topLabel.getText() + " / " + activity.bottomLabel.getText();
  }

  // PlayerCallbacks.onReady hid the preview image and the progress view
  private static BooleanSupplier playing(ActivityWallpaper activity) {
    return () -> activity.playerCallbacks != null && activity.previewImage.getVisibility() == View.GONE
        && activity.downloadController.progressView.getVisibility() == View.GONE;
  }

  @Test
  public void aSavedTileOpensTheLocalWallpaperAndPlaysIt() throws Exception {
    Files.write(new File(FileUtils.getSavedDirectory(context), "clip.mp4").toPath(), clip);
    final ActivitySaved saved = Robolectric.buildActivity(ActivitySaved.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    ((RecyclerView) saved.findViewById(R.id.activity_saved_rv)).getChildAt(1).performClick();
    // Child 0 is the bundled wallpaper, so clicking child 1 starts an intent for the clip written
    // above.
    final ActivityWallpaper activity = open(shadowOf(saved).getNextStartedActivity());
    assertEquals("Set Wallpaper / Advertisement", label(activity));
    assertEquals("Configuring wallpaper...", text(activity.downloadController.statusText));
    assertEquals(View.GONE, activity.downloadController.sizeText.getVisibility());
    until(() -> text(activity.downloadController.percentsText).equals("50%"));
    until(playing(activity));
  }

  @Test
  public void aRemoteWallpaperDownloadsIntoTheCacheAndPlays() throws Exception {
    final ActivityWallpaper activity = open(url);
    assertEquals("Download Wallpaper / Watch the advertising video", label(activity));
    until(() -> text(activity.downloadController.sizeText).equals("0.00 MB"));
    until(playing(activity));
    // The download is kept in the DownloadRegistry content index under its URL, and the entry's
    // file exists.
    assertTrue(DownloadRegistry.get(context).contentIndex.entries.get(url).file.isFile());
  }

  @Test
  public void downloadBehindTheRewardedAdThenSetBehindTheTimedOutInterstitial() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    final ActivityWallpaper activity = open(url);
    until(() -> activity.adManager.rewardedReady);
    // The first click, with the rewarded ad ready, downloads and saves the clip; the labels switch
    // to the set mode once that is done.
    activity.setWallpaperButton.performClick();
    until(() -> "Set Wallpaper".equals(activity.topLabel.getText().toString()));
    final String file = new File(FileUtils.getSavedDirectory(context), "clip.mp4").getAbsolutePath();
    // The saved copy is named after the last path segment of the URL.
    assertTrue(FileUtils.getSavedList(context).contains(file));

    // Making the interstitial look still loading makes the second click wait behind a dialog.
    activity.adManager.interstitialReady = false;
    activity.adManager.interstitialLoading = true;
    activity.setWallpaperButton.performClick();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // Advancing the looper by 3 s ends that wait; the wallpaper is then set and the live-wallpaper
    // chooser is started for a result.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(file, WallpaperPathUtils.getCurrentWallpaper(context));
    final ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(2115, chooser.requestCode);
    assertEquals(new ComponentName(context, WallpaperService.class), chooser.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    assertEquals("Your Wallpaper", activity.topLabel.getText().toString());
  }

  @Test
  public void offlineShowsTheNoInternetLayoutAndBackOnlineTheDownloadGoesOn() throws Exception {
    final ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    // The default active network is kept so the online state can be restored later.
    final NetworkInfo online = manager.getActiveNetworkInfo();
    final ActivityWallpaper activity = open(url.replace("clip", "slow"));
    until(() -> activity.downloadController.queue != null);
    // The download failed while offline
    DownloadRegistry.get(context).cancel(activity.downloadController.url);
    // First null, then online: each broadcast reaches the activity's receiver, which shows the
    // layout and then hides it and restarts the download.
    for (NetworkInfo network : new NetworkInfo[] {null, online}) {
      shadowOf(manager).setActiveNetworkInfo(network);
      context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(network == null ? View.VISIBLE : View.GONE, activity.noInternetLayout.getVisibility());
    }
    // Playback shows the restarted download finished.
    until(playing(activity));
  }

  @Test
  public void leavingStopsThePollingAndDestroyCancelsTheDownload() throws Exception {
    // The slow path holds the download mid-body for 3 s, long enough to pause and resume around
    // it.
    final ActivityWallpaper activity = open(url.replace("clip", "slow"));
    until(() -> text(activity.downloadController.percentsText).equals("50%"));
    final DownloadRequest request = activity.downloadController.queue;
    // Pausing stops the timer, resets the percent text and detaches the controller from the
    // request's listeners, while the request itself keeps running.
    controller.pause();
    assertNull(activity.downloadController.timer);
    assertEquals("0%", text(activity.downloadController.percentsText));
    assertFalse(request.listeners.contains(activity.downloadController));
    // The running download is only polled again
    controller.resume();
    until(() -> text(activity.downloadController.percentsText).equals("50%"));
    assertSame(request, activity.downloadController.queue);
    // Destroying cancels the download: the content index empties, the request stops, and its
    // directory is cleared.
    controller.pause().stop().destroy();
    assertTrue(DownloadRegistry.get(context).contentIndex.entries.isEmpty());
    until(() -> request.stopped && request.file.getParentFile().list().length == 0);
    // Only the bundled wallpaper remains in the saved list, since nothing was saved.
    assertEquals(1, FileUtils.getSavedList(context).size());
  }
}
