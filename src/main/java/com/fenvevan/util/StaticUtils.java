/*
 * Supplies fallbacks for null: the alternate value, or a newly inflated view when none is given to
 * reuse.
 */
package com.fenvevan.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * This is a list of static Utilities available to clients
 */
public class StaticUtils {
	
	public static <T> T coalesce(T value, T alt) {
		return (value == null) ? alt : value;
	}
	
	public static View coalesceNewView(View convertView, int layoutResResId, ViewGroup viewGroup, LayoutInflater layoutInflater) {
		if (convertView == null) {
			// Passing false for attachToRoot applies the parent's layout params without adding the
			// view to it.
			convertView = layoutInflater.inflate(layoutResResId, viewGroup, false);
		}
		return convertView;
	}
}
