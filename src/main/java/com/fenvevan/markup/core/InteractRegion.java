package com.fenvevan.markup.core;

import android.graphics.Paint;
import android.graphics.Rect;

import com.fenvevan.markup.items.MarkupItem;

import java.util.ArrayList;

/**
 * The list of rectangular boundaries of a markup item. Instances of this class contain the information required for interacting
 * with markup items, such as the corresponding rectangles where touch events or highlighting can occur.
 * 
 */
public class InteractRegion {

    /**
     * A region may hold several rectangles, such as the pieces of a wrapped link. All of them
     * share one click action, one pair of highlight paints and one cell association.
     */
    private final ArrayList<Rect>       rects  = new ArrayList<Rect>();
    private Runnable                    clickAction = null;
    private Paint                       highlightBackgroundPaint, highlightForegroundPaint;
    private MarkupItem                  associatedMarkupItem = null;
    /**
     * -1 marks a region tied to no cell. isAssociatedWithCell(-1, -1) still matches such a region.
     */
    private int                         associatedTableColumn = -1, associatedTableRow = -1;

    public void addRegion(Rect rect) {
        this.rects.add(rect);
    }

    /**
     * Only the rectangles are removed. The click action, highlight paints, markup item and cell
     * indexes stay as they were.
     */
    public void clear() {
        this.rects.clear();
    }

    public MarkupItem getAssociatedMarkupItem() {
        return this.associatedMarkupItem;
    }
    
    public Runnable getClickAction() {
        return this.clickAction;
    }
    
    public Paint getHighlightBackgroundPaint() {
        return this.highlightBackgroundPaint;
    }
    
    public Paint getHighlightForegroundPaint() {
        return this.highlightForegroundPaint;
    }
    
    /**
     * This returns the live list, not a copy, so a caller that changes it changes this region.
     */
    public ArrayList<Rect> getRegions() {
        return this.rects;
    }

    public void setAssociatedMarkupItem(MarkupItem item) {
        this.associatedMarkupItem = item;
    }

    public void setClickAction(Runnable clickAction) {
        this.clickAction = clickAction;
    }
    
    public void setHighlightBackgroundPaint(Paint highlightPaint) {
        this.highlightBackgroundPaint = highlightPaint;
    }
    
    public void setHighlightForegroundPaint(Paint highlightPaint) {
        this.highlightForegroundPaint = highlightPaint;
    }

    /**
     * Sets the indexes of the cell associated with this region. This is only required for regions that are made up of the fragments of a link (eg. when a link spans cells is wrapped).
     * If this region is not made up of the fragments of a link, this method should not be used.<br />
     * <br />
     * <B>IMPORTANT CONTRACT: If the region is made up of content in a cell, {@link #setAssociatedMarkupItem(MarkupItem)} MUST be called as well.</B>
     * 
     * @param x The column of the cell that owns this region.
     * @param y The row of the cell that owns this region.
     */
    public void setAssociatedCellIndexes(int x, int y) {
        this.associatedTableColumn = x;
        this.associatedTableRow = y;
    }
    
    /**
     * Determines whether this region is associated with a cell.<br />
     * <br />
     * <B>IMPORTANT CONTRACT: This is only relevant if the region is made up of content in a cell. If content in a cell is associated with this region, {@link #setAssociatedMarkupItem(MarkupItem)} MUST be called as well.</B>
     * 
     * @param x The column of the cell to test.
     * @param y The row of the cell to test.
     * @return Whether or not this region is associated with the indexes.
     */
    public boolean isAssociatedWithCell(int x, int y) {
        // Both indexes must match, so a region set to column 2, row 1 does not match (1, 2).
        return this.associatedTableColumn == x && this.associatedTableRow == y;
    }
}
