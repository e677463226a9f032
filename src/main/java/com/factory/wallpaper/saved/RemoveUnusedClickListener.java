/*
 * Asks for confirmation and, on Yes, deletes the saved wallpaper files except the bundled default
 * and the current wallpaper. It then rebinds the saved gallery from a fresh listing and shows a
 * toast with the count. One DialogInterface listener serves both buttons and branches on which; No
 * only cancels the dialog.
 */
package com.factory.wallpaper.saved;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.factory.wallpaper.gallery.GalleryBinder;
import com.videofactory.waterfall.wallpaper.R;

import java.io.File;
import java.util.ArrayList;

import l6.FileUtils;
import r5.StorageChecker;
import v5.WallpaperPathUtils;

public final class RemoveUnusedClickListener implements View.OnClickListener {

  public final ActivitySaved activity;

  public RemoveUnusedClickListener(final ActivitySaved activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(final View view) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            final ArrayList<String> saved = FileUtils.getSavedList(activity);
            // The bundled default wallpaper and the one currently in use are never deleted
            saved.remove(WallpaperPathUtils.DEFAULT_WALLPAPER);
            // The current wallpaper is taken out of the list only when storage is ready; otherwise
            // it stays in the list and is treated like the rest.
            if (StorageChecker.isStorageReady(activity)) {
              final String currentWallpaper = WallpaperPathUtils.getCurrentWallpaper(activity);
              // Keeps the text after the last '/': "/a/b/clip.mp4" becomes "clip.mp4" and is
              // matched as that name inside the saved directory. With no '/', lastIndexOf gives
              // -1, so the whole string is kept.
              final String currentWallpaperName = currentWallpaper.substring(currentWallpaper.lastIndexOf('/') + 1);
              final File savedDir = FileUtils.getSavedDirectory(activity);
              saved.remove(new File(savedDir, currentWallpaperName).getAbsolutePath());
            }
            for (final String path : saved) {
              final File file = new File(path);
              if (file.exists()) {
                file.delete();
              }
            }
            // This is the size of the list after the two exclusions, and it includes paths whose
            // file did not exist.
            final int items = saved.size();
            dialog.cancel();
            final RecyclerView recyclerView = activity.findViewById(R.id.activity_saved_rv);
            // The list is read from disk again, so the grid shows only the files that remain after
            // the deletions.
            new GalleryBinder(activity, GalleryBinder.GalleryMode.SAVED, recyclerView, FileUtils.getSavedList(activity)).bind();
            if (items >= 1) {
              Toast.makeText(activity, "You remove: " + items + " Live Wallpapers", Toast.LENGTH_LONG).show();
            }else {
              Toast.makeText(activity, "You cant remove any Live Wallpapers", Toast.LENGTH_LONG).show();
            }
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE: {
            dialog.cancel();
            break;
          }
          default: {
            break;
          }
        }
      }

    };
    builder.setTitle("Remove all unused Live Wallpapers?");
    builder.setPositiveButton("Yes", clickListener);
    builder.setNegativeButton("No", clickListener);
    builder.create().show();
  }
}
