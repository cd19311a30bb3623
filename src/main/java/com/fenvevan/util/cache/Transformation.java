package com.fenvevan.util.cache;

import android.graphics.Bitmap;

/**
 * A generic transformation class
 */
public abstract class Transformation {
	
	/**
	 * 
	 * @param src is recycled by the caller, no need to do this in the transform method
	 * @return the destination Bitmap
	 */
	public abstract Bitmap transform(Bitmap src);
	/**
	 * Appended to the loader's cache key, so transformations that give different output need
	 * different keys or they share cache entries.
	 */
	public abstract String key();
	
	/**
	 * 
	 * @return true if the transformation should set image transparency
	 */
	public boolean isTransparent() { return true; }

}
