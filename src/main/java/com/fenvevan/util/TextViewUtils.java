package com.fenvevan.util;

import android.view.View;

import com.fenvevan.ui.views.TextView;

/**
 * Provides UI utility methods for dealing with TextViews that operate on each of them individually.
 */
public class TextViewUtils {

	/**
	 * Set the visibility to GONE if text is null
	 * <p>
	 * This method is useful for when a view is shown if and only if there is
	 * data available to fill the view.
	 * 
	 * @param textView
	 *            The text view.
	 * @param text
	 *            The text to set in the text view.
	 */
	public static void setTextOrHide(TextView textView, CharSequence text) {
		// Non-null text makes the view visible.
		if (text == null) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
		}
	}

}
