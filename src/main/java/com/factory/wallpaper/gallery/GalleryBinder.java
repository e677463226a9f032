package com.factory.wallpaper.gallery;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/** Binds a grid of wallpaper paths, each tile a thumbnail. */
public final class GalleryBinder {

  public enum GalleryMode { SAVED }

  public final Activity activity;
  public final GalleryMode mode;
  public final RecyclerView recyclerView;
  public final ArrayList<String> paths;

  public GalleryBinder(final Activity activity, final GalleryMode mode, final RecyclerView recyclerView, final ArrayList<String> paths) {
    this.activity = activity;
    this.mode = mode;
    this.recyclerView = recyclerView;
    this.paths = paths;
  }

  public void bind() {
    this.recyclerView.setLayoutManager(new GridLayoutManager(this.activity, 3));
    this.recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

      @NonNull
      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final ImageView tile = new ImageView(GalleryBinder.this.activity);
        final int height = (int) (180 * GalleryBinder.this.activity.getResources().getDisplayMetrics().density);
        tile.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        tile.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new RecyclerView.ViewHolder(tile) {
        };
      }

      @Override
      public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        Glide.with(GalleryBinder.this.activity).load(GalleryBinder.this.paths.get(position)).into((ImageView) holder.itemView);
      }

      @Override
      public int getItemCount() {
        return GalleryBinder.this.paths.size();
      }
    });
  }
}
