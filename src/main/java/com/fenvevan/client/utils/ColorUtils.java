/*
 * Integer ARGB colour helpers. Brightness changes go through rgb2hsl and hsl2rgb, where channels
 * are fractions of 256, hue is in degrees and saturation and lightness run from 0 to 1; the other
 * methods work directly on the packed 8-bit channels. Of the methods returning a colour, only
 * changeColorBrightness keeps the input alpha.
 */
package com.fenvevan.client.utils;

import java.util.Random;

/**
 * 
 * Class which provides utility methods for dealing with integer colours
 */
public class ColorUtils {

	private static final int COLORS_ARE_CLOSE_PERCENTAGE = 10;

	public static int changeColorBrightness(final int rgb, double percentage) {
		
		// A shift beyond 100 percent either way leaves the colour unchanged.
		if (Math.abs(percentage) > 100) {
			return rgb;
		}
		
		int alpha = (rgb >> 24) & 0x0ff;
		int red = (rgb >> 16) & 0x0ff;
		int green = (rgb >> 8) & 0x0ff;
		int blue = (rgb >> 0) & 0x0ff;
		double[] rgbColor = new double[3];

		rgbColor[0] = red / 256.0d;
		rgbColor[1] = green / 256.0d;
		rgbColor[2] = blue / 256.0d;

		rgbColor = rgb2hsl(rgbColor);

		percentage = percentage / 100.0d;

		// A brightening step that would pass full lightness becomes a darkening step of the same
		// size: lightness 0.9 with 20 percent becomes 0.9 - 0.2 = 0.7.
		if (rgbColor[2] + percentage > 1) {
			percentage = -percentage;
		}

		rgbColor[2] += percentage;

		if (rgbColor[2] > 1) {
			rgbColor[2] = 1.0;
		} else if (rgbColor[2] < 0) {
			rgbColor[2] = 0.0;
		}

		rgbColor = hsl2rgb(rgbColor);

		red = (int) (rgbColor[0] * 256.0);
		green = (int) (rgbColor[1] * 256.0);
		blue = (int) (rgbColor[2] * 256.0);

		int retValue = alpha + 0;
		retValue = (retValue << 8) + red;
		retValue = (retValue << 8) + green;
		retValue = (retValue << 8) + blue;

		return retValue;
	}

	public static boolean colorsAreClose(int color1, int color2) {
		int diffAlpha = ((color1 & 0xff000000) >>> 24) - ((color2 & 0xff000000) >>> 24);
		int diffRed = ((color1 & 0x00ff0000) >>> 16) - ((color2 & 0x00ff0000) >>> 16);
		int diffGreen = ((color1 & 0x0000ff00) >>> 8) - ((color2 & 0x0000ff00) >>> 8);
		int diffBlue = (color1 & 0x000000ff) - (color2 & 0x000000ff);

		diffAlpha = Math.abs(diffAlpha);
		diffRed = Math.abs(diffRed);
		diffGreen = Math.abs(diffGreen);
		diffBlue = Math.abs(diffBlue);

		// Sum of absolute differences over all four channels; colours count as close below 100,
		// e.g. differences 0, 5, 5 and 16 sum to 26.
		int percentageDiff = diffAlpha + diffRed + diffGreen + diffBlue;

		return percentageDiff < 100;
	}

	public static int getComplementaryColor(final int rgb) {
		int red = (rgb >> 16) & 0x0ff;
		int green = (rgb >> 8) & 0x0ff;
		int blue = (rgb >> 0) & 0x0ff;

		// Each channel is inverted and alpha becomes 0, so 0xFF336699 yields 0x00CC9966.
		red = 255 - red;
		green = 255 - green;
		blue = 255 - blue;

		int retValue = 0 + 0;
		retValue = (retValue << 8) + red;
		retValue = (retValue << 8) + green;
		retValue = (retValue << 8) + blue;

		return retValue;
	}

	public static int getRandomColor() {
		Random generator = new Random();
		int color = 0;

		// Three random bytes fill red, green and blue; alpha stays 0.
		color = (color << 8) + (generator.nextInt(256));
		color = (color << 8) + (generator.nextInt(256));
		color = (color << 8) + (generator.nextInt(256));

		return color;
	}

	private static double[] hsl2rgb(double[] hsl) {
		double[] rgb = new double[3];
		double[] rgb_temp1 = new double[3];
		double[] rgb_temp2 = new double[3];

		// Wraps the hue into 0 to 360 in place, changing the caller's array; rgb2hsl gives
		// negative hues when red is largest and blue exceeds green.
		while (hsl[0] < 0.0d) {
			hsl[0] += 360.0d;
		}

		while (hsl[0] > 360.0d) {
			hsl[0] -= 360.0d;
		}

		// Each 120-degree sector ramps two channels, capped at 1 below, so hue 0 gives (2, 0, 0)
		// capped to pure red (1, 0, 0).
		if (hsl[0] < 120.0d) {
			rgb_temp1[0] = (120.0d - hsl[0]) / 60.0d;
			rgb_temp1[1] = hsl[0] / 60.0d;
			rgb_temp1[2] = 0.0d;
		} else if (hsl[0] < 240.0d) {
			rgb_temp1[0] = 0.0d;
			rgb_temp1[1] = (240.0d - hsl[0]) / 60.0d;
			rgb_temp1[2] = (hsl[0] - 120.0d) / 60.0d;
		} else {
			rgb_temp1[0] = (hsl[0] - 240.0d) / 60.0d;
			rgb_temp1[1] = 0.0d;
			rgb_temp1[2] = (360.0d - hsl[0]) / 60.0d;
		}

		rgb_temp1[0] = Math.min(rgb_temp1[0], 1.0d);
		rgb_temp1[1] = Math.min(rgb_temp1[1], 1.0d);
		rgb_temp1[2] = Math.min(rgb_temp1[2], 1.0d);

		// Saturation spreads each channel around 1; with saturation 0 all three are 1, which
		// lightness then turns into grey.
		rgb_temp2[0] = 2.0d * hsl[1] * rgb_temp1[0] + (1.0d - hsl[1]);
		rgb_temp2[1] = 2.0d * hsl[1] * rgb_temp1[1] + (1.0d - hsl[1]);
		rgb_temp2[2] = 2.0d * hsl[1] * rgb_temp1[2] + (1.0d - hsl[1]);

		if (hsl[2] < 0.5d) {
			rgb[0] = hsl[2] * rgb_temp2[0];
			rgb[1] = hsl[2] * rgb_temp2[1];
			rgb[2] = hsl[2] * rgb_temp2[2];
		} else {
			rgb[0] = (1.0d - hsl[2]) * rgb_temp2[0] + 2.0d * hsl[2] - 1.0d;
			rgb[1] = (1.0d - hsl[2]) * rgb_temp2[1] + 2.0d * hsl[2] - 1.0d;
			rgb[2] = (1.0d - hsl[2]) * rgb_temp2[2] + 2.0d * hsl[2] - 1.0d;
		}

		return rgb;
	}

	public static boolean isDarkColor(int rgb) {
		int redComponent = (0x00ff0000 & rgb) >>> 16;
		int greenComponent = (0x0000ff00 & rgb) >>> 8;
		int blueComponent = (0x000000ff & rgb);

		// Rec. 601 luma weights: pure blue gives 0.114 and counts as dark, pure green gives 0.587
		// and does not.
		float brightness = (redComponent * 0.299f + greenComponent * 0.587f + 0.114f * blueComponent) / 255f;
		
		return 1 - brightness >= 0.5f;
	}

	private static double[] rgb2hsl(double[] rgb) {
		double[] hsl = new double[3];
		double max = 0.0d, min = 0.0d, delta;

		max = Math.max(rgb[0], rgb[1]);
		max = Math.max(max, rgb[2]);

		min = Math.min(rgb[0], rgb[1]);
		min = Math.min(min, rgb[2]);

		hsl[2] = (max + min) / 2;

		// Lightness 0 or 1 means black or white with no saturation, and skipping it avoids
		// dividing by zero.
		if (hsl[2] <= 0 || hsl[2] >= 1) {
			hsl[1] = 0;
		} else {
			delta = (hsl[2] < 0.5d) ? (2.0d * hsl[2]) : (2.0d - 2.0d * hsl[2]);
			hsl[1] = (max - min) / delta;
		}

		/* Hue */
		hsl[0] = 0.0d;
		delta = max - min;

		if (delta > 0) {
			// The inequality guards stop tied maxima from both adding: with red and green maximal
			// and blue minimal only the green branch runs, 2 + (-1) = 1, giving 60 degrees.
			if ((max == rgb[0]) && (max != rgb[1])) {
				hsl[0] += (rgb[1] - rgb[2]) / delta;
			}
			if ((max == rgb[1]) && (max != rgb[2])) {
				hsl[0] += (2.0d + (rgb[2] - rgb[0]) / delta);
			}
			if ((max == rgb[2]) && (max != rgb[0])) {
				hsl[0] += (4.0d + (rgb[0] - rgb[1]) / delta);
			}
			hsl[0] = hsl[0] * 60.0d;
		}

		return hsl;
	}
}
