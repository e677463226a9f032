/*
 * Every instance drives the single static SurfaceRenderer, so that field must be assigned before
 * any instance gets a visibility update. Visibility starts or pauses the shared player, and
 * running records whether this instance last started it, so release pauses only in that case.
 */
package x5;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

import v5.WallpaperPathUtils;

/**
 * The home-screen engine's renderer. The GL shader pipeline is not rebuilt: each ShaderRenderer
 * runs the one shared SurfaceRenderer while its engine is visible.
 */
public final class ShaderRenderer implements WallpaperRenderer {

  public static SurfaceRenderer surfaceRenderer;

  public boolean visible;
  public boolean running;

  @Override
  public void updateVisibility(final boolean visible, final boolean engineVisible) {
    this.visible = visible;
    this.running = visible;
    surfaceRenderer.setPlaying(visible);
  }

  /** Ends only this renderer's use: the shared SurfaceRenderer stays. */
  @Override
  public void release() {
    // Example: engine A becomes visible and starts the player; engine B, never visible, is
    // released with running false and leaves A's playback alone.
    if (this.running) {
      surfaceRenderer.setPlaying(false);
    }
    this.running = false;
  }

  /** Plays the wallpaper current at its start, looped and muted. */
  public static final class SurfaceRenderer {

    public final MediaPlayer mediaPlayer = new MediaPlayer();

    public SurfaceRenderer(final Context context, final Surface surface) {
      this.mediaPlayer.setSurface(surface);
      this.mediaPlayer.setLooping(true);
      this.mediaPlayer.setVolume(0.0f, 0.0f);
      try {
        // The path is read once, here, so a wallpaper chosen later only plays in a newly built
        // SurfaceRenderer. On IOException the player stays unprepared.
        this.mediaPlayer.setDataSource(context, Uri.parse(WallpaperPathUtils.getCurrentWallpaper(context)));
        this.mediaPlayer.prepare();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    public void setPlaying(final boolean playing) {
      if (playing) {
        this.mediaPlayer.start();
      } else if (this.mediaPlayer.isPlaying()) {
        // MediaPlayer allows pause only while started or paused, so a prepared but never started
        // player is left untouched.
        this.mediaPlayer.pause();
      }
    }
  }
}
