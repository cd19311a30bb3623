package com.fenvevan.markup.core;

import java.util.ArrayList;

/*
 * The gutter keeps track of the gutter regions of a layout and can
 * specify the left and right horizontal limits for a Y location.
 */
public class Gutter {
	
	private final ArrayList<GutterRegion> gutterRegions = new ArrayList<GutterRegion>();
	
	/**
	 * A reference to the default left gutter, which sits at the default
	 * gutter width and covers all Y values.
	 */
	private GutterRegion leftGutter = null;
	
	/**
	 * A reference to the default right gutter, which sits at the layout width
	 * minus the gutter width and covers all Y values.
	 */
	private GutterRegion rightGutter = null;	
	
	/**
	 * The layout width.
	 */
    private int layoutWidth;
    
    /**
     * The default gutter width for the left hand side of the canvas.
     */
    private final int defaultGutterWidth;

	/**
	 * Create a gutter object.
	 * @param layoutWidth The maximum width that should be enforced for this layout.
	 * @param gutterWidth The default width of the left hand side gutter.
	 */
	public Gutter(int layoutWidth, int gutterWidth) {		
		defaultGutterWidth = gutterWidth;
		this.layoutWidth = layoutWidth;
		
		// The default regions cover every y value. The left edge is therefore never below
		// gutterWidth, and the right edge is never above layoutWidth - gutterWidth.
		leftGutter = new GutterRegion(gutterWidth, Integer.MIN_VALUE, Integer.MAX_VALUE, true);
		rightGutter = new GutterRegion(layoutWidth - gutterWidth, Integer.MIN_VALUE, Integer.MAX_VALUE, false);
		gutterRegions.add(leftGutter);
		gutterRegions.add(rightGutter);
	}
	
	/**
	 * Add a gutter region on the left-hand-side or the right-hand-side.
	 * @param x The X position of the gutter.
	 * @param y1 The Y origin at which the gutter kicks in.
	 * @param y2 The Y position at which the gutter ends.
	 * @param isLeft True for a left gutter; false for a right gutter.	 
	 */
	public void changeGutter(int x, int y1, int y2, boolean isLeft) {
		// Regions are only ever added, never removed, and their y bounds are inclusive.
		GutterRegion gutter = new GutterRegion(x, y1, y2, isLeft);

		gutterRegions.add(gutter);
	}
	
	/**
	 * Return the default gutter width.
	 * @return See description.
	 */
	public int getDefaultGutterWidth() {
		return defaultGutterWidth;
	}
	
    /**
     * Obtain the currently specified layout width.
     * @return See description.
     */
	public int getLayoutWidth() {
		return layoutWidth;
	}
	
	/**
	 * Return the left gutter's suggested X origin at the given y value.
	 * @param y The y origin.
	 * @return The X origin for content.
	 */
	public int getLeftAt(int y) {
		int borderX = 0;
		// The innermost left edge wins. For example, regions at 10 and 40 covering the same y give
		// 40.
		for (GutterRegion r: gutterRegions) {
			if (r.isLeft()) {
				if (r.getY1() <= y && r.getY2() >= y) {
					if (r.getX() > borderX) {
						borderX = r.getX();
					}
				}
			}
		}
		return borderX;
	}
	
	/**
	 * Return the lowest Y value beyond the ones specified by the default gutters.
	 * @return See description.
	 */
	public int getLowestNonDefaultGutterEnding() {
		// This returns the largest end among the added regions, or 0 when none were added or all
		// end below 0.
		int largest = 0;
		for (GutterRegion r: gutterRegions) {
			if (r != leftGutter && r != rightGutter) {
				if (r.getY2() > largest) {
					largest = r.getY2();
				}
			}
		}
		return largest;
	}
	
	/**
	 * Return the right gutter's suggested origin at the given y value.
	 * Returns Integer.MAX_VALUE when no right gutter covers the given y value.
	 * @param y The y origin.
	 * @return The X origin for content.
	 */
	public int getRightAt(int y) {
		// The innermost right edge wins, so the smallest x among the regions covering y is
		// returned. With gutter 10 and width 300, the default alone gives 290.
		int borderX = Integer.MAX_VALUE;
		for (GutterRegion r: gutterRegions) {
			if (!r.isLeft()) {
				if (r.getY1() <= y && r.getY2() >= y) {
					if (r.getX() < borderX) {
						borderX = r.getX();
					}
				}
			}
		}
		return borderX;
	}
	
}
