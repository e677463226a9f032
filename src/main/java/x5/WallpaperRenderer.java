package x5;

/** What a wallpaper engine draws with between onSurfaceCreated and onSurfaceDestroyed. */
public interface WallpaperRenderer {

  /** visible: as last reported to the engine; engineVisible: the engine's isVisible(). */
  void updateVisibility(boolean visible, boolean engineVisible);

  void release();
}
