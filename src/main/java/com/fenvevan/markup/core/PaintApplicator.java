/*
 * Works out text paint settings for rendered markup from the chat font size preference, the
 * current text style and the colour stack. A size starts as the preference value in
 * density-independent pixels. It is scaled by a proportion chosen from the style's font size
 * offset, then turned into device pixels by dipToPixels. Colour comes from the stack's foreground
 * unless the style carries a non-zero colour code that may override it. Bold picks a typeface from
 * a shared table, while italic is drawn by skewing the text.
 */
package com.fenvevan.markup.core;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.fenvevan.markup.parser.TextStyle;
import com.fenvevan.markup.utility.ColorStack;
import com.fenvevan.ui.activities.GeneralPreferences;

/**
 * This class is responsible for making general Paint-related decisions for the SpannedRenderer.
 *
 */
public class PaintApplicator {

    /**
     * Offsets from FONT_PROPORTION_MIN to FONT_PROPORTION_MAX are exactly the cases
     * calculateFontProportion maps; any other offset scales by 1.
     */
    public static final int FONT_PROPORTION_MAX = 3;

    public static final int FONT_PROPORTION_MIN = -3;

    private static final int NORMAL = Typeface.NORMAL;

    private static final String baseTypeface = "sans";

    /**
     * Indexed by Android's style constants NORMAL, BOLD, ITALIC and BOLD_ITALIC (0 to 3), so a
     * style value picks its typeface directly.
     */
    static Typeface typefaces[] = {
                                    Typeface.create(baseTypeface, NORMAL), Typeface.create(baseTypeface, Typeface.BOLD),
                                    Typeface.create(baseTypeface, Typeface.ITALIC),
                                    Typeface.create(baseTypeface, Typeface.BOLD_ITALIC) };

    public static Typeface getNormalTypeface() {
        return typefaces[NORMAL];
    }

    /**
     * Returns a suitable normal text size based on the chat font size preference
     * @param context The context to based it off
     * @return The normal size as a float
     */
    public static float getNormalTextSize(Context context) {
        int size = GeneralPreferences.getChatFontSize(context);
        return PaintApplicator.dipToPixels(context, size);
    }

    public static void applyColourStackBackground(final Paint paint, final ColorStack colorStack) {
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(colorStack.getBackground());
    }

    public static void applyColourStackForeground(final Paint paint, final ColorStack colorStack) {
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(colorStack.getForeground());
    }

    public static void applyFontSpecifications(final Paint paint, final TextStyle textState,
            final ColorStack colorStack, final boolean forceUseColourCodeFromTextState, final Context context) {
        // Example: a preference of 14 with offset 2 gives 14 × 1.55 = 21.7 dip; at density 2 that
        // is 43.4, truncated to 43 px.
        float textSize = GeneralPreferences.getChatFontSize(context);
        // With no style only the size and anti-aliasing change; colour, underline, skew and
        // typeface keep whatever the paint already had.
        if (textState != null) {
            textSize = textSize * calculateFontProportion(textState);
            paint.setColor(colorStack.getForeground());
            final int colourCode = textState.getColourCodeAsInt();
            // A zero colour code means none; a non-zero one wins when it is forced or when the
            // colour stack has colours enabled.
            if (colourCode != 0
                    && (forceUseColourCodeFromTextState || colorStack.areColoursEnabled())) {
                paint.setColor(colourCode);
            }
            paint.setUnderlineText(textState.isUnderLine);
            // Only NORMAL or BOLD is chosen here, because italic comes from the skew below rather
            // than from the italic typeface.
            int typeface = NORMAL;
            if (textState.isBold) {
                typeface |= Typeface.BOLD;
            }
            // Resetting the skew first makes a paint that was italic upright again when this style
            // is not italic.
            paint.setTextSkewX(0f);
            if (textState.isItalic) {
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(typefaces[typeface]);
        }
        textSize = PaintApplicator.dipToPixels(context, textSize);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
    }

    public static float calculateFontProportion(final int fontSizeOffset) {
        float linePartFontSize;
        switch (fontSizeOffset) {
        case -3:
            linePartFontSize = .33f;
            break;
        case -2:
            linePartFontSize = .5f;
            break;
        case -1:
            linePartFontSize = .75f;
            break;
        case 0:
            linePartFontSize = 1f;
            break;
        case 1:
            linePartFontSize = 1.25f;
            break;
        case 2:
            linePartFontSize = 1.55f;
            break;
        case 3:
            linePartFontSize = 1.85f;
            break;
        // Offsets outside the mapped range fall back to normal size.
        default:
            linePartFontSize = 1f;
        }
        return linePartFontSize;
    }
    
    public static float calculateFontProportion(final TextStyle textState) {
        return calculateFontProportion(textState.fontSizeOffset);        
    }

    /**
     * Convert Device Independent Pixels to actual pixels
     * @param c
     * Context
     */
    public static int dipToPixels(Context c, float dip) {
        float scale = c.getResources().getDisplayMetrics().density;
        // The cast truncates toward zero: 21.7 dip at density 1.5 gives 32.55 and so 32 px.
        return (int) (dip * scale);
    }
}
