/*
 * Robolectric tests for the live-wallpaper service's two kinds of engine. A preview engine plays
 * through VideoRenderer; a home-screen engine plays through the static
 * ShaderRenderer.SurfaceRenderer and registers a screen-on receiver. Each engine is built by hand
 * up to a created surface. Every visibility change is followed by a main-looper idle so posted
 * prepare and start work runs.
 */
package com.factory.wallpaper.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;
import v5.WallpaperPathUtils;
import x5.ShaderRenderer;
import x5.VideoRenderer;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {

  private static final String CLIP = "/saved/clip.mp4";
  private final WallpaperService service = Robolectric.setupService(WallpaperService.class);
  private final Intent screenOn = new Intent(Intent.ACTION_SCREEN_ON);

  private DataSource source(String path) {
    return DataSource.toDataSource(service, Uri.parse(path));
  }

  @Before
  public void media() {
    // ShadowMediaPlayer prepares only sources it has media info for; both get a 1000 ms duration
    // and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(source(CLIP), new ShadowMediaPlayer.MediaInfo(1000, 0));
    ShadowMediaPlayer.addMediaInfo(source(WallpaperPathUtils.DEFAULT_WALLPAPER), new ShadowMediaPlayer.MediaInfo(1000, 0));
    WallpaperPathUtils.setCurrentWallpaper(service, CLIP);
    // The static renderer is cleared so this test's engine does not reuse an earlier one.
    ShaderRenderer.surfaceRenderer = null;
  }

  // Sets only what Robolectric does not attach
  private WallpaperService.LiveEngine engine(boolean preview) throws Exception {
    final WallpaperService.LiveEngine engine = (WallpaperService.LiveEngine) service.onCreateEngine();
    final Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
    // allocateInstance creates the wrapper without running its constructor; only mIsPreview is
    // set, and it selects the kind of engine.
    final Object wrapper = unsafe.allocateInstance(Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
    ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
    ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
    ReflectionHelpers.setField(engine, "mDisplayContext", service);
    engine.onCreate(engine.getSurfaceHolder());
    engine.onSurfaceCreated(engine.getSurfaceHolder());
    return engine;
  }

  private static void visible(WallpaperService.LiveEngine engine, boolean visible) {
    engine.onVisibilityChanged(visible);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void previewEnginePlaysTheCurrentWallpaperWhileVisible() throws Exception {
    final WallpaperService.LiveEngine engine = engine(true);
    final MediaPlayer player = ((VideoRenderer) engine.renderer).mediaPlayer;
    // Trace: the IDLE state leads to play(CLIP) and prepareAsync, the idle runs onPrepared, and
    // because the engine is visible the player starts.
    visible(engine, true);
    assertTrue(player.isPlaying() && player.isLooping());
    assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
    assertEquals(source(CLIP), shadowOf(player).getDataSource());
    visible(engine, false);
    assertFalse(player.isPlaying());
    // Showing again from PAUSED restarts the prepared player without a new prepare.
    visible(engine, true);
    assertTrue(player.isPlaying());

    shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    // The error resets the player and posts a play of the bundled URI; the idle runs it, prepares
    // it and, since the engine is still visible, starts it.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(player.isPlaying());
    assertEquals(source(WallpaperPathUtils.DEFAULT_WALLPAPER), shadowOf(player).getDataSource());

    engine.onSurfaceDestroyed(engine.getSurfaceHolder());
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    visible(engine, true);
    // Once the surface is gone the engine holds no renderer, and a later visibility change leaves
    // it null.
    assertNull(engine.renderer);
  }

  @Test
  public void homeScreenEnginePlaysTheSharedRendererAndFollowsScreenOn() throws Exception {
    final WallpaperService.LiveEngine engine = engine(false);
    // Creating the home-screen surface registers exactly one screen-on receiver.
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(screenOn).size());
    final MediaPlayer player = ShaderRenderer.surfaceRenderer.mediaPlayer;
    visible(engine, true);
    assertTrue(player.isPlaying());
    assertEquals(source(CLIP), shadowOf(player).getDataSource());
    visible(engine, false);
    assertFalse(player.isPlaying());

    // The screen-on receiver resumes playback from the engine's visible field; onVisibilityChanged
    // is bypassed here.
    engine.visible = true;
    service.sendBroadcast(screenOn);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(player.isPlaying());

    engine.onDestroy();
    // A second onDestroy must not throw, and afterwards no screen-on receiver remains.
    engine.onDestroy();
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(screenOn).isEmpty());
  }
}
