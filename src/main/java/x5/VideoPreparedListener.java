/*
 * Marks the renderer PREPARED and reruns its visibility check. A visible renderer starts at once;
 * a hidden one waits for a later updateVisibility(true).
 */
package x5;

import android.media.MediaPlayer;

/** Marks the renderer prepared and starts it when it is visible. */
public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

  public final VideoRenderer renderer;

  public VideoPreparedListener(final VideoRenderer renderer) {
    this.renderer = renderer;
  }

  @Override
  public void onPrepared(final MediaPlayer mediaPlayer) {
    this.renderer.prepared = true;
    this.renderer.state = VideoRenderer.State.PREPARED;
    this.renderer.updateVisibility(this.renderer.visible, this.renderer.visible);
  }
}
