/*
 * Robolectric tests for the saved-wallpapers screen: grid contents, the back and more buttons, the
 * remove-unused dialog and the ad session lifecycle. The controller is built but not set up, so
 * each test can place files in the saved directory before the activity reads it.
 */
package com.factory.wallpaper.saved;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.videofactory.waterfall.wallpaper.R;

import java.io.File;

import l6.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import v5.WallpaperPathUtils;

@RunWith(RobolectricTestRunner.class)
public class ActivitySavedTest {

  private final ActivityController<ActivitySaved> controller = Robolectric.buildActivity(ActivitySaved.class);

  private File saved(String name) throws Exception {
    // Creates an empty file; createNewFile leaves an existing file as it is.
    final File file = new File(FileUtils.getSavedDirectory(controller.get()), name);
    file.createNewFile();
    return file;
  }

  private RecyclerView grid() {
    return controller.get().findViewById(R.id.activity_saved_rv);
  }

  private void remove(int button) {
    controller.get().findViewById(R.id.activity_saved_iv_remove).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    // Idling lets the toast and the refreshed adapter appear before the asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void gridShowsTheBundledWallpaperThenEverySavedFile() throws Exception {
    saved("a.mp4");
    saved("b.mp4");
    controller.setup();
    shadowOf(Looper.getMainLooper()).idle();
    // Two saved files plus the bundled wallpaper, listed first, give three tiles.
    assertEquals(3, grid().getChildCount());
    assertEquals(WallpaperPathUtils.DEFAULT_WALLPAPER, FileUtils.getSavedList(controller.get()).get(0));
  }

  @Test
  public void backClosesAndMoreOpensTheStorePage() {
    controller.setup();
    controller.get().findViewById(R.id.activity_saved_iv_more).performClick();
    final Intent intent = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("market://details?id=com.videofactory.waterfall.wallpaper", intent.getDataString());
    controller.get().findViewById(R.id.activity_saved_iv_back).performClick();
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void removeUnusedKeepsTheCurrentWallpaperOnlyWhileStorageIsReady() throws Exception {
    final File current = saved("current.mp4");
    final File other = saved("other.mp4");
    // The current wallpaper is a remote URL that shares only the file name with current.mp4, and
    // the test shows that is enough to keep the file.
    WallpaperPathUtils.setCurrentWallpaper(controller.get(), "https://host/dir/current.mp4");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    controller.setup();

    // Cancelling deletes nothing and dismisses the dialog.
    remove(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(other.exists());
    assertFalse(ShadowDialog.getLatestDialog().isShowing());

    remove(DialogInterface.BUTTON_POSITIVE);
    assertFalse(other.exists());
    assertTrue(current.exists());
    assertEquals("You remove: 1 Live Wallpapers", ShadowToast.getTextOfLatestToast());
    // What is left is the bundled wallpaper and current.mp4.
    assertEquals(2, grid().getAdapter().getItemCount());

    remove(DialogInterface.BUTTON_POSITIVE);
    assertEquals("You cant remove any Live Wallpapers", ShadowToast.getTextOfLatestToast());

    // With storage not mounted, the current wallpaper is no longer protected and is removed too,
    // leaving only the bundled entry.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    remove(DialogInterface.BUTTON_POSITIVE);
    assertFalse(current.exists());
    assertEquals(1, grid().getAdapter().getItemCount());
  }

  @Test
  public void everyResumeAfterAStopStartsAnAdSessionAndPauseReleasesIt() {
    final ActivitySaved activity = controller.setup().get();
    // The first resume after setup starts no session; only a resume that follows a stop does, and
    // pause clears it again.
    assertNull(activity.adSession);
    controller.pause().stop().restart().start().resume();
    assertNotNull(activity.adSession);
    shadowOf(Looper.getMainLooper()).idle();
    controller.pause();
    assertNull(activity.adSession);
  }
}
