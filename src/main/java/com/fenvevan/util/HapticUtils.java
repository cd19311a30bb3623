/*
 * Plays virtual-key haptic feedback on a view only while a private static flag, initially false,
 * is set.
 */
package com.fenvevan.util;

import android.view.HapticFeedbackConstants;
import android.view.View;

public class HapticUtils {

  private static boolean vibrateOn = false;

  public static void performHapticFeedback(View v) {
    if (vibrateOn) {
      v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }
  }
}
