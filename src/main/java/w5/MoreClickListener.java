/*
 * Click handler that starts an ACTION_VIEW intent for a market: URI built from the activity's own
 * package name. startActivity throws when no installed app handles that scheme.
 */
package w5;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** Opens the app's page in the store. */
public final class MoreClickListener implements View.OnClickListener {

  public final Activity activity;

  public MoreClickListener(final Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(final View view) {
    this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.activity.getPackageName())));
  }
}
