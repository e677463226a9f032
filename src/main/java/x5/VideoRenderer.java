/*
 * Drives a MediaPlayer through the State values. updateVisibility loads the current wallpaper when
 * IDLE, starts once prepared, and pauses when hidden. VideoPreparedListener and VideoErrorListener
 * change the same public fields from player callbacks. context, handler and mediaPlayer are never
 * assigned here, so they must be set before any call.
 */
package x5;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;

import v5.WallpaperPathUtils;

/** Plays the current wallpaper on the preview engine's surface while it is visible. */
public final class VideoRenderer implements WallpaperRenderer {

  public enum State { IDLE, PREPARING, PREPARED, STARTED, PAUSED, RELEASED }

  public Context context;
  public boolean visible;
  public boolean prepared;
  public Handler handler;
  public MediaPlayer mediaPlayer;
  public State state;

  /** Sets the data source and prepares it; started in VideoPreparedListener when visible. */
  public void play(final String path) {
    try {
      this.mediaPlayer.setDataSource(this.context, Uri.parse(path));
      // The state becomes PREPARING only after setDataSource succeeds; on IOException it keeps its
      // old value.
      this.state = State.PREPARING;
      this.mediaPlayer.prepareAsync();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void updateVisibility(final boolean visible, final boolean engineVisible) {
    this.visible = visible;
    if (visible && this.state == State.IDLE) {
      play(WallpaperPathUtils.getCurrentWallpaper(this.context));
    } else if (visible && this.prepared && this.state != State.STARTED) {
      this.mediaPlayer.start();
      this.state = State.STARTED;
    } else if (!visible && this.state == State.STARTED) {
      this.mediaPlayer.pause();
      this.state = State.PAUSED;
    }
  }

  @Override
  public void release() {
    this.mediaPlayer.release();
    // Clearing prepared, together with RELEASED matching no branch, keeps updateVisibility from
    // touching the released player.
    this.prepared = false;
    this.state = State.RELEASED;
  }
}
