/*
 * On each connectivity broadcast, looks up the active network. When it is connected, hides the
 * activity's no-internet layout and runs a DownloadStartRunnable for its download controller; when
 * there is no network info or it is disconnected, shows the layout.
 */
package y5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.factory.wallpaper.wallpaper.ActivityWallpaper;

import p5.DownloadStartRunnable;

/** Shows the no-internet layout while offline; back online it hides it and the download goes on. */
public final class ConnectivityReceiver extends BroadcastReceiver {

  public final ActivityWallpaper activity;

  public ConnectivityReceiver(final ActivityWallpaper activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    final NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    if (network != null && network.isConnected()) {
      this.activity.noInternetLayout.setVisibility(View.GONE);
      // run is called directly, so the start happens on the receiving thread, not a new one.
      new DownloadStartRunnable(this.activity.downloadController, 0).run();
    } else {
      this.activity.noInternetLayout.setVisibility(View.VISIBLE);
    }
  }
}
