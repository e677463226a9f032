/*
 * Fills a RecyclerView with one image tile per entry in paths, three tiles a row, each loaded with
 * Glide. Call bind once the view and list are ready; the adapter reads paths by position on every
 * bind, so its size sets the tile count. A tap starts ActivityWallpaper with the tile's path.
 */
package com.factory.wallpaper.gallery;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.factory.wallpaper.wallpaper.ActivityWallpaper;

import java.util.ArrayList;

/** Binds a grid of wallpaper paths, each tile a thumbnail that opens the wallpaper screen. */
public final class GalleryBinder {

  public enum GalleryMode { SAVED }

  public final Activity activity;
  public final RecyclerView recyclerView;
  public final ArrayList<String> paths;

  public GalleryBinder(final Activity activity, final GalleryMode mode, final RecyclerView recyclerView, final ArrayList<String> paths) {
    this.activity = activity;
    this.recyclerView = recyclerView;
    this.paths = paths;
  }

  public void bind() {
    // Three columns split the width evenly.
    this.recyclerView.setLayoutManager(new GridLayoutManager(this.activity, 3));
    this.recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final ImageView tile = new ImageView(GalleryBinder.this.activity);
        // Tiles are half the parent's width tall while three share that width, so they are taller
        // than wide: a 1080 px parent gives tiles 360 px wide and 540 px tall.
        tile.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getWidth() / 2));
        tile.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A plain holder is enough, since the item view is the ImageView itself.
        return new RecyclerView.ViewHolder(tile) {
        };
      }

      @Override
      public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final String path = GalleryBinder.this.paths.get(position);
        // The path string goes to Glide as it is, whether a file path or another URI.
        Glide.with(GalleryBinder.this.activity).load(path).into((ImageView) holder.itemView);
        // The listener captures this position's path, and the same path goes into all three
        // extras.
        holder.itemView.setOnClickListener(view -> GalleryBinder.this.activity.startActivity(
            new Intent(GalleryBinder.this.activity, ActivityWallpaper.class).putExtra("u1", path).putExtra("u2", path).putExtra("u3", path)));
      }

      @Override
      public int getItemCount() {
        return GalleryBinder.this.paths.size();
      }
    });
  }
}
