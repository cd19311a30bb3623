package com.fenvevan.compat;

import android.os.Build;

/**
 * Compatibility factory class for animated GIFs
 * 
 * Pre-Ice Cream Sandwich:			GIF Decoder
 * Post-Ice Cream Sandwich:			Movie
 * 
 */
public class AnimatedGifCompat
{

	public static final AnimatedGif create()
	{
		// API 14 and later use the platform Movie wrapper, and older versions fall back to
		// AnimatedGifDecoder. Each call returns a new instance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			return new AnimatedGifMovie();
		}
		else
		{
			return new AnimatedGifDecoder();
		}
	}
}
