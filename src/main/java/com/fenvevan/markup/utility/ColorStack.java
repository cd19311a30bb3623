/*
 * Resolves the current background and foreground colours from four layers: skin, CSC, table and
 * cell. The highest layer with a non-zero value wins, and 0 means unset. setTop sets one layer and
 * clears every layer above it, so moving back down (for example from cell to table) drops stale
 * cell colours; reset clears everything. Turning colours off limits the foreground to the skin
 * layer.
 */
package com.fenvevan.markup.utility;

import android.graphics.Color;

import com.fenvevan.markup.items.TableItem;
import com.fenvevan.markup.parser.MarkupParser;

public class ColorStack {
	/**
	 * BACKGROUND shares the value 1 with SKIN and FOREGROUND shares 2 with CSC, so passing either
	 * as a layer selects that layer.
	 */
	public static final int SKIN = 1;
	public static final int BACKGROUND = 1;
	public static final int CSC = 2;
	public static final int FOREGROUND = 2;
	public static final int TABLE = 3;
	public static final int CELL = 4;

	private boolean coloursEnabled = true;

	int skinColorBackground;
	int cscBackground;
	int tableColorBackground;
	int cellColorBackground;

	int skinColorForeground;
	int cscForeground;
	int tableColorForeground;
	int cellColorForeground;

	public void adjust(int layer, int colorBackground, int colorForeground) {
		switch (layer) {
			case SKIN: {
				skinColorBackground = colorBackground;
				skinColorForeground = colorForeground;
				break;
			}
			case CSC: {
				cscBackground = colorBackground;
				cscForeground = colorForeground;
				break;
			}
			case TABLE: {
				tableColorBackground = colorBackground;
				tableColorForeground = colorForeground;
				break;
			}
			case CELL: {
				cellColorBackground = colorBackground;
				cellColorForeground = colorForeground;
				break;
			}
		}
	}

	public boolean areColoursEnabled() {
		return coloursEnabled;
	}

	/**
	 * Clears the given layer and every layer above it. For example, clearUpTo(TABLE) zeroes table
	 * and cell but keeps skin and CSC.
	 */
	private void clearUpTo(int layer) {
		if (layer <= SKIN) {
			skinColorBackground = 0;
			skinColorForeground = 0;
		}
		if (layer <= CSC) {
			cscBackground = 0;
			cscForeground = 0;
		}
		if (layer <= TABLE) {
			tableColorBackground = 0;
			tableColorForeground = 0;
		}
		if (layer <= CELL) {
			cellColorBackground = 0;
			cellColorForeground = 0;
		}
	}

	public int getBackground() {
		// The background ignores the colours-enabled switch; with every layer at 0 the result is
		// 0.
		if (cellColorBackground != 0) {
			return cellColorBackground;
		} else if (tableColorBackground != 0) {
			return tableColorBackground;
		} else if (cscBackground != 0) {
			return cscBackground;
		} else if (skinColorBackground != 0) {
			return skinColorBackground;
		} else {
			return 0;
		}
	}

	public int getForeground() {
		if (coloursEnabled) {
			if (cellColorForeground != 0) {
				return cellColorForeground;
			} else if (tableColorForeground != 0) {
				return tableColorForeground;
			} else if (cscForeground != 0) {
				return cscForeground;
			}
		}
		// Reached when colours are disabled or no higher layer is set, so only the skin colour or
		// white remains.
		if (skinColorForeground != 0) {
			return skinColorForeground;
		} else {
			return Color.WHITE;
		}
	}

	public void reset() {
		clearUpTo(ColorStack.SKIN);
	}

	public void setColoursEnabled(boolean value) {
		coloursEnabled = value;
	}

	public void setTop(int layer) {
		clearUpTo(layer + 1);
	}

	public void setTop(int layer, int colorBackground, int colorForeground) {
		// clearUpTo(layer + 1) clears the layers above the target and leaves the target for adjust
		// to overwrite. For CELL, 5 matches no layer, so nothing is cleared.
		clearUpTo(layer + 1);
		adjust(layer, colorBackground, colorForeground);
	}

	public void setTop(int layer, TableItem.Style layerStyle) {
		// A null style unsets the layer. A missing or empty colour string becomes 0, which unsets
		// that side and lets lower layers show through.
		if (layerStyle != null) {
			int colorBackground = 0;
			if (layerStyle.backgroundColor != null && layerStyle.backgroundColor.length() != 0) {
				colorBackground = MarkupParser.safeParseColour(layerStyle.backgroundColor);
			}
			int colorForeground = 0;
			if (layerStyle.textColor != null && layerStyle.textColor.length() != 0) {
				colorForeground = MarkupParser.safeParseColour(layerStyle.textColor);
			}
			setTop(layer, colorBackground, colorForeground);
		} else {
			setTop(layer, 0, 0);
		}
	}
}
