/*
 * Holds one static counter shared by all code in the process.
 */
package com.factory.wallpaper.gallery;

/** Only the counter the wallpaper screen keeps. */
public final class ActivityGallery {

  public static int counter;
}
