/*
 * Lazily builds and caches one Crouton style, whose background comes from a colour resource read
 * through the first caller's context, and one configuration with duration -1. Each getter makes
 * its object on the first call and returns that instance afterwards.
 */
package com.fenvevan.util;

import android.content.Context;

import com.fenvevan.R;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Style;

public class CroutonUtils
{

  private static Style DEFAULT_ORANGE_STYLE;
  static Configuration CONFIGURATION_INFINITE;

  public static Style getDefaultStyle(Context context)
  {
    if (DEFAULT_ORANGE_STYLE == null)
    {
      DEFAULT_ORANGE_STYLE = new Style.Builder().setBackgroundColorValue( context.getResources().getColor(R.color.mxitDarkOrangeTransparent)).build();
    }

    return DEFAULT_ORANGE_STYLE;
  }

  public static Configuration getInfiniteConfiguration()
  {
    if (CONFIGURATION_INFINITE == null)
    {
      CONFIGURATION_INFINITE = new Configuration.Builder().setDuration(-1).build();
    }

    return CONFIGURATION_INFINITE;
  }
}
