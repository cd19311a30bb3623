/*
 * Base for laid-out pieces of markup. Each piece keeps a size, a baseline offset, padding, a
 * layout mode, the markup item it came from and a highlight rectangle. Subclasses supply the
 * drawing, type name, bounding width and click command. render receives the canvas point of the
 * entity's lower-left corner.
 */
package com.fenvevan.markup.entity;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.fenvevan.markup.core.EntityLayout;
import com.fenvevan.markup.core.InteractRegion;
import com.fenvevan.markup.items.MarkupItem;
import com.fenvevan.markup.utility.AppControl;

public abstract class Entity {

  public static final String TYPE_TEXT = "TextEntity";
  public static final String TYPE_IMAGE = "ImageEntity";
  public static final String TYPE_BREAK = "BreakEntity";
  public static final String TYPE_TABLE = "TableEntity";

  /**
   * In isFlow, LEFT_ALIGN and RIGHT_ALIGN count as flow; in isOnOwnLine, the three ALONE modes
   * count as being on their own line; INLINE is neither.
   */
  public static final int LAYOUT_INLINE = 0;
  public static final int LAYOUT_LEFT_ALIGN = 1;
  public static final int LAYOUT_RIGHT_ALIGN = 2;
  public static final int LAYOUT_ALONE_AT_LEFT = 3;
  public static final int LAYOUT_ALONE_AT_CENTRE = 4;
  public static final int LAYOUT_ALONE_AT_RIGHT = 5;

  private int layout = LAYOUT_INLINE;

  /**
   * Width is in x and height in y. The field is final and getSize returns this same Point, so
   * changing it changes the entity's size.
   */
  private final Point size = new Point(0, 0);
  /**
   * ImageEntity subtracts this from the bottom coordinate, which raises the image above the anchor
   * point.
   */
  private int baselineOffset = 0;

  private int paddingTop;
  private int paddingBottom;

  private MarkupItem associatedMarkupItem = null;
  private Rect highlightRect = null;

  public int getBaselineOffset() {
    return baselineOffset;
  }

  public int getHeight() {
    return size.y;
  }

  public Rect getHighlightRect() {
    return highlightRect;
  }

  public int getLayout() {
    return layout;
  }

  public MarkupItem getItem() {
    return associatedMarkupItem;
  }

  public Point getSize() {
    return size;
  }

  public int getWidth() {
    return size.x;
  }

  public boolean isFlow() {
    return (layout == LAYOUT_LEFT_ALIGN) || (layout == LAYOUT_RIGHT_ALIGN);
  }

  public boolean isOnOwnLine() {
    return (layout == LAYOUT_ALONE_AT_LEFT) || (layout == LAYOUT_ALONE_AT_CENTRE) || (layout == LAYOUT_ALONE_AT_RIGHT);
  }

  public abstract int getBoundingBoxWidth();

  public abstract Runnable getCommandRunnable(AppControl appControl);

  public abstract String getType();

  public abstract boolean isLinkable();

  /**
   * bottomLeftX and bottomLeftY are the canvas coordinates of the entity's lower-left corner;
   * highlightedInteractRegion may be null when nothing is highlighted.
   */
  public abstract void render(EntityLayout currentEntityLayout, Canvas canvas, int bottomLeftX, int bottomLeftY, InteractRegion highlightedInteractRegion);

  public void setAssociatedMarkupItem(MarkupItem associatedMarkupItem) {
    this.associatedMarkupItem = associatedMarkupItem;
  }

  public void setBaselineOffset(int baselineOffset) {
    this.baselineOffset = baselineOffset;
  }

  public void setHighlightRect(Rect highlightRect) {
    this.highlightRect = highlightRect;
  }

  public void setLayout(int layout) {
    this.layout = layout;
  }

  public void setSize(int width, int height) {
    size.set(width, height);
  }

  public int getPaddingTop() {
    return paddingTop;
  }

  public void setPaddingTop(int paddingTop) {
    this.paddingTop = paddingTop;
  }

  public int getPaddingBottom() {
    return paddingBottom;
  }

  public void setPaddingBottom(int paddingBottom) {
    this.paddingBottom = paddingBottom;
  }
}
