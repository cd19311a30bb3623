package com.fenvevan.util;

import android.content.Context;

public class DisplayUtils {

  /** Gets the width of the usable screen rendering area in pixels. */
  public static final int getWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }

  /** Gets the height of the usable screen rendering area in pixels. */
  public static final int getHeight(Context context) {
    return context.getResources().getDisplayMetrics().heightPixels;
  }

  /** Gets the smaller dimension of the usable screen rendering area in pixels. */
  public static final int minSize(Context context) {
    return Math.min(getWidth(context), getHeight(context));
  }

  public static final float getAspectRatio(Context context) {
    // Float division of height by width, so portrait gives more than 1: 1920 / 1080 is about 1.78.
    return (float)getHeight(context)/getWidth(context);
  }
}
