/*
 * Click handler that finishes the activity passed to its constructor, whatever view was clicked.
 */
package w5;

import android.app.Activity;
import android.view.View;

/** Closes the screen. */
public final class BackClickListener implements View.OnClickListener {

  public final Activity activity;

  public BackClickListener(final Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(final View view) {
    this.activity.finish();
  }
}
