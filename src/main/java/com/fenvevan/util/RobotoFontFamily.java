/*
 * Maps a font-family name and a style string to the file name of a bundled Roboto typeface,
 * falling back to the regular sans-serif faces for empty or unknown families.
 */
package com.fenvevan.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.Locale;

public enum RobotoFontFamily {
	SANS_SERIF,
	SANS_SERIF_LIGHT,
	SANS_SERIF_CONDENSED,
	SANS_SERIF_THIN;
	
	@SuppressLint("DefaultLocale")
	public static String toFontName(String fontFamily, String typeFace) {
		boolean italic = false;
		boolean bold = false;
		// Style flags are case-sensitive substring checks, so "bold_italic" or "bolditalic" sets
		// both flags.
		if (!TextUtils.isEmpty(typeFace)) {
			italic = typeFace.contains("italic");
			bold   = typeFace.contains("bold");
		}
		String typeface = "Roboto-Regular.ttf";
		if (!TextUtils.isEmpty(fontFamily)) {
			RobotoFontFamily family = SANS_SERIF;
			try {
				// A name such as "sans-serif-light" becomes SANS_SERIF_LIGHT; a name matching no
				// constant throws, which leaves family at SANS_SERIF.
				family = valueOf(fontFamily.toUpperCase(Locale.ROOT).replace('-', '_'));
			} catch (IllegalArgumentException e) {
			}
			switch (family) {
			case SANS_SERIF:
				if (bold && italic) {
					typeface = "Roboto-BoldItalic.ttf";
				} else if (italic) {
					typeface = "Roboto-Italic.ttf";
				} else if (bold) {
					typeface = "Roboto-Bold.ttf";
				} else {
					typeface = "Roboto-Regular.ttf";
				}
				break;
			// Light and thin have no bold files, so bold is ignored here and only italic picks the
			// face.
			case SANS_SERIF_LIGHT:
				if (italic) {
					typeface = "Roboto-LightItalic.ttf";
				} else {
					typeface = "Roboto-Light.ttf";
				}
				break;
			case SANS_SERIF_CONDENSED:
				if (bold && italic) {
					typeface = "RobotoCondensed-BoldItalic.ttf";
				} else if (italic) {
					typeface = "RobotoCondensed-Italic.ttf";
				} else if (bold) {
					typeface = "RobotoCondensed-Bold.ttf";
				} else {
					typeface = "RobotoCondensed-Regular.ttf";
				}
				break;
			case SANS_SERIF_THIN:
				if (italic) {
					typeface = "Roboto-ThinItalic.ttf";
				} else {
					typeface = "Roboto-Thin.ttf";
				}
				break;
			}
		}
		return typeface;
	}
}
