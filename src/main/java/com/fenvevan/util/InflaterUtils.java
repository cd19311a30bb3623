package com.fenvevan.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.fenvevan.ui.views.TextView;

/**
 * Resource layout inflater helpers.
 *
 */
public class InflaterUtils {

    /**
     * Get a factory suitable for setting on a layout inflater.
     * The factory replaces TextView elements with the app's own TextView.
     *
     * @return
     */
    public static LayoutInflater.Factory getTextViewFactory() {
        return new TextViewFactory();
    }

    /**
     * Swaps only tags named exactly "TextView"; returning null lets the inflater build every other
     * tag itself.
     */
    static class TextViewFactory implements LayoutInflater.Factory {

        public View onCreateView(String name, Context context, AttributeSet attrs) {
            return name.equals("TextView") ? new TextView(context, attrs): null;
        }

    }
}
