/*
 * Wraps one ExoPlayer bound to a PlayerView that plays a single URI on repeat at zero volume.
 * Subclasses get onReset before each new item and onReady each time the player reaches the ready
 * state. The player is built and attached once, in the constructor, and released in onPause, after
 * which this instance cannot play again.
 */
package q5;

import android.app.Activity;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

/** An ExoPlayer on the PlayerView, looped and muted. */
public abstract class VideoPlayerBase implements Player.Listener {

  public final PlayerView playerView;
  public final ExoPlayer player;

  public VideoPlayerBase(final Activity activity, final PlayerView playerView) {
    this.playerView = playerView;
    this.player = new ExoPlayer.Builder(activity).build();
    this.player.setRepeatMode(Player.REPEAT_MODE_ALL);
    this.player.setVolume(0f);
    this.player.addListener(this);
    playerView.setPlayer(this.player);
  }

  public void play(final String uri) {
    onReset();
    this.player.setMediaItem(MediaItem.fromUri(uri));
    this.player.prepare();
    this.player.play();
  }

  @Override
  public void onPlaybackStateChanged(final int state) {
    if (state == Player.STATE_READY) {
      onReady();
    }
  }

  public abstract void onReset();

  public abstract void onReady();

  /** Releases the player. */
  public void onPause() {
    // The view is detached first so it no longer points at a player that is about to be released.
    this.playerView.setPlayer(null);
    this.player.release();
  }
}
