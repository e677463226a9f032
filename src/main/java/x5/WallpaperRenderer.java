/*
 * The calls engines make on visibility changes and on teardown.
 */
package x5;

/** What an engine draws with while it has a surface. */
public interface WallpaperRenderer {

  void updateVisibility(boolean visible, boolean engineVisible);

  void release();
}
