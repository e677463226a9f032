/*
 * Runs the live wallpaper: each engine builds a renderer when its surface is created and releases
 * it when the surface is destroyed. Preview engines get a VideoRenderer driving a muted, looping
 * MediaPlayer on the surface. Other engines get a ShaderRenderer backed by one static
 * SurfaceRenderer, and they also listen for SCREEN_ON broadcasts. Visibility reaches the renderer
 * from onVisibilityChanged and from that receiver, each passing the stored flag and the engine's
 * isVisible(). Touch events are switched off in the constructor, so the empty onTouchEvent
 * receives nothing.
 */
package com.factory.wallpaper.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import x5.ShaderRenderer;
import x5.VideoErrorListener;
import x5.VideoPreparedListener;
import x5.VideoRenderer;
import x5.WallpaperRenderer;

public class WallpaperService extends android.service.wallpaper.WallpaperService {

  @Override
  public final void onCreate() {
    super.onCreate();
  }

  @Override
  public final android.service.wallpaper.WallpaperService.Engine onCreateEngine() {
    return new LiveEngine();
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
  }

  public final class LiveEngine extends Engine {

    /**
     * Null before onSurfaceCreated and after onSurfaceDestroyed, so every use checks it first.
     */
    public WallpaperRenderer renderer;
    /**
     * The last value passed to onVisibilityChanged, replayed by the screen-on receiver; false
     * until the first call.
     */
    public boolean visible;
    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(final Context context, final Intent intent) {
        // A screen-on broadcast can arrive while no surface exists, when renderer is null.
        if (LiveEngine.this.renderer != null) {
          LiveEngine.this.renderer.updateVisibility(LiveEngine.this.visible, LiveEngine.this.isVisible());
        }
      }

    };

    public LiveEngine() {
      this.setTouchEventsEnabled(false);
    }

    @Override
    public final void onCreate(final SurfaceHolder holder) {
      super.onCreate(holder);
      // Preview engines register no receiver, which is why onDestroy checks isPreview before
      // unregistering.
      if (!this.isPreview()) {
        final IntentFilter screenFilter = new IntentFilter("android.intent.action.SCREEN_ON");
        WallpaperService.this.registerReceiver(this.screenReceiver, screenFilter);
      }
    }

    @Override
    public final void onDestroy() {
      if (!this.isPreview() && this.screenReceiver != null) {
        try {
          WallpaperService.this.unregisterReceiver(this.screenReceiver);
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        }
        this.screenReceiver = null;
      }
      super.onDestroy();
    }

    @Override
    public final void onSurfaceCreated(final SurfaceHolder holder) {
      super.onSurfaceCreated(holder);
      if (this.isPreview()) {
        final Context wallpaperContext;
        // getDisplayContext exists from API 29; on earlier versions the service itself serves as
        // the context.
        if (Build.VERSION.SDK_INT >= 29) {
          wallpaperContext = this.getDisplayContext();
        } else {
          wallpaperContext = WallpaperService.this;
        }
        final Surface surface = holder.getSurface();
        final VideoRenderer videoRenderer = new VideoRenderer();
        videoRenderer.context = wallpaperContext;
        // The renderer starts hidden and unprepared; the prepared and error listeners attached
        // below are given this same object.
        videoRenderer.visible = false;
        videoRenderer.prepared = false;
        videoRenderer.handler = new Handler();
        (videoRenderer.mediaPlayer = new MediaPlayer()).setSurface(surface);
        videoRenderer.mediaPlayer.setLooping(true);
        // Zero volume on both channels mutes the preview, and looping replays the clip without
        // end.
        videoRenderer.mediaPlayer.setVolume(0.0f, 0.0f);
        videoRenderer.mediaPlayer.setOnPreparedListener(new VideoPreparedListener(videoRenderer));
        videoRenderer.mediaPlayer.setOnErrorListener(new VideoErrorListener(videoRenderer, wallpaperContext));
        videoRenderer.state = VideoRenderer.State.IDLE;
        this.renderer = videoRenderer;
      } else {
        final Context wallpaperContext;
        if (Build.VERSION.SDK_INT >= 29) {
          wallpaperContext = this.getDisplayContext();
        } else {
          wallpaperContext = WallpaperService.this;
        }
        final Surface surface = holder.getSurface();
        final ShaderRenderer shaderRenderer = new ShaderRenderer();
        try {
          Thread.currentThread().setName("DemoLiveService");
        } catch (SecurityException e) {
          e.printStackTrace();
        }
        // The surface renderer is shared and created only once
        if (ShaderRenderer.surfaceRenderer == null) {
          synchronized (ShaderRenderer.SurfaceRenderer.class) {
            if (ShaderRenderer.surfaceRenderer == null) {
              ShaderRenderer.surfaceRenderer = new ShaderRenderer.SurfaceRenderer(wallpaperContext, surface);
            }
          }
        }
        shaderRenderer.visible = false;
        shaderRenderer.running = false;
        this.renderer = shaderRenderer;
      }
    }

    @Override
    public final void onSurfaceDestroyed(final SurfaceHolder holder) {
      if (this.renderer != null) {
        // Released before super.onSurfaceDestroyed, while the surface is still valid.
        this.renderer.release();
      }
      this.renderer = null;
      super.onSurfaceDestroyed(holder);
    }

    @Override
    public final void onTouchEvent(final MotionEvent event) {

    }

    @Override
    public final void onVisibilityChanged(final boolean visible) {
      super.onVisibilityChanged(visible);
      this.visible = visible;
      if (this.renderer != null) {
        this.renderer.updateVisibility(visible, this.isVisible());
      }
    }

  }

}
