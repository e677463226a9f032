/*
 * Reports whether shared external storage is currently in the mounted state, as Environment gives
 * it.
 */
package r5;

import android.content.Context;
import android.os.Environment;

public final class StorageChecker {

  /** True when external storage is mounted. */
  public static boolean isStorageReady(final Context context) {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
