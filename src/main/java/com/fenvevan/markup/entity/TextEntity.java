package com.fenvevan.markup.entity;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenvevan.R;
import com.fenvevan.markup.core.EntityLayout;
import com.fenvevan.markup.core.InteractRegion;
import com.fenvevan.markup.items.CommandItem;
import com.fenvevan.markup.items.SendSmsItem;
import com.fenvevan.markup.utility.AppControl;
import com.fenvevan.markup.utility.AppState;

import java.util.ArrayList;

/**
 * The core text entity renderer
 *
 */
public class TextEntity extends Entity
{


    // the text to display
    private String text;


    /**
     * Width of the whole link this entity belongs to; render() centres linkable text within it.
     */
    private int boundingBoxWidth;


    // the paint used for rendering and measuring bounds
    private Paint paint = null;
    /**
     * Built lazily from paint on the first link border draw and reused afterwards, so a later
     * setPaint() does not change it.
     */
    private Paint linkPaint;


    /**
     * The text definition must be provided
     * 
     * @param text The text
     */
    public void setText(String text)
    {
        this.text = text;
    }


    public String getText()
    {
        return text;
    }


    public void setPaint(Paint paint)
    {
        this.paint = paint;
    }


    public Paint getPaint()
    {
        return paint;
    }


    public void setBoundingBoxWidth(int width)
    {
        this.boundingBoxWidth = width;
    }


    @Override
    public int getBoundingBoxWidth()
    {
        return this.boundingBoxWidth;
    }


    /**
     * Returns a runnable that executes the command item of this entity, or null if the item is not a command
     */
    @Override
    public Runnable getCommandRunnable(final AppControl appControl)
    {
        // Stays null when the item is not a command.
        Runnable cmdRunnable = null;

        if (getItem().isCommandItem())
        {
            final CommandItem commandItem = (CommandItem) getItem();

            cmdRunnable = new Runnable() {
                public void run()
                {
                    AppState appState = appControl.getAppState();

                    commandItem.execute(appControl.getContext(), appState);

                    if (commandItem.isRenderable())
                    {
                        // Only items that are rendered (noshow not set) ask to be kept in recents.
                        appState.setKeepInRecents();
                    }

                    appControl.showProgress(true);
                }
            };
        }

        return cmdRunnable;
    }


    @Override
    public String getType()
    {
        return "TextEntity";
    }


    @Override
    public void render(EntityLayout entityLayout, Canvas canvas, int startX, int startY,
                       InteractRegion interactRegion)
    {
        Rect linkBoundsRect = null;
        boolean isThisTextHighlighted;

        // determine whether this text is highlighted
        if (interactRegion != null)
        {
            // Identity comparison: only the exact item of the touched region is highlighted.
            isThisTextHighlighted = (getItem() == interactRegion.getAssociatedMarkupItem());
        }
        else
        {
            isThisTextHighlighted = false;
        }

        // Block send-SMS link highlighting after it has been tapped
        if ((interactRegion != null) && (interactRegion.getAssociatedMarkupItem().getType() == 8)
            && ((SendSmsItem) interactRegion.getAssociatedMarkupItem()).hasExecuted())
        {
            // Type 8 items are SendSmsItem; once executed they are never drawn highlighted.
            isThisTextHighlighted = false;
        }

        int radius = 0;
        Resources resources = entityLayout.getContext().getResources();

        // background border around entire links
        radius = resources.getDimensionPixelSize(R.dimen.app_link_border_radius);

        // If the link area is to be linkable
        if (isLinkable())
        {
            // this routine figures out the area for the link, and depending on whether this entity is the FIRST entity in
            // the link, draws a link background around it
            for (InteractRegion interactAreas : entityLayout.getInteractRegions())
            {
                if (interactAreas.getAssociatedMarkupItem() == getItem())
                {
                    ArrayList<Rect> linkRegionBounds = interactAreas.getRegions();

                    if (linkRegionBounds.size() > 0)
                    {
                        // Regions run top to bottom, so the first gives left and top, the last
                        // gives bottom, and right is the widest of all. E.g. (10,0,80,20) and
                        // (0,20,50,40) give (10,0,80,40).
                        Rect topBounds = linkRegionBounds.get(0);
                        Rect bottomBounds = linkRegionBounds.get(linkRegionBounds.size() - 1);

                        // figure out the total bounds for all the bounds
                        int boundsRight = bottomBounds.right;

                        for (Rect bounds : linkRegionBounds)
                        {
                            if (bounds.right > boundsRight)
                            {
                                boundsRight = bounds.right;
                            }
                        }

                        linkBoundsRect = new Rect(topBounds.left, topBounds.top, boundsRight, bottomBounds.bottom);

                        // if this entity is the FIRST in the link, draw the link area
                        if (isFirstWordInLink(linkBoundsRect))
                        {
                            // init additional line configuration
                            int verticalPadding = resources.getDimensionPixelSize(R.dimen.app_link_border_padding);
                            int strokeWidth = resources.getDimensionPixelSize(R.dimen.app_link_border_width);

                            // the stroke paint is created once, so the style of the normal paint is never changed
                            if (linkPaint == null)
                            {
                                // A copy, so switching to STROKE never alters the paint used for
                                // the text itself.
                                linkPaint = new Paint(paint);
                                linkPaint.setStyle(Paint.Style.STROKE);
                                linkPaint.setStrokeWidth(strokeWidth);

                                // make the link paint same as paint, with partial opacity
                                linkPaint.setColor((linkPaint.getColor() & 0x00FFFFFF) | 0xBB000000);
                                // The line above keeps the RGB of paint and sets alpha to 0xBB,
                                // 187 of 255.
                                linkPaint.setAntiAlias(true);
                            }

                            // pad a little on the left and on the right
                            canvas.drawRoundRect(new RectF(linkBoundsRect.left + strokeWidth - 1,
                                                           linkBoundsRect.top + verticalPadding,
                                                           linkBoundsRect.right - strokeWidth + 1,
                                                           linkBoundsRect.bottom - verticalPadding),
                                                 radius, radius, linkPaint);
                        }
                    }
                }
            }
        }

        // paint of the drawing
        Paint drawPaint;

        if (isThisTextHighlighted)
        {
            // select the highlighted paint
            drawPaint = interactRegion.getHighlightForegroundPaint();
        }
        else
        {
            // The normal paint
            drawPaint = paint;
        }

        int xPos = startX;

        // center the link text with respect to the given bounding box, in case the total bounding box is different
        // compared to all the sub-entities in total
        if (isLinkable())
        {
            // Centres the text in the box: box 100 px and text 60 px shift x by 20. Text wider
            // than the box gives a negative shift.
            xPos += (getBoundingBoxWidth() - (int) drawPaint.measureText(text)) / 2;
        }

        // Not highlighted: drawn with paint, the same as drawPaint in this case.
        if (!isThisTextHighlighted)
        {
            // If the text is not highlighted, the normal paint is used
            canvas.drawText(text, xPos, startY - getBaselineOffset(), paint);
        }
        else if (interactRegion != null)
        {
            // The background color is always drawn before the text, so when the text is highlighted we also have to
            // draw the background color.

            Rect highlightRect;

            // Only set when the entity is linkable and a region for its item exists.
            if (linkBoundsRect != null)
            {
                // if this entity is the FIRST in the link, draw the link area
                if (isFirstWordInLink(linkBoundsRect))
                {
                    highlightRect = linkBoundsRect;
                }
                else
                {
                    // Later words of the link skip the background, so it is drawn once, by the
                    // first word.
                    highlightRect = null;
                }
            }
            // otherwise use just own highlight rect to draw the highlight color
            else
            {
                // No link bounds: fill only this entity's own highlight rect, with square corners.
                highlightRect = getHighlightRect();

                // for the own highlight rect, the corner radius is set to zero
                radius = 0;
            }

            if (highlightRect != null)
            {
                canvas.drawRoundRect(new RectF(highlightRect), radius, radius,
                    interactRegion.getHighlightBackgroundPaint());
            }

            // Draw the text
            canvas.drawText(text, xPos, startY - getBaselineOffset(), interactRegion.getHighlightForegroundPaint());
        }
    }


    /**
     * Checks whether the highlight rect of this entity lies at the top left corner of the given link bounds
     * 
     * @param linkBoundsRect The bounds of the whole link
     * @return true if this entity is the first word of the link
     */
    private boolean isFirstWordInLink(Rect linkBoundsRect)
    {
        Rect highlightRect = getHighlightRect();

        // Exact match of the top-left corners; any offset makes this false.
        return (linkBoundsRect.top == highlightRect.top) && (linkBoundsRect.left == highlightRect.left);
    }


    @Override
    public boolean isLinkable()
    {
        boolean returnValue = false;

        // Types 6 and 7 are always linkable, type 8 only until it has executed, and every other
        // type never is.
        if ((getItem().getType() != 6) && (getItem().getType() != 7))
        {

            if (getItem().getType() == 8)
            {
                // check the flag
                if (!((SendSmsItem) getItem()).hasExecuted())
                {
                    returnValue = true;
                }
            }
        }
        else
        {
            // these item types are always linkable
            returnValue = true;
        }

        return returnValue;
    }
}
