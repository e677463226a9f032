/*
 * Shows the saved-wallpapers screen. onCreate wires the back, more and remove buttons and binds
 * the list from FileUtils.getSavedList into the RecyclerView through GalleryBinder. An AdSession
 * is started on resume and released on pause, but only after onStop has run once, because stopped
 * is set there and never cleared.
 */
package com.factory.wallpaper.saved;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.factory.wallpaper.gallery.GalleryBinder;
import com.videofactory.waterfall.wallpaper.R;

import e.BaseActivity;

import r5.AdSession;

import l6.FileUtils;

import w5.BackClickListener;
import w5.MoreClickListener;

public class ActivitySaved extends BaseActivity {

  public static final int DEFAULT_VALUE = 0;

  public AdSession adSession;
  /**
   * Stays false until the first onStop, so the first onResume never starts an ad session; after
   * that, every resume does.
   */
  public boolean stopped = false;

  public ActivitySaved() {
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_saved);
    findViewById(R.id.activity_saved_iv_back).setOnClickListener(new BackClickListener(this));
    findViewById(R.id.activity_saved_iv_more).setOnClickListener(new MoreClickListener(this));
    findViewById(R.id.activity_saved_iv_remove).setOnClickListener(new RemoveUnusedClickListener(this));
    final RecyclerView recyclerView = this.findViewById(R.id.activity_saved_rv);
    new GalleryBinder(this, GalleryBinder.GalleryMode.SAVED, recyclerView, FileUtils.getSavedList(this)).bind();
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Only start an ad session when coming back after the activity was stopped
    if (stopped) {
      adSession = new AdSession(this);
      adSession.start();
    }
  }

  @Override
  public final void onStop() {
    stopped = true;
    super.onStop();
  }

  @Override
  public final void onPause() {
    // The null check covers pauses with no session, such as the first pause before any stop;
    // clearing the field keeps a later pause from releasing it twice.
    if (adSession != null) {
      adSession.release();
      adSession = null;
    }
    super.onPause();
  }

}
