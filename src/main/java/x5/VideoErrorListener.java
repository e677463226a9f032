/*
 * On a playback error, resets the preview player to idle, sets looping and zero volume again, and
 * posts a replay of the bundled wallpaper.
 */
package x5;

import android.content.Context;
import android.media.MediaPlayer;

import v5.WallpaperPathUtils;

/** Resets the player and recovers with the bundled wallpaper. */
public final class VideoErrorListener implements MediaPlayer.OnErrorListener {

  public final VideoRenderer renderer;
  public final Context context;

  public VideoErrorListener(final VideoRenderer renderer, final Context context) {
    this.renderer = renderer;
    this.context = context;
  }

  @Override
  public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
    mediaPlayer.reset();
    mediaPlayer.setLooping(true);
    mediaPlayer.setVolume(0.0f, 0.0f);
    this.renderer.prepared = false;
    this.renderer.state = VideoRenderer.State.IDLE;
    this.renderer.handler.post(() -> {
      // The task skips if the state left IDLE in the meantime, for example because
      // updateVisibility already began a play, so setDataSource is not called twice.
      if (this.renderer.state == VideoRenderer.State.IDLE) {
        this.renderer.play(WallpaperPathUtils.DEFAULT_WALLPAPER);
      }
    });
    // Returning true marks the error as handled, so MediaPlayer does not go on to call the
    // completion listener.
    return true;
  }
}
