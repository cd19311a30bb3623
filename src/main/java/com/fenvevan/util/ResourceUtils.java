/*
 * Loads one drawable from an array resource by index; if that slot holds no resource id or any
 * lookup throws, the given default drawable resource is used.
 */
package com.fenvevan.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

public class ResourceUtils
{

	/**
	 * @param id The id of the drawable array resource
	 */
	public static Drawable getDrawableFromArray(Context context, int id, int location, int default_resource)
	{

		Resources resources = context.getResources();
		TypedArray drawableTypedArray = null;
		try
		{
			drawableTypedArray = context.getResources().obtainTypedArray(id);
			Drawable drawable = resources.getDrawable(drawableTypedArray.getResourceId(location, default_resource));
			drawableTypedArray.recycle();
			return drawable;
		}
		catch (Exception e)
		{
			// Recycling here covers a throw from getDrawable, which happens before the recycle
			// above; the array is null if obtainTypedArray itself threw.
			if (drawableTypedArray != null)
			{
				drawableTypedArray.recycle();
			}
			Drawable drawable = resources.getDrawable(default_resource);
			return drawable;
		}
	}
}
