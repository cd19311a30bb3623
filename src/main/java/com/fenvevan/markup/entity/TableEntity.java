/*
 * Draws a laid-out table. For each cell, row by row, it paints the background rectangle, the
 * cell's images, a highlight when that cell is the highlighted one, and then the cell's nested
 * layout. Grid lines are drawn last, so they sit over the cells. Cell offsets and table lines are
 * relative to the table's top-left corner, which render derives from the bottom-left point and the
 * height. setCellInformation must be called before render; table lines are optional.
 */
package com.fenvevan.markup.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.fenvevan.markup.core.EntityLayout;
import com.fenvevan.markup.core.InteractRegion;
import com.fenvevan.markup.utility.AppControl;
import com.fenvevan.markup.utility.CellInformation;

import java.util.ArrayList;

public class TableEntity extends Entity {

  /**
   * Created by the first addTableLine; null means the table has no lines.
   */
  private ArrayList<TableLine> tableLines;
  /**
   * Indexed [row][column]; render walks it in that order, which keeps the highlight cell checks
   * aligned.
   */
  private CellInformation[][] cellInformation;

  public void addTableLine(TableLine tableLine) {
    if (tableLines == null) {
      tableLines = new ArrayList<TableLine>();
    }
    tableLines.add(tableLine);
  }

  @Override
  public int getBoundingBoxWidth() {
    return getWidth();
  }

  public CellInformation[][] getCellInformation() {
    return cellInformation;
  }

  @Override
  public Runnable getCommandRunnable(AppControl appControl) {
    return null;
  }

  public ArrayList<TableLine> getTableLines() {
    return tableLines;
  }

  @Override
  public String getType() {
    return TYPE_TABLE;
  }

  @Override
  public boolean isLinkable() {
    return false;
  }

  @Override
  public void render(EntityLayout layout, Canvas canvas, int bottomLeftX, int bottomLeftY, InteractRegion highlightedInteractRegion) {
    Paint paint = new Paint();
    int xofs = bottomLeftX;
    // Converts the bottom-left anchor to the top edge: a bottomLeftY of 200 with a height of 50
    // gives 150, and a cell offset of (10, 20) then places the cell at (xofs + 10, 170).
    int yofs = bottomLeftY - getHeight();

    // Draw the cell background colours and images

    int curRow = 0;
    // The counters track the cell position for isAssociatedWithCell; the column resets to 0 at
    // each new row.
    int curColumn = 0;
    for (CellInformation[] ciRow : cellInformation) {
      for (CellInformation ci : ciRow) {

        boolean isThisCellHighlighted = false;
        if (highlightedInteractRegion != null &&
            getItem() == highlightedInteractRegion.getAssociatedMarkupItem() &&
            highlightedInteractRegion.isAssociatedWithCell(curColumn, curRow)) {
          isThisCellHighlighted = true;
        }


        int ix = 0;
        int iy = 0;

        ix = xofs + ci.getOffsetX();
        iy = yofs + ci.getOffsetY();

        // Backgrounds, images and highlight rectangles are in cell-local coordinates, so the
        // canvas is moved to the cell origin and moved back before the nested layout is drawn.
        canvas.translate(ix, iy);

        Rect backgroundRect = ci.getBackgroundRect();
        if (backgroundRect != null) {
          paint.setColor(ci.getBackgroundRectColour());
          canvas.drawRect(backgroundRect, paint);
        }
        // Clears the background colour so that images are drawn with a default paint.
        paint.reset();
        int curIndex = 0;
        // Locations are matched to images by position, so the location list must follow the same
        // order and have at least as many entries as the image list.
        for (Bitmap bm : ci.getImages()) {
          Point p = (Point) ci.getImageLocations().get(curIndex);
          // Image locations are measured inside the padding, so the padding's left and top are
          // added.
          canvas.drawBitmap(bm, p.x + ci.getTotalPadding().left, p.y + ci.getTotalPadding().top, paint);
          curIndex++;
        }

        if (isThisCellHighlighted) {
          if (null != highlightedInteractRegion) {
            Rect cellHighlightRect = ci.getHighlightRect();
            Paint highlightBackgroundPaint = highlightedInteractRegion.getHighlightBackgroundPaint();

            if ((null != highlightBackgroundPaint) && (null != cellHighlightRect)) {
              canvas.drawRect(cellHighlightRect.left, cellHighlightRect.top, cellHighlightRect.right, cellHighlightRect.bottom, highlightBackgroundPaint);
            }
          }
        }

        canvas.translate(-ix, -iy);

        // The nested layout is moved by the cell position plus padding and vertical shift, because
        // the cell offset was already undone above.
        EntityLayout cellEntityLayout = ci.getEntityLayout();
        if (cellEntityLayout != null) {
          Rect totalPadding = ci.getTotalPadding();
          int nestedX = ix + totalPadding.left;
          int nestedY = iy + totalPadding.top + ci.getLayoutVerticalShift();
          canvas.translate(nestedX, nestedY);
          cellEntityLayout.doRender(canvas, highlightedInteractRegion);
          canvas.translate(-nestedX, -nestedY);
        }

        curColumn++;
      }
      curRow++;
      curColumn = 0;
    }

    // Draw the table lines (if there is anything to draw)

    canvas.translate(xofs, yofs);
    // Line endpoints are table-local, which is why the canvas is shifted to the table's top-left
    // before drawing them.
    paint.reset();
    if (tableLines != null) {
      for (TableLine tableLine : tableLines) {
        paint.setColor(tableLine.getColour());
        canvas.drawLine(tableLine.getX1(), tableLine.getY1(), tableLine.getX2(), tableLine.getY2(), paint);
      }
    }
    canvas.translate(-xofs, -yofs);
  }

  public void setCellInformation(CellInformation[][] cellInformation) {
    this.cellInformation = cellInformation;
  }

  /**
   * This is an inner class, so each line is created through a TableEntity instance. Its
   * coordinates are relative to the table's top-left corner, and its colour is the packed ARGB int
   * passed to Paint.setColor.
   */
  public class TableLine {

    private int x1;
    private int y1;
    private int x2;
    private int y2;
    private int colour;

    public TableLine(int x1, int y1, int x2, int y2, int colour) {
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x2;
      this.y2 = y2;

      this.colour = colour;
    }

    public int getColour() {
      return colour;
    }

    public int getX1() {
      return x1;
    }

    public int getX2() {
      return x2;
    }

    public int getY1() {
      return y1;
    }

    public int getY2() {
      return y2;
    }

    public void setColour(int colour) {
      this.colour = colour;
    }


    public void setX1(int x1) {
      this.x1 = x1;
    }

    public void setX2(int x2) {
      this.x2 = x2;
    }

    public void setY1(int y1) {
      this.y1 = y1;
    }

    public void setY2(int y2) {
      this.y2 = y2;
    }
  }
}
