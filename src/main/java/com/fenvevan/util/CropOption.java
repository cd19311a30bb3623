/*
 * Mutable holder pairing a display title and icon with an intent.
 */
package com.fenvevan.util;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
  public CharSequence title;
	public Drawable     icon;
	public Intent       appIntent;
}
